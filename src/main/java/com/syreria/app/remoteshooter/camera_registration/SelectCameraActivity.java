/*
 * Lists the cameras of the category selected in CategoryCameraInfoManager and starts registration
 * of the one the user taps. A tap stores the camera as selected, then either shows an introduction
 * dialog for cameras that UIUtils.isXappSupportCamera accepts or goes straight to
 * CheckCameraActivity, passing the origin mode and the RED pairing flag. The isMoveScreen flag and
 * the adapter's enabled state keep rows, back and menu from starting a second screen change until
 * onResume clears them. onStart sends the user to ResidenceActivity when no country code is
 * stored.
 */
package com.syreria.app.remoteshooter.camera_registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.ResidenceActivity;
import com.syreria.app.remoteshooter.SettingsActivity;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectCameraActivity extends Activity {

    private final String LOG_TAG = "SelectCameraActivity";
    private UIUtils.MoveScreenMode mMoveScreenMode;
    private ListView mListCamera;
    private CameraInfoListAdapter mAdapter;
    private ArrayList<CameraInfo> mCameraInfoList;
    /**
     * Guards against two screen changes at once: set by the first row tap, back or menu action,
     * and cleared only in onCreate and onResume.
     */
    private boolean isMoveScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウトファイル指定
        setContentView(R.layout.activity_select_camera);
        // 遷移元種別を取得
        mMoveScreenMode =  UIUtils.getMoveScreenModeFromIntent(getIntent());
        isMoveScreen = false;

        CategoryCameraInfoManager categoryCameraInfoManager = CategoryCameraInfoManager.getInstance();

        // スクリーンタイトルを作成
        ScreenTitle screenTitle = findViewById(R.id.screenTitle);
        screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
        // The category name map is keyed by language channel; if the current channel has no entry,
        // the English entry is used. Example: a map holding only an English name shows that name
        // for every language.
        CategoryInfo categoryInfo = categoryCameraInfoManager.getSelectedCategory();
        HashMap<String, String> nameMap = categoryInfo.getName();
        String categoryName = nameMap.get(PhotoGateUtil.getLanguageChannel(this, false));
        if (categoryName == null) {
            categoryName = nameMap.get("English");
        }
        screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_CAMERA_REG, categoryName);

        mListCamera = findViewById(R.id.listCamera);
        // リストのクリックイベントの設定
        mListCamera.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //クリックしたときの処理
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 画面遷移フラグがON：画面遷移中無効化
                if (isMoveScreen) return;
                // 画面遷移フラグをON
                isMoveScreen = true;
                // With every row reporting isEnabled false, and isMoveScreen set, further row taps
                // are blocked until onResume re-enables the list.
                mAdapter.setEnabled(false);
                // クリックしたカメラを取得
                CameraInfo selectedCamera = (CameraInfo) mCameraInfoList.get(position);

                // The selection is stored in the shared manager before any navigation, because
                // CheckCameraActivity reads the chosen camera from the manager, not from the
                // intent.
                CategoryCameraInfoManager categoryCameraInfoManager = CategoryCameraInfoManager.getInstance();
                // クリックしたカメラを選択中のカメラとして保持させる
                categoryCameraInfoManager.setSelectedCamera(selectedCamera.getProductName());

                String productName = selectedCamera.getProductName();
                String imageFileName = "";
                // A camera with a non-empty re_later value counts as RED pairing; the flag travels
                // to CheckCameraActivity as an intent extra.
                boolean isREDCameraPairing = !selectedCamera.getRe_later().isEmpty();
                // For cameras this check accepts, the dialog is shown and the method returns, so
                // the move to CheckCameraActivity happens only from the dialog's second button.
                // The install button opens the store page and dismisses the dialog without moving
                // on, so isMoveScreen stays set until onResume runs on return.
                if(UIUtils.isXappSupportCamera(productName, imageFileName)){
                    try{
                        // AlertDialogの生成
                        LayoutInflater inflater = (LayoutInflater)SelectCameraActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogLayout = inflater.inflate(R.layout.dialog_xapp_introduction, (ViewGroup) findViewById(R.id.layout_root));
                        TextView xappDialogMainText = dialogLayout.findViewById(R.id.xappDialogMainText);
                        // Each %s in the message text is replaced by the product name.
                        xappDialogMainText.setText(SelectCameraActivity.this.getString(R.string.m_msg_window_xapp_ready_01a).replaceAll("%s", productName));
                        TextView xappDialogSubText = dialogLayout.findViewById(R.id.xappDialogSubText);
                        xappDialogSubText.setText(R.string.m_msg_window_xapp_ready_02a);
                        CustomButton xappButtonFirst = dialogLayout.findViewById(R.id.buttonXappInstall);
                        CustomButton xappButtonSecond = dialogLayout.findViewById(R.id.buttonXappNotInstall);

                        final AlertDialog.Builder xappBuilder = new AlertDialog.Builder(SelectCameraActivity.this);
                        xappBuilder.setView(dialogLayout);
                        // Not cancelable, so the dialog closes only through one of its two
                        // buttons, each of which dismisses it.
                        xappBuilder.setCancelable(false);
                        final AlertDialog xappDialog = xappBuilder.create();
                        xappButtonFirst.setCallback(new CustomButton.CustomButtonCallback() {
                            @Override
                            public void onClick(CustomButton v) {
                                UIUtils.preventDoubleClick(v);
                                // The last argument records which button was tapped: true for
                                // install here, false for the other button.
                                FirebaseEventHandler.sendTappedDialogButtonInfo(FirebaseEventHandler.createFirebaseKeyInfo(productName, "", "", "", 0), "SelectCameraActivity", true);
                                // XAPPアプリ連携用のインテント
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fujifilm.xapp&utm_source=cameraremote&utm_medium=productpage&utm_campaign=FUJIFILM_Camera_Remote"));
                                // アプリストアにあるGooglePlayを明示的に起動させる
                                intent.setPackage("com.android.vending");
                                // Intentで指定されたデータを取得したアクティビティがなければ、ここでアプリが終了する場合がある
                                // （GooglePlayが端末に存在して起動させることができれば問題は起きない）
                                SelectCameraActivity.this.startActivity(intent);
                                xappDialog.dismiss();
                            }
                        });
                        xappButtonSecond.setCallback(new CustomButton.CustomButtonCallback() {
                            @Override
                            public void onClick(CustomButton v) {
                                UIUtils.preventDoubleClick(v);
                                FirebaseEventHandler.sendTappedDialogButtonInfo(FirebaseEventHandler.createFirebaseKeyInfo(productName, "", "", "", 0), "SelectCameraActivity", false);
                                xappDialog.dismiss();
                                transitionPairing(mMoveScreenMode, isREDCameraPairing);
                            }
                        });
                        // The display event is sent once, just before the dialog is shown.
                        FirebaseEventHandler.sendDisplayDialogInfo(FirebaseEventHandler.createFirebaseKeyInfo(productName, "", "", "", 0), "SelectCameraActivity");
                        xappDialog.show();
                    }catch (Exception e){
                        PhotoGateUtil.writeLog("XAPP導入メッセージ表示ダイアログ表示処理", e);
                    }
                    return;
                }
                transitionPairing(mMoveScreenMode, isREDCameraPairing);
            }
        });

        // The list is read after the listener is set; the listener reads mCameraInfoList only at
        // tap time, so the field is already filled by the first tap.
        mCameraInfoList = categoryCameraInfoManager.getSelectedCategoryCameraArray();

        // カメラリストの初期化
        mAdapter = new CameraInfoListAdapter(this, R.layout.item_select_camera, mCameraInfoList);

        // リストに表示
        mListCamera.setAdapter(mAdapter);
    }

    // カメラ確認画面へ遷移
    private void transitionPairing(UIUtils.MoveScreenMode moveScreenMode, boolean isREDCameraPairing) {
        Intent intent = new Intent(getApplication(), CheckCameraActivity.class);
        intent.putExtra("isREDCameraPairing", isREDCameraPairing);
        // Only a real origin is forwarded; CheckCameraActivity reads it back to pick the screen
        // shown after pairing completes.
        if (moveScreenMode != UIUtils.MoveScreenMode.MoveScreenMode_None) {
            // 遷移元種別を遷移先へ連携
            intent.putExtra("START_SOURCE", moveScreenMode.toString());
        }
        startActivity(intent);
        // API 34 and up use overrideActivityTransition, older versions overridePendingTransition,
        // called right after startActivity so it applies to this change.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.fade_in_start_right_anim, R.anim.fade_in_end_left_anim);
        }else{
            overridePendingTransition(R.anim.fade_in_start_right_anim, R.anim.fade_in_end_left_anim);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start: without a stored country code the user is sent to
        // ResidenceActivity, told through NextScreen that this screen comes next, and this
        // activity finishes so it is not left in the back stack.
        Context context = getApplicationContext();
        // 国コードを取得
        if ( Utils.INSTANCE.getCountryCode(context).isEmpty() ) {
            // 国コードを直接入力させる為に居住国設定画面に遷移
            Intent intent = new Intent(context, ResidenceActivity.class);
            intent.putExtra("NextScreen", "SelectCameraActivity");
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 画面遷移フラグがOFF
        isMoveScreen = false;
        // Coming back from any screen clears the guard and re-enables the rows, so the user can
        // pick again.
        mAdapter.setEnabled(true);

        // スクリーンタイトルを取得
        ScreenTitle screenTitle = findViewById(R.id.screenTitle);
        // 新着情報状態の更新
        screenTitle.updateExistNewInfoBadgeVisibility();
        // The screen event is sent on every resume, not only the first.
        FirebaseEventHandler.sendDialogScreenInfo(FirebaseEventHandler.createFirebaseKeyInfo("", "", "", "", 0), "SelectCameraActivity");
    }

    @Override public void onBackPressed() {
        onBack();
    }

    private void onBack() {
        // 画面遷移中何もしない
        if (isMoveScreen) return;

        // Set before finishing so a second back press or title back click during the closing
        // animation does nothing.
        isMoveScreen = true;

        CategoryCameraInfoManager categoryCameraInfoManager = CategoryCameraInfoManager.getInstance();
        // popCategoryIndexBack is called on the shared manager before finishing, so its category
        // position moves back as this screen closes.
        categoryCameraInfoManager.popCategoryIndexBack();

        finish();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.fade_in_start_left_anim, R.anim.fade_in_end_right_anim);
        }else{
            overridePendingTransition(R.anim.fade_in_start_left_anim, R.anim.fade_in_end_right_anim);
        }
    }

    private class ScreenTitleDelegateAction extends ScreenTitleDelegate {
        public void didClickBack() {
            PhotoGateUtil.writeLog(LOG_TAG, "didClickBack");
            onBack();
        }

        /**
         * super.didClickMenu runs before the guard, so it runs even during a screen change; only
         * the Settings launch is blocked, and the flag is cleared again in onResume when the user
         * returns.
         */
        @Override
        public void didClickMenu() {
            PhotoGateUtil.writeLog(LOG_TAG, "didClickMenu");
            super.didClickMenu();
            // 画面遷移中何もしない
            if (isMoveScreen) return;

            // 画面遷移フラグをON
            isMoveScreen = true;

            // 設定画面を表示
            Intent intent = new Intent(getApplication(), SettingsActivity.class);
            startActivity(intent);
        }
    }
}
