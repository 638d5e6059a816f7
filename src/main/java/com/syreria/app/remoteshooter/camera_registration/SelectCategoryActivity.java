/*
 * Lists the top-level camera categories and, on a tap, pushes the chosen index onto the
 * CategoryCameraInfoManager singleton before opening either the subcategory screen or the camera
 * screen. onCreate loads the category and camera data and picks the title mode from whether any
 * cameras are paired. onStart routes to the residence screen when no country code is set, titles
 * the screen from the current parent category, and starts the update check and info download.
 * onResume rebuilds the list, and the isMoveScreen flag blocks repeated taps and back presses
 * while a screen change or dialog is pending.
 */
package com.syreria.app.remoteshooter.camera_registration;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.MainActivity;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.ResidenceActivity;
import com.syreria.app.remoteshooter.SettingsActivity;
import com.syreria.app.remoteshooter.common.BaseUpdateInfoDialogActivity;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;
import com.syreria.app.remoteshooter.notification.AWSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SelectCategoryActivity extends BaseUpdateInfoDialogActivity {
    private final String LOG_TAG = "SelectCategoryActivity";

    private ListView mListCategory;
    private CategoryItemListAdapter mAdapter;
    /**
     * Lookups use list position plus one, so the third row (position 2) reads key 3; the sorted
     * list order is expected to match these keys.
     */
    private HashMap<Integer, CategoryInfo> categoryMap;
    private String language = "";
    /**
     * Protected so the subclass can reset it; set before any screen change and cleared in onResume
     * or when the exit dialog closes.
     */
    protected boolean isMoveScreen;
    /**
     * Read from the starting intent and forwarded as START_SOURCE to every next screen unless it
     * is MoveScreenMode_None.
     */
    UIUtils.MoveScreenMode mMoveScreenMode;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> list, View view, int i, long l) {
            if (isMoveScreen) {
                return;
            }
            isMoveScreen = true;
            // Disables the whole list so no second row can start another transition; onResume
            // installs a fresh, enabled adapter.
            mAdapter.setEnabled(false);
            Integer selectedCategoryIndex = i + 1;

            CategoryInfo nextCategoryInfo = categoryMap.get(selectedCategoryIndex);
            CategoryCameraInfoManager.getInstance().pushCategoryIndex(selectedCategoryIndex);
            Intent intent;

            // A category with children opens SelectSubCategoryActivity, which reuses this screen
            // for the children of the index just pushed; a leaf category goes straight to camera
            // selection.
            if (nextCategoryInfo.getSubcategory() != null) {
                intent = createIntent(SelectSubCategoryActivity.class);
            } else {
                intent = createIntent(SelectCameraActivity.class);
            }
            if (mMoveScreenMode != UIUtils.MoveScreenMode.MoveScreenMode_None) {
                intent.putExtra("START_SOURCE", mMoveScreenMode.toString());
            }

            startActivity(intent);
            // API 34 and later use overrideActivityTransition, and older versions use
            // overridePendingTransition with the same slide animations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.fade_in_start_right_anim, R.anim.fade_in_end_left_anim);
            } else {
                overridePendingTransition(R.anim.fade_in_start_right_anim, R.anim.fade_in_end_left_anim);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PhotoGateUtil.writeLog(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_category);
        mListCategory = (ListView)findViewById(R.id.listCategory);
        // Must run before onResume, which reads the category dictionary this fills.
        CategoryCameraInfoManager.getInstance().loadCategoryAndCameraInfo();

        mMoveScreenMode = UIUtils.getMoveScreenModeFromIntent(getIntent());
        isMoveScreen = false;

        ScreenTitle screenTitle = findViewById(R.id.screenTitle);
        screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());

        // With no paired cameras the title shows the initial-registration mode, which makes back
        // ask to exit the app instead of closing the screen.
        if (PhotoGateUtil.getPairedCameraInformations() == null || PhotoGateUtil.getPairedCameraInformations().size() == 0) {
            screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_INIT_CAMERA_REG, "");
        } else {
            screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_CAMERA_REG, "");
        }

        //強制アップデータのチェック
        if (!Utils.INSTANCE.getCountryCode(getApplicationContext()).isEmpty()) { //居住地が設定済みの場合
            AWSUtil awsUtil = AWSUtil.GetInstance();
            String updateURL = awsUtil.getUpdateURL();
            if (updateURL != null && !updateURL.isEmpty()) {
                // Inherited flag that makes onStart show the update dialog even if the URL is
                // empty by then.
                bShowForcedUpdateDialog = true;
            }
        }
    }

    /**
     * Builds the intent on the application context and copies the move-screen mode as START_SOURCE
     * unless it is MoveScreenMode_None.
     */
    private Intent createIntent(Class cls) {
        Intent intent = new Intent(getApplication(), cls);
        if (mMoveScreenMode != UIUtils.MoveScreenMode.MoveScreenMode_None) {
            intent.putExtra("START_SOURCE", mMoveScreenMode.toString());
        }
        return intent;
    }

    @Override
    protected void onStart(){
        Log.d(LOG_TAG, "onStart Start.");
        PhotoGateUtil.writeLog( LOG_TAG, "onStart" );
        super.onStart();

        // Registers this activity with the ControlFFIR singleton each time it becomes visible.
        ControlFFIR controlFFIR = ControlFFIR.GetInstance();
        controlFFIR.SetReservedReceive(false);
        controlFFIR.SetActivity(this);

        Context context = getApplicationContext();
        if (Utils.INSTANCE.getCountryCode(context).isEmpty()) {//居住地が未だ設定されていない場合
            Intent intent = new Intent(context, ResidenceActivity.class);
            startActivity(intent);
            // finish() does not end onStart, so the code below still runs; the update check is
            // skipped by its own country-code test.
            finish();
        }

        // Null on the top level, where the default title stays.
        CategoryInfo parentCategoryInfo = CategoryCameraInfoManager.getInstance().getParentCategoryInfo();

        language = PhotoGateUtil.getLanguageChannel(this, false);
        TextView textTitle =  findViewById(R.id.textTitle);
        textTitle.setText(R.string.M_TITLE_START_NOPAIRLING);
        if (parentCategoryInfo != null) {
            //[英語]的場合為英語表記
            textTitle.setText(parentCategoryInfo.getName().get("English"));
            String categoryName = parentCategoryInfo.getName().get(language);
            if(categoryName != null){
                textTitle.setText(categoryName);
            }
        }

        ScreenTitle screenTitle = findViewById(R.id.screenTitle);
        screenTitle.updateExistNewInfoBadgeVisibility();

        //居住地が設定済みの場合には、アップデータのチェック
        if (!Utils.INSTANCE.getCountryCode(context).isEmpty()) {
            AWSUtil awsUtil = AWSUtil.GetInstance();
            final String updateURL = awsUtil.getUpdateURL();
            // Shows the dialog when a URL exists now or when onCreate already saw one.
            if ((updateURL != null && !updateURL.isEmpty()) || bShowForcedUpdateDialog) {
                displayUpdateDialog(updateURL);
            }
            updateInfoDownLoadStart();
        }
        Log.d(LOG_TAG, "onStart End.");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the timer and closes the dialog while the screen is hidden; onStart shows them
        // again.
        stopUpdateInfoTimer();
        closeUpdateDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        // カテゴリリストを作成
        categoryMap = CategoryCameraInfoManager.getInstance().getCategoryDictionary();
        List<CategoryInfo> categoryList = new ArrayList<>(categoryMap.values());
        Collections.sort(categoryList, new CategoryInfoComparator());

        // リストビューを設定
        mAdapter = new CategoryItemListAdapter(SelectCategoryActivity.this, R.layout.item_select_category, categoryList, language);
        mListCategory.setAdapter(mAdapter);
        mListCategory.setOnItemClickListener(itemClickListener);
        isMoveScreen = false;

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopUpdateInfoTimer();
        closeUpdateDialog();
    }

    /**
     * Shared by the system back key and the title bar's back button.
     */
    void onBack() {
        if (isMoveScreen) {
            return;
        }
        isMoveScreen = true;
        PhotoGateUtil.writeLog( LOG_TAG, "onBackPressed" );

        stopUpdateInfoTimer();

        //カメラ初回登録画面の[戻る]押下時
        ScreenTitle screenTitle = findViewById(R.id.screenTitle);
        // On the initial-registration screen, back asks whether to exit instead of leaving.
        if(screenTitle.getScreenMode() == ScreenTitle.ScreenMode.MODE_INIT_CAMERA_REG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            //確認ダイアログ表示(アプリ停止のメッセージを表示する。)
            builder.setMessage(PhotoGateUtil.isStartUpService()
                    ? R.string.DLG_TEXT_CONFIRM_EXIT
                    : R.string.DLG_TEXT_CONFIRM_EXIT_NO_RESTRICT_SERVICE //サービスが動いていない場合は、制約事項に関するメッセージを出さない
            );
            //ダイアログの「いいえ」選択時の処理
            builder.setNegativeButton(R.string.COMMON_NO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Lets back work again after the user declines.
                    isMoveScreen = false;
                }
            });
            //ダイアログの「はい」選択時の処理
            builder.setPositiveButton(R.string.COMMON_YES, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Clears back to MainActivity with APP_FIN set and no animation.
                    final Intent intent = new Intent(getApplication(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("APP_FIN", true);
                    startActivity(intent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0);
                    } else {
                        overridePendingTransition(0, 0);
                    }
                }
            });
            // Runs on every dismissal, including after a choice, so the flag never stays stuck.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    isMoveScreen = false;
                }
            });

            // ダイアログを表示
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }
        // None pops the category index and finishes; WiFiConnect pops it and clears back to the
        // Wi-Fi screen; any other mode does nothing and leaves isMoveScreen set until onResume.
        if (mMoveScreenMode == UIUtils.MoveScreenMode.MoveScreenMode_None){
            CategoryCameraInfoManager.getInstance().popCategoryIndexBack();
            finish();
        } else if (mMoveScreenMode == UIUtils.MoveScreenMode.MoveScreenMode_WiFiConnect){
            CategoryCameraInfoManager.getInstance().popCategoryIndexBack();
            //スタック化を避けてWi-Fiメイン画面へ
            Intent intent = UIUtils.createNextScreenIntent(this, mMoveScreenMode);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Routes the title bar's back and menu buttons into this screen's navigation.
     */
    private class ScreenTitleDelegateAction extends ScreenTitleDelegate {
        @Override
        public void didClickBack() {
            PhotoGateUtil.writeLog( LOG_TAG, "didClickBack" );
            onBack();
        }

        @Override
        public void didClickMenu() {
            PhotoGateUtil.writeLog( LOG_TAG, "didClickMenu" );
            // The base handler runs before the isMoveScreen guard, so it runs even during a
            // pending transition.
            super.didClickMenu();
            if (isMoveScreen) {
                return;
            }
            isMoveScreen = true;
            // Stops the timer before leaving for settings.
            stopUpdateInfoTimer();
            Intent intent = new Intent(getApplication(), SettingsActivity.class);
            startActivity(intent);
        }
    }
}
