package com.syreria.app.photo_receiver;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.remoteshooter.BTManagerService;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.RemoteShooterUtil;
import com.syreria.app.remoteshooter.RemoteshooterApplication;
import com.syreria.app.remoteshooter.RingModeFragment;
import java.util.Locale;

public class ControlFFIR {

    private enum ConnStatus {
        unconnect,
        connecting,
        unconnected,
        connected,
        unconnecting
    }

    public enum Status {
        STANDBY,
        SEARCHING,
        SEARCH_COMPLETE,
        CONNECT_COMPLETE,
    }

    /**
     * カメラ名記憶用変数。
     */
    private String mCameraProductName;
    private String mCameraFirmwareVersion;
    private String mLensProductName;
    private String mLensFirmwareVersion;
    public void setLensFirmwareVersion(String version) {
        mLensFirmwareVersion = version;
    }

    public String getCameraProductName(){
        // Gives "" unless the connection status is connected, so a stale name is never shown after
        // a disconnect.
        return m_bConnStatus == ConnStatus.connected ? mCameraProductName : "";
    }

    private boolean m_WifiEnabledChange = false;

    private boolean isSupportSDHotSwap = false;

    private boolean m_bIsStopChangeNetwork = false;

    public void stopChangeNetwork(){
        m_bIsStopChangeNetwork = true;
    }

    public boolean isStopChangeNetwork(){
        return m_bIsStopChangeNetwork;
    }

    public void clearsStopChangeNetwork(){
        m_bIsStopChangeNetwork = false;
    }

    private ConnStatus m_bConnStatus = ConnStatus.unconnect;
    private volatile Status m_Status = Status.STANDBY;

    /**
     * m_Status is volatile, so getStatus and isStatus read it without locking. Only writers are
     * serialized.
     */
    public synchronized void setStatus(Status Status){
        PhotoGateUtil.writeLog("ControlFFIR", "Wi-Fi Status:" + Status);
        PhotoGateUtil.writeLogBuildTypeDebug("Wi-Fi Status:" + Status);
        this.m_Status = Status;
    }

    public Status getStatus(){
        return this.m_Status;
    }

    public boolean isStatus(Status Status){
        return this.m_Status == Status;
    }

    /**
     * True in both search states, i.e. from SEARCHING until the connection completes or status
     * returns to STANDBY.
     */
    public boolean isWiFiHandOverProcessing(){
        return this.m_Status == Status.SEARCHING || this.m_Status == Status.SEARCH_COMPLETE;
    }

    private static ControlFFIR s_ControlFFIR = new ControlFFIR();

    private static Handler s_handler;
    private static Handler s_SrvHandler;

    private static boolean m_bIsSetGPSInfoFlg = false;

    static String s_strCameraSSIDFilter;

    static String s_strDetectedCameraSSID;

    public static ControlFFIR GetInstance() {
        return s_ControlFFIR;
    }

    @Override
    protected void finalize() throws Throwable {
        try{
            super.finalize();
        }
        finally {
            dispose();
        }
    }

    private void dispose() {
        Java_SDK_Exit();
    }

    /**
     * Clears the state of a previous session before Java_SDK_Init starts a new one.
     */
    public void initSDK(){
        this.isRemoteMovie = false;
        this.mRingMode = null;
        this.isResaveMessage = false;
        this.mResaveMessage = null;
        mCameraFirmwareVersion = "";
        mLensProductName = "";
        mLensFirmwareVersion = "";
        mCameraProductName = "";
        m_bCancelFirmwareUpdateFlg = false;
        m_bFirmwareUpdateCanceled = false;
        m_firmwarePartialDataSize = 0;
        isSupportSDHotSwap = false;
        initRetrySetting();
        Java_SDK_Init();
    }

    /**
     * Activityインスタンス格納
     */
    private static Activity s_activity;

    public void SetActivity(Activity activity) {
        s_activity = activity;
    }

    public Activity getActivity() {
        return s_activity;
    }

    private static Service s_service;

    public void SetService(Service service) {
        s_service = service;
    }

    /**
     * 画面Off設定
     */
    private static volatile boolean s_ScreenOff = false;
    public void SetScreenOff(boolean flag) {
        s_ScreenOff = flag;
    }

    /**
     * 画面Off時のみ判断する
     */
    public boolean IsScreenOff() {
        return s_ScreenOff;
    }

    /**
     * Serviceのみで実行可能か判定
     */
    private static volatile boolean s_isServiceOnly = false;
    private static Object lockObj = new Object();
    /**
     * The flag changes only while BTManagerService is running on Lollipop or later. Otherwise the
     * call is ignored.
     */
    public void SetServiceOnly(boolean flag) {
        synchronized (lockObj) {
            if(isServiceEnable()) {
                s_isServiceOnly = flag;
            }
        }
    }

    public boolean IsServiceOnly() {
        synchronized (lockObj) {
            return s_isServiceOnly;
        }
    }

    private boolean isServiceEnable(){
        return PhotoGateUtil.isOverLollipop()
                && PhotoGateUtil.isServiceRunning(RemoteshooterApplication.getRemoteshooterApplicationContext(),
                BTManagerService.class.getName());
    }

    private static volatile boolean s_canReservedReceive = true;
    public void SetReservedReceive(boolean flag) {
        s_canReservedReceive = flag;
    }
    public boolean canReservedReceive() {
        return s_canReservedReceive;
    }

    /**
     * contextを取得する。
     * @return Context
     */
    public Context getContext(){
        // Returns null when the component chosen by s_isServiceOnly has not been set.
        if(!s_isServiceOnly && s_activity != null) {
            return s_activity.getApplicationContext();
        }
        else if(s_isServiceOnly && s_service != null) {
            return s_service.getApplicationContext();
        }

        return null;
    }

    public void SetHandler(Handler handler) {
        PhotoGateUtil.writeLog("ControlFFIR", "SetHandler:" + handler);
        s_handler = handler;
        if(isResaveMessage) {
            try{
                // The stored message is cleared even if sending throws, so it is never replayed
                // twice.
                s_handler.sendMessageAtFrontOfQueue(mResaveMessage);//帰ってきたメッセージはFIFOのため、キューの先頭に入れる。
            }
            catch(Exception e){
                PhotoGateUtil.writeLog("ControlFFIR", "ハンドラ登録時にメッセージ送信失敗：" + e.getMessage());
            }
            finally {
                isResaveMessage = false;
                mResaveMessage = null;
            }
        }
    }

    public void SetServeiceHandler(Handler srvhandler) {
        s_SrvHandler = srvhandler;
        if(isResaveMessage) {
            try{
                s_SrvHandler.sendMessageAtFrontOfQueue(mResaveMessage);//帰ってきたメッセージはFIFOのため、キューの先頭に入れる。
            }
            catch(Exception e){
                PhotoGateUtil.writeLog("ControlFFIR", "ハンドラ登録時にメッセージ送信失敗：" + e.getMessage());
            }
            finally {
                isResaveMessage = false;
                mResaveMessage = null;
            }
        }
    }

    public static boolean isRemoteMovie = false;
    public static RingModeFragment.RING_MODE mRingMode = null;
    public static boolean isResaveMessage = false;
    public static Message mResaveMessage = null;

    private static boolean m_bCancelReadImageFlg = false;
    private static boolean m_bIsClosedRequest = false;
    private static boolean m_bIsFinishedSetFunctionModeFlg = false;

    private static boolean isNotCallDisconnectFlg = false;

    private static int m_lastEventType = 0;

    public void clearIsFinishedSetFunctionModeFlg() {
        m_bIsFinishedSetFunctionModeFlg = false;
    }

    /**
     * SDK JNIコール部 コールバック関数
     */
    public static int SDKCallBackFunc(int connectionNo, int eventType, int param1,
            int param2, String param3, long param4) {
        // Callback invoked from the SDK. It turns each eventType into a Message for the active
        // handler. Events 5 and 49 block the calling thread for up to 5000 ms, and their return
        // values are read by the SDK.
        Message msg = Message.obtain();

        int retVal = 0;
        
        switch(eventType) {
        case -1:
            // While a retry sequence runs, the SDK error is only logged and no message is sent.
            if(isRetryProceeding) {
                PhotoGateUtil.writeLog("ControlFFIR", "Retry Sequence is Running.");
            }
            else {
                if (s_activity != null && !s_isServiceOnly) {
                    TraceUtility.sendTraceCategoryWithEvent(ControlFFIR.s_activity,
                            TraceDefinition.GACategory.DISCONNECT,
                            TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
                            TraceDefinition.GALabel.DISCONNECT_SDK_ERROR.getString());
                }
                if (s_activity != null && !s_isServiceOnly) {
                    PhotoGateUtil.dismissDialog(s_activity.getApplicationContext());
                }
                m_bIsErrorCallBack = true;
                m_lastEventType = eventType;
                // With no activity handler yet, the error is stored and replayed by SetHandler or
                // SetServeiceHandler. Only one message can be stored, so a later store replaces an
                // earlier one.
                if(s_handler == null) {
                    mResaveMessage = Message.obtain();
                    mResaveMessage.what = -1;
                    mResaveMessage.arg1 = param1;
                    isResaveMessage = true;
                }
                else {
                    msg.what = eventType;
                    msg.arg1 = param1;
                    sendMessage(msg);
                }
            }
            break;

        case 1:
            msg.what = eventType;
            sendMessage(msg);
            break;

        case 5:
            int ImageSize = 0;
            //キャンセルフラグが立っているか判定
            if(m_bCancelReadImageFlg) {
                m_bCancelReadImageFlg = false;
                ImageSize = 1;
            }
            msg.what = eventType;
            if(param1 == -1) {
                // With param1 == -1 the 64-bit param4 is split into two ints. For example,
                // 0x0000000200000003 gives arg1 = 2 and arg2 = 3.
                msg.arg1 = (int)(param4 >> 32); // Get upper part
                msg.arg2 = (int)param4; // Get lower part
            }
            else {
                if(param1 < 0) {
                    // A negative param1 carries two 16-bit halves. The mask drops the sign bits of
                    // the arithmetic shift, so 0x80010002 gives arg1 = 0x8001 and arg2 = 2. A
                    // non-negative param1 is passed whole, with arg2 = -1.
                    msg.arg1 = (param1 >> 16) & 0xFFFF;
                    msg.arg2 = param1 & 0xFFFF;
                }
                else {
                    msg.arg1 = param1;
                    msg.arg2 = -1;
                }
            }
            PhotoGateUtil.writeLog("ControlFFIR", String.format(Locale.JAPAN, "param1 [%d(0x%08x)], param4[%d(0x%016x)]",
                    param1, param1, param4, param4));
            // This local lock shadows the static lockObj. The handler must call notify on msg.obj
            // to release this thread; otherwise the callback returns after 5000 ms anyway.
            final Object lockObj = new Object();
            msg.obj = lockObj;
            sendMessage(msg);
            synchronized (lockObj){
                try {
                    PhotoGateUtil.writeLog("ControlFFIR", "lock start");
                    lockObj.wait(5000);
                } catch (InterruptedException e) {
                    PhotoGateUtil.writeLog("ControlFFIR", "InterruptedException");
                }
            }
            PhotoGateUtil.writeLog("ControlFFIR", "return");
            // Returns 1 when a read cancel was requested before this event, else 0. The cancel
            // flag is consumed here.
            return ImageSize;

        case 6:
            if(m_bCancelReadImageFlg) {
                m_bCancelReadImageFlg = false;
            }
            msg.what = eventType;
            if(param1 == -1) {
                msg.arg1 = (int)(param4 >> 32); // Get upper part
                msg.arg2 = (int)param4; // Get lower part
            }
            else {
                if(param1 < 0) {
                    msg.arg1 = (param1 >> 16) & 0xFFFF;
                    msg.arg2 = param1 & 0xFFFF;
                }
                else {
                    msg.arg1 = param1;
                    msg.arg2 = -1;
                }
            }
            PhotoGateUtil.writeLog("ControlFFIR", String.format(Locale.JAPAN, "param1 [%d(0x%08x)], param4[%d(0x%016x)]",
                    param1, param1, param4, param4));
            sendMessage(msg);
            break;

        case 7:
            m_bIsClosedRequest = true;
            PhotoGateUtil.writeLog("ControlFFIR", "Receive Disconnect");
            setClosedFlg(true);
            if(m_bIsSetGPSInfoFlg) {
                m_bIsSetGPSInfoFlg = false;
            }

            // The disconnect is stored only when both handlers are null. When one is set, the
            // s_isServiceOnly flag picks which handler to use.
            if(s_handler == null && s_SrvHandler == null) {
                mResaveMessage = Message.obtain();
                mResaveMessage.what = 7;
                isResaveMessage = true;
            }
            else {
                // The disconnect is delivered only once, until the flag is cleared elsewhere. It
                // goes to the front of the queue so it is handled ahead of pending events.
                if(!isNotCallDisconnectFlg()) {
                    setNotCallDisconnectFlg(true);
                    msg.what = eventType;
                    msg.arg1 = param1;
                    if(s_isServiceOnly) {
                        s_SrvHandler.sendMessageAtFrontOfQueue(msg);
                    }
                    else {
                        s_handler.sendMessageAtFrontOfQueue(msg);
                    }
                }
                if (s_activity != null) {
                    PhotoGateUtil.dismissDialog(s_activity.getApplicationContext());
                }
            }
            break;

        case 11:
        	// Only the first event 11 is forwarded until clearIsFinishedSetFunctionModeFlg is
        	// called.
        	if(!m_bIsFinishedSetFunctionModeFlg) {
        	    m_bIsFinishedSetFunctionModeFlg = true;
        		msg.what = eventType;
				msg.arg1 = param1;
				sendMessage(msg);
        	}
        	break;

        case 12:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 13:
            m_bIsSetGPSInfoFlg = true;
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 14:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 15:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 17:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 30:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 31:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

        case 32:
            msg.what = eventType;
            msg.arg1 = param1;
            msg.arg2 = param2;
            sendMessage(msg);
            break;

        case 40:
            msg.what = eventType;
            msg.arg1 = param1;
            msg.arg2 = param2;
            //StringをBundleに格納
            Bundle data = new Bundle();
            data.putString("event", param3);
            msg.setData(data);
            // Exceptions from sending are ignored so that the callback still returns 0 to the SDK.
            try{
                sendMessage(msg);
            }
            catch (Exception e){

            }
            break;

        case 41:
            msg.what = eventType;
            sendMessage(msg);
            break;

        case 43:
            msg.what = eventType;
            sendMessage(msg);
            break;

        case 44:
        case 45:
            msg.what = eventType;
            msg.arg1 = param1;
            msg.arg2 = param2;
            data = new Bundle();
            data.putString("event", param3);
            msg.setData(data);
            try{
                sendMessage(msg);
            }
            catch (Exception e){

            }
            break;

        case 47:
            msg.what = eventType;
            msg.arg1 = param1;
            sendMessage(msg);
            break;

            //ファームウェア書き込み
        case 49:
            // A pending cancel stops the write by returning -1. It is recorded so that event 50
            // can report it.
            if (m_bCancelFirmwareUpdateFlg) {
                m_bFirmwareUpdateCanceled = true;
                PhotoGateUtil.writeLog("ControlFFIR", "Firmware update canceling.");
                return -1;
            }
            msg.what = eventType;
            msg.arg1 = param1;
            final Object writeLockObj = new Object();
            msg.obj = writeLockObj;

            // The message is sent while holding the monitor. The handler's notify on msg.obj
            // cannot run until wait() releases it, so the notify cannot be missed before waiting
            // starts.
            synchronized (writeLockObj){
                sendMessage(msg);
                try {
                    PhotoGateUtil.writeLog("ControlFFIR", "Firmware write lock start");
                    writeLockObj.wait(5000);
                    PhotoGateUtil.writeLog("ControlFFIR", "Firmware write lock end");
                } catch (InterruptedException e) {
                    PhotoGateUtil.writeLog("ControlFFIR", "InterruptedException");
                }
            }
            // Returns whatever the handler stored in m_firmwarePartialDataSize before notifying.
            // If 5000 ms pass without a notify, the value left from the previous chunk, or 0 after
            // initSDK, is returned.
            return m_firmwarePartialDataSize;
        case 50:
            m_bCancelFirmwareUpdateFlg = false;
            msg.what = eventType;
            // arg1 is 1 when the firmware write ended through a cancel, else 0. Only initSDK
            // resets the canceled flag; the request flag is cleared just above.
            if (m_bFirmwareUpdateCanceled == true) {
                msg.arg1 = 1;
            } else {
                msg.arg1 = 0;
            }
            sendMessage(msg);
            break;
        default:
            break;
        }

        // Every event not returning above gives 0 to the SDK.
        return retVal;
    }


    //ファームウェア書き込み
    private static volatile boolean m_bCancelFirmwareUpdateFlg = false;//ファームウェア書き込みキャンセルフラグ
    private static boolean m_bFirmwareUpdateCanceled = false;//ファームウェア書き込みが既にキャンセルされているか否かのフラグ
    private static volatile int m_firmwarePartialDataSize = 0; //書き込み可能なデータサイズ

    private static void sendMessage(Message msg){
        // Shares lockObj with SetServiceOnly, so the handler choice cannot change during a
        // dispatch. With no matching handler the message is dropped, not stored.
        synchronized (lockObj) {
            if(s_handler != null && !s_isServiceOnly) {
                s_handler.sendMessage(msg);
            }
            else if(s_SrvHandler != null && s_isServiceOnly){
                s_SrvHandler.sendMessage(msg);
            }
            else {
                PhotoGateUtil.writeLog("ControlFFIR", "sendMessage(No handler)");
            }
        }
    }


    private static boolean isRetryProceeding = false;

    private boolean canAssosiateToAnyCamera(){
        // A null or empty filter, or one equal to just the shared prefix, allows any camera.
        return TextUtils.isEmpty(s_strCameraSSIDFilter) || s_strCameraSSIDFilter.equals("FUJIFILM-");
    }

    static boolean isDetectCancel = false;

    public boolean IsDetectCancel(){
        return isDetectCancel;
    }

    /**
     * 見つかったカメラのSSIDを返す。
     * @return　見つかったSSID
     */
    public String getDetectedCameraSSID(){
        return s_strDetectedCameraSSID;
    }

    private static boolean m_bIsErrorCallBack = false;

    /**
     * Must be synchronized because wait(100) needs this object's monitor. The return value only
     * tells whether setWifiEnabled accepted the request, not whether Wi-Fi reached the enabled
     * state.
     */
    private synchronized boolean changeWifiSetting(WifiManager wifiManager , boolean connectflg )throws InterruptedException{
        boolean setSuccess = false;

        if( connectflg ) {
            //カメラに接続する場合
            if ( !wifiManager.isWifiEnabled() && RemoteShooterUtil.isPossibleToChangeWifiSettings() ) {
                //WiFi設定変更可能な状態なら, WiFi接続処理実行
                setSuccess = wifiManager.setWifiEnabled( true );
            }
        } else {
            //切断する場合
            if( wifiManager.isWifiEnabled() && RemoteShooterUtil.isPossibleToChangeWifiSettings() ) {
                //WiFi設定変更可能な状態なら, WiFi切断処理実行
                setSuccess = wifiManager.setWifiEnabled( false );
                // Cleared when Wi-Fi is turned off here, so the flag reflects only an enable done
                // by this method.
                m_WifiEnabledChange = false;
            }
        }

        if(connectflg && setSuccess) {
            //WiFi状態が有効になるまで最大20秒待つ
            int count;
            // Polls up to 200 times at 100 ms, giving at most 20000 ms. m_WifiEnabledChange
            // becomes true only if the enabled state is seen in that time.
            for( count = 0; count < 20000; count += 100 ) {
                if( wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) {
                    //WiFi状態が有効になった場合
                    m_WifiEnabledChange = true;
                    break;
                }
                wait( 100 );
            }
        }
        return setSuccess;
    }
}
