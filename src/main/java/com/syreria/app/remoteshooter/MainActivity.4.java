package com.syreria.app.remoteshooter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import androidx.core.app.ActivityCompat;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.common.BaseAutoTransferActivity;
import java.util.ArrayList;

public class MainActivity extends BaseAutoTransferActivity implements Handler.Callback, ActivityCompat.OnRequestPermissionsResultCallback {

    private ControlFFIR m_FFIRSDK;
    private ReservedPhotoReceiver m_ReservedPhotoReceiver;
    private boolean m_IsInit = false;
    private boolean isDisconnected;
    private RemoteReleaseFragment mRemoteReleaseFragment;
    private BLEStatus m_BLEStatus;

    public enum ViewMode{
        EXISTING,
        RESERVED_PHOTO_RECEIVE,
        TOPMENU,
    }

    private enum BLEStatus{
        STANDBY,
        PAIRING,
        WIFIHANDOVER,
        RESERVED,
        WLAN_LAUNCHING
    }

    /**
     * Returns the content view's top within its parent, which stays 0 until layout has run.
     */
    private int getContentViewTop() {
        View contentView = getWindow().findViewById(android.R.id.content);

        return contentView.getTop();
    }

    /**
     * Does nothing below Lollipop or on devices without Bluetooth support. keys and values pair by
     * index, so values needs at least keys.length entries; a shorter array throws, and the
     * exception is caught and logged. Empty arrays send the action with no extras.
     */
    private void startLocalService(String action, String[] keys, String[] values) {
        try {
            if (PhotoGateUtil.isOverLollipop() && PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
                Intent serIntent = new Intent(this, BTManagerService.class);
                serIntent.setAction(action);
                int i = 0;
                for (int keySize = keys.length; i < keySize; i++) {
                    serIntent.putExtra(keys[i], values[i]);
                }
                startService(serIntent);
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("MainActivity", "startLocalService is failed.", e, true);
        }
    }
    /**
     * Same guard and error handling as the array overload, with one int extra.
     */
    private void startLocalService(String action, String key, int value) {
        try {
            if (PhotoGateUtil.isOverLollipop() && PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
                Intent serIntent = new Intent(this, BTManagerService.class);
                serIntent.setAction(action);
                serIntent.putExtra(key, value);

                startService(serIntent);
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("MainActivity", "startLocalService is failed.", e, true);
        }
    }

    /**
     * Same guard and error handling as the array overload, with one String extra.
     */
    private void startLocalService(String action, String key, String value) {
        try {
            if (PhotoGateUtil.isOverLollipop() && PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
                Intent serIntent = new Intent(this, BTManagerService.class);
                serIntent.setAction(action);
                serIntent.putExtra(key, value);

                startService(serIntent);
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("MainActivity", "startLocalService is failed.", e, true);
        }
    }

    /**
     * called when the first time when the main view drawn.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // The body runs only while m_IsInit is set, and clearing it below makes it run once per
        // initialisation.
        if (!m_IsInit)
            return;

        PhotoGateUtil.writeLog("MainActivity", "onWindowFocusChanged");

        // release init flag

        m_IsInit = false;

        // call super
        super.onWindowFocusChanged(hasFocus);

        for (int i = 0; i < 9; i++)
        {
        }

        PhotoGateUtil.writeNativeHeapLog("MainActivity onWindowFocusChanged");
    }

    /**
     * Returns "abc" repeated maxSize times, so the length is 3 * maxSize. For example, 3 gives
     * "abcabcabc"; zero or a negative size gives an empty string.
     */
    private String getLongestStr(int maxSize) {
       StringBuilder sb = new StringBuilder();

        for (int i = 0; i < maxSize; i++) {
            sb.append("abc");
        }
        return sb.toString();
    }

    private boolean cancelHandOver(){

        PhotoGateUtil.writeLogBuildTypeDebug("---> cancelHandOver()");
        // The singleton is fetched again on every call, so isSuccessOpen reflects the current
        // receiver.
        m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();

        if ((m_BLEStatus == BLEStatus.RESERVED || m_BLEStatus == BLEStatus.WIFIHANDOVER)
                && !m_ReservedPhotoReceiver.isSuccessOpen()) {
            // 1st: accept cancel handover.
            PhotoGateUtil.writeLogBuildTypeDebug("<--- cancelHandOver() Can Cancel Handover.");
            cancelTransfer();

            return true;
        }
        else if(m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
            // 2nd: accept cancel handover when rebooting AP Mode.
            PhotoGateUtil.writeLogBuildTypeDebug("<--- cancelHandOver() Can Cancel Handover. [ AP Reboot Handver ]");
            cancelTransfer();

            return true;
        }
        else if(m_ReservedPhotoReceiver.isSuccessOpen()) {
            // 3rd: accept cancel handover when ReservedPhotoReceiver Open Success.
            PhotoGateUtil.writeLogBuildTypeDebug("<--- cancelHandOver() Can Cancel Handover. [ ReservedPhotoReceiver Open Success. ]");
            // Set OpenSuccess State  false.
            m_ReservedPhotoReceiver.m_SuccessOpen = false;
            // The flag is cleared before cancelling, so a later call does not take this branch
            // again unless it is set again.
            cancelTransfer();
            // Post finish post open succes.
            m_ReservedPhotoReceiver.postFinishActivity();

            return true;
        }
        else {
            // 4th: not accept cancel handover.
            PhotoGateUtil.writeLogBuildTypeDebug("<--- cancelHandOver() Can not Cancel Handover.");
        }


        // false means none of the handover states allowed a cancel.
        return false;
    }

    @Override
    public void onBackPressed()
    {
        PhotoGateUtil.writeLog("MainActivity", String.format("---> onBackPressed(mViewMode = %s)", getViewMode().toString()));
        // The Wi-Fi connect dialog is suppressed on every back press, before any branch runs.
        viewModel.setShouldShowWiFiConnectDialog(false);

        // Branches are checked in order: the remote release fragment, the waiting overlay, the
        // navigate view, reserved receive mode, then the BLE and FFIR states. Only the first match
        // is handled.
        if (mRemoteReleaseFragment != null) {
            mRemoteReleaseFragment.end(true);
        }
        else if (findViewById(R.id.bleConnectWaitingView).getVisibility() == View.VISIBLE) {
            setBLEConnectWaitingViewVisibility(View.GONE, "");
        }
        else if (findViewById(R.id.wifiNavigateView).getVisibility() == View.VISIBLE) {
            viewModel.stopWiFiHandOverService();
            PhotoGateUtil.resetFunctionLauncedCount();
            // Oh! we'd like to stop launching app.
            PhotoGateUtil.resetEnableLaunchFunctionCountUp();

            setBlindViewVisibilityWithWaitMessage(View.INVISIBLE, View.INVISIBLE);

            boolean isCancel = cancelHandOver();

            if(isCancel) {
                // 接続状態を操作するフラグを変更
                startLocalService("clearReceivedNotifyInfo", new String[]{}, new String[]{});
            }else{

                // When no handover could be cancelled, only STANDBY still cancels the transfer;
                // other states are left as they are.
                if(m_BLEStatus == BLEStatus.STANDBY){
                    cancelTransfer();
                    startLocalService("clearReceivedNotifyInfo", new String[]{}, new String[]{});
                }
            }
        }
        else if (getViewMode() == ViewMode.RESERVED_PHOTO_RECEIVE) {
            TraceUtility.sendTraceCategoryWithEvent(MainActivity.this,
                    TraceDefinition.GACategory.RESERVEDPHOTORECEIVER, TraceDefinition.GAAction.RESERVEDPHOTORECEIVER_RECEIVE_STOP_BUTTON, null);
            // View Mode が予約受信の場合は、こちらに遷移される
            if (m_ReservedPhotoReceiver == null) {
                m_ReservedPhotoReceiver = ReservedPhotoReceiver.GetInstance();
            }

            // The indicator is shown and raised before stopping, so it covers the view while
            // receiving stops.
            findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.VISIBLE );
            findViewById(R.id.alternativeIndicatorLayout).bringToFront();

            m_ReservedPhotoReceiver.stopReceiving(this);

            PhotoGateUtil.writeLog("MainActivity", "<--- onBackPressed()");
            return;
        }
        else if (m_BLEStatus == BLEStatus.WIFIHANDOVER || m_BLEStatus == BLEStatus.RESERVED) {
            // Back is ignored while a handover connection is in progress.
            PhotoGateUtil.writeLog("MainActivity", "<--- onBackPressed()");
            return;
        }
        else if (m_BLEStatus == BLEStatus.WLAN_LAUNCHING) {
            PhotoGateUtil.writeLog("MainActivity", "<--- onBackPressed()");
            return;
        }
        else if (!m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCHING)
                && !m_FFIRSDK.isStatus(ControlFFIR.Status.SEARCH_COMPLETE))
        {
            if (getViewMode() == ViewMode.TOPMENU) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
                dlg.setMessage(PhotoGateUtil.isStartUpService() ? R.string.DLG_TEXT_CONFIRM_EXIT : R.string.DLG_TEXT_CONFIRM_EXIT_NO_RESTRICT_SERVICE);
                dlg.setNegativeButton(R.string.COMMON_NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setMainActivityState(MainActivityState.Main);
                    }
                });
                dlg.setPositiveButton(R.string.COMMON_YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finishApplication();
                    }
                });
                // The state is set to Dialog before showing; No restores Main, and Yes exits
                // through finishApplication.
                setMainActivityState(MainActivityState.Dialog);
                dlg.create().show();
            } else {
                PhotoGateUtil.writeLog("MainActivity", "showConnectionView start");
                showConnectionView();
                PhotoGateUtil.writeLog("MainActivity", "showConnectionView end");
            }
            PhotoGateUtil.writeLog("MainActivity", "<--- onBackPressed()");
            return;
        }
        else
        {
            cancel();
            showConnectionView();
        }

    }

    private void finishApplication(){
        if(PhotoGateUtil.isOverLollipop()) {
            boolean isConnectedCamera = false;
            ArrayList<BTCameraData> pairingObj = getPairingCameraObj();
            // The loop does not break early; one connected camera is enough to request a
            // disconnect.
            for(BTCameraData data : pairingObj){
                if(data.isConnected()){
                    isConnectedCamera = true;
                }
            }

            if(isConnectedCamera){
                startLocalService("disconnectCamera", new String[]{}, new String[]{});
            }else{
                isDisconnected = true;
            }

            // Nothing below runs until isDisconnected is true. With no connected camera it was
            // already set above; otherwise this thread waits for it to change after the disconnect
            // request.
            Thread thread = new Thread(() -> {
                while (true) {
                    if (isDisconnected) {
                        break;
                    }
                }

                if (m_FFIRSDK != null) {
                    m_FFIRSDK.resetAPLaunch();
                }

                finish();

                // Services are stopped after finish() but before the process is ended, so the stop
                // requests go out while the process still runs.
                stopService(new Intent(this, BTManagerService.class));
                // WiFiHandOverService is stopped only on Android 10 and later, and only while the
                // view model reports it active.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (viewModel.isActiveWiFiHandOverService()) {
                        stopService(new Intent(this, WiFiHandOverService.class));
                    }
                }

                android.os.Process.killProcess(android.os.Process.myPid());

                super.onBackPressed();
            });
            thread.start();
        }else{
            finish();

            android.os.Process.killProcess(android.os.Process.myPid());

            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data); // 戻り先のコールバック(Activity)に処理を引き渡す
        // 1003 is ignored entirely. 1004, 1002 and 1005 to 1008 are handled whatever the result
        // code, and only the codes after them need RESULT_OK.
        if (requestCode == 1003){
            return;
        }

        // Any exception here is logged and not rethrown.
        try
        {
            if (requestCode == 1004) {
                m_FFIRSDK.SetReservedReceive(true);
                return;
            }

            if (requestCode == 1002) {
                enableFunctionMenu(getFunctionTypeFromBTCameraData(), true);
                m_FFIRSDK.SetReservedReceive(true);
                return;
            }

            if (requestCode == 1005 ||
                requestCode == 1006 ||
                requestCode == 1007 ||
                requestCode == 1008)
            {
                setNavigateViewVisibility(View.GONE, "");

                // Only 1006 and 1008 also reset the launch counters; 1005 and 1007 just hide the
                // navigate view.
                if (requestCode == 1006 ||
                    requestCode == 1008)
                {
                    PhotoGateUtil.resetFunctionLauncedCount();
                    // Oh! we'd like to stop launching apps.
                    PhotoGateUtil.resetEnableLaunchFunctionCountUp();
                }
                return;
            }


            if (resultCode != RESULT_OK)
            {
                return;
            }

            if (requestCode == 1001)
            {
                TraceUtility.sendTraceCategoryWithEvent(MainActivity.this,
                        TraceDefinition.GACategory.SETTING, TraceDefinition.GAAction.SETTING_RESET, null);
            }

        }
        catch (Exception e)
        {
            PhotoGateUtil.writeLog("onActivityResult", e);
        }

    }

}
