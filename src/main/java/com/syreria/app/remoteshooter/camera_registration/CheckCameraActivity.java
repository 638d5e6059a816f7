/*
 * Shows the camera chosen on the previous screen, read from CategoryCameraInfoManager, and starts
 * its registration when the setting button is tapped. BLE-capable cameras move on to
 * StartPairingActivity; other cameras either get a dialog when canRegisterTargetProduct refuses
 * them, or are registered over Wi-Fi by asking BTManagerService, with a BTManagerReceiver and
 * ConnectionMessageHandler waiting for the completion broadcast. The receiver field is shared by
 * the button callback, the handler and onDestroy, and each unregisters it only when it is
 * non-null. After completion the flow goes to the registered camera list or to the screen named by
 * the origin mode.
 */
package com.syreria.app.remoteshooter.camera_registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syreria.app.remoteshooter.BTManagerReceiver;
import com.syreria.app.remoteshooter.BTManagerService;
import com.syreria.app.remoteshooter.BTManagerUtil;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

public class CheckCameraActivity extends AppCompatActivity {

    private String LOG_TAG = CheckCameraActivity.class.getName();

    /**
     * Non-null only while waiting for the pairing-completed broadcast; the handler and onDestroy
     * null it after unregistering, so the same receiver is not unregistered twice, which would
     * throw.
     */
    private BTManagerReceiver bTManagerReceiver;
    /**
     * Origin of the registration flow, read from the launching intent; it decides where the flow
     * goes once pairing completes and is forwarded as START_SOURCE to the next screen.
     */
    private UIUtils.MoveScreenMode mMoveScreenMode;
    private CameraInfo mCameraInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhotoGateUtil.writeLog(LOG_TAG,"-----> onCreate");

        // レイアウトファイル指定
        setContentView(R.layout.activity_check_camera);

        // Any Exception thrown while setting up the screen is logged and swallowed, so onCreate
        // still reaches its closing log line; views not configured before the failure keep their
        // layout state.
        try {
            // 遷移元種別を取得
            mMoveScreenMode =  UIUtils.getMoveScreenModeFromIntent(getIntent());
            // 選択中のカメラ情報を取得
            mCameraInfo = CategoryCameraInfoManager.getInstance().getCameraInfo();

            ScreenTitle screenTitle = findViewById(R.id.screenTitle);
            screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
            screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_CAMERA_CHECK, "");

            // カメラ紐づけへのインテントの追加情報
            // RED紐づけ経由かどうか
            boolean isREDCameraPairing = getIntent().getBooleanExtra("isREDCameraPairing", false);

            ImageView imageViewImageCamera = findViewById(R.id.imageCamera);
            if (mCameraInfo != null) {
                if (mCameraInfo.getImageFileName() != null) {
                    Bitmap bitmap = CategoryCameraInfoManager.getInstance().getCameraImage(mCameraInfo.getImageFileName());
                    if (bitmap != null) {
                        imageViewImageCamera.setImageBitmap(bitmap);
                    } else {
                        imageViewImageCamera.setImageResource(UIUtils.convertFileNameToResourceId(this, mCameraInfo.getImageFileName()));
                    }
                }
            }

            TextView textViewCamera = findViewById(R.id.textCamera);
            textViewCamera.setText(mCameraInfo.getProductName());

            CustomButton buttonSetting = findViewById(R.id.buttonSetting);
            buttonSetting.setCallback(new CustomButton.CustomButtonCallback() {
                @Override
                public void onClick() {
                    // 選択したカメラがBLEに対応しているかの判断
                    if (mCameraInfo.isSupportBLEFunction()) {
                        // BLE-capable cameras go to StartPairingActivity with no extra intent
                        // flags (0); all others take the Wi-Fi path below.
                        transitionActivity(StartPairingActivity.class, 0, isREDCameraPairing);
                    } else {
                        // When canRegisterTargetProduct refuses the product, only the limit dialog
                        // is shown, and its OK button returns to SelectPairingActivity with
                        // CLEAR_TOP, closing the screens stacked above it.
                        boolean isDisplayDialog = (!PhotoGateUtil.canRegisterTargetProduct(mCameraInfo.getProductName()));
                        if (isDisplayDialog) {
                            PopupDialog popupDialog = new PopupDialog();
                            popupDialog.setMessage(getString(R.string.BLE_DLG_TEXT_MAX_REGISTERED));

                            PopupDialogActionInfo popupDialogActionInfo = new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_OK, new PopupDialog.PopupDialogCallback() {
                                @Override
                                public void onClick() {
                                    transitionActivity(SelectPairingActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP, isREDCameraPairing);
                                }
                            });
                            popupDialog.addActionInfo(popupDialogActionInfo);
                            popupDialog.show(getSupportFragmentManager(),"BLE_DLG_TEXT_MAX_REGISTERED");
                        } else {
                            // 未登録カメラ情報をクリア
                            BTManagerUtil.clearNoProductCamera();

                            // BLEが無効の場合(非対応カメラ)
                            if (bTManagerReceiver != null) {
                                // A second tap would otherwise leave the earlier receiver
                                // registered, because the field is overwritten just below.
                                unregisterReceiver(bTManagerReceiver);
                            }
                            // BTManagerReceiverをインスタンス化
                            bTManagerReceiver = new BTManagerReceiver();
                            // Handlerをインスタンス化
                            ConnectionMessageHandler messageHandler = new ConnectionMessageHandler();

                            // 受信Handlerの登録
                            bTManagerReceiver.registerHandler(messageHandler);
                            // Filter情報を登録
                            IntentFilter btFilter = new IntentFilter();
                            // The filter holds a single action, so only broadcasts with that
                            // action reach the receiver, which forwards them to messageHandler.
                            btFilter.addAction("receivePairingCompleted");
                            // Receiverを登録
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                registerReceiver(bTManagerReceiver, btFilter, Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                registerReceiver(bTManagerReceiver, btFilter);
                            }

                            // カテゴリインデックスをリセット
                            CategoryCameraInfoManager.getInstance().resetCategoryIndex();
                            // Wi-Fiカメラの登録をサービスへ依頼
                            startLocalService("registerWifiCamera", new String[]{PhotoGateUtil.KEY_CAMERA_PRODUCT_NAME},
                                    new String[]{mCameraInfo.getProductName()});
                        }
                    }
                }
            });
        } catch (Exception e) {
            PhotoGateUtil.writeLog(LOG_TAG, e);
        }
        PhotoGateUtil.writeLog(LOG_TAG,"<----- onCreate");
    }

    @Override public void onBackPressed() {
        onBack();
    }

    @Override
    protected void onDestroy() {
        // Covers leaving the screen before pairing completes; without it the registered receiver
        // would outlive the activity.
        if (bTManagerReceiver != null) {
            unregisterReceiver(bTManagerReceiver);
            bTManagerReceiver = null;
        }
        super.onDestroy();
    }

    private void onBack() {
        // The transition override is called right after finish so it applies to this closing; API
        // 34 and up use overrideActivityTransition, older versions overridePendingTransition.
        finish();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.fade_in_start_left_anim, R.anim.fade_in_end_right_anim);
        }else{
            overridePendingTransition(R.anim.fade_in_start_left_anim, R.anim.fade_in_end_right_anim);
        }
    }

    // Activity遷移
    private void transitionActivity(Class clazz, int flag, boolean isREDCameraPairing){
        Intent intent = new Intent(getApplication(), clazz);
        intent.addFlags(flag);
        intent.putExtra("isREDCameraPairing", isREDCameraPairing);
        // START_SOURCE is added only when a real origin exists; with MoveScreenMode_None the next
        // screen gets no such extra.
        if (mMoveScreenMode!= UIUtils.MoveScreenMode.MoveScreenMode_None) {
            intent.putExtra("START_SOURCE", mMoveScreenMode.toString());
        }
        startActivity(intent);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.fade_in_start_right_anim, R.anim.fade_in_end_left_anim);
        }else{
            overridePendingTransition(R.anim.fade_in_start_right_anim, R.anim.fade_in_end_left_anim);
        }
    }

    /**
     * Sends the action to BTManagerService with one string extra per key; values[i] goes with
     * keys[i], so values must be at least as long as keys. Example: keys {KEY_CAMERA_PRODUCT_NAME}
     * and values {product name} give one extra.
     */
    private void startLocalService(String action, String[] keys, String[] values) {
        Intent localIntent = new Intent(this, BTManagerService.class);
        localIntent.setAction(action);
        int i = 0;
        for (String key :keys) {
            localIntent.putExtra(key, values[i]);
            i++;
        }
        startService(localIntent);
    }

    /**
     * Receives the messages BTManagerReceiver forwards. Only what == 9, which the log lines label
     * as the pairing-completed notice, is acted on; any other message is only logged.
     */
    class ConnectionMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            PhotoGateUtil.writeLog(LOG_TAG, "---> handleMessage");
            // ペアリング完了通知
            if (msg.what == 9) {
                // Receiverの登録解除
                if (bTManagerReceiver != null) {
                    unregisterReceiver(bTManagerReceiver);
                    bTManagerReceiver = null;
                }

                PhotoGateUtil.writeLog(LOG_TAG, "---> BTManagerService.NOTIFY_PAIRING_COMPLETED");
                // Without an origin the flow ends at the registered camera list; otherwise UIUtils
                // builds the intent for the origin's next screen, and CLEAR_TOP closes the screens
                // above it.
                if (mMoveScreenMode==UIUtils.MoveScreenMode.MoveScreenMode_None) {
                    // 登録済みカメラ一覧へ遷移
                    transitionActivity(SelectPairingActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP, false);
                } else {
                    Intent nextIntent = UIUtils.createNextScreenIntent(getApplicationContext(), mMoveScreenMode);
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(nextIntent);
                }
                PhotoGateUtil.writeLog(LOG_TAG, "<--- BTManagerService.NOTIFY_PAIRING_COMPLETED");
            }
            PhotoGateUtil.writeLog(LOG_TAG, "<--- handleMessage");
        }
    }

    private class ScreenTitleDelegateAction extends ScreenTitleDelegate {
        public void didClickBack() {
            PhotoGateUtil.writeLog(LOG_TAG, "didClickBack");
            onBack();
        }
    }
}
