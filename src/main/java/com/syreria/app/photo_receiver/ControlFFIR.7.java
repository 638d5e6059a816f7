package com.syreria.app.photo_receiver;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ControlFFIR {

    private GPSInformation m_gpsInfo = new GPSInformation();

    private enum DetectStatus {
        undetect,
        detecting,
        undetected,
        detected
    }

    private enum ConnStatus {
        unconnect,      //未接続
        connecting,     //接続中
        unconnected,    //切断
        connected,      //接続済み
        unconnecting    //切断中
    }

    private enum GPSAssistStatus{
        unassist,       //アシスト未実行中
        assisting       //アシスト実行中
    }

    private static boolean m_bIsSetGPSInfoFlg = false;    //GPS同期設定完了
    private static boolean m_bIsErrorCallBack = false;    //エラーコールバック中
    private static boolean m_bIsClosedRequest = false;    //切断処理中
    private static boolean isClosedFlg = false;              // 切断済みか検出
    private static boolean isNotCallDisconnectFlg = false;   // DisconnectCallBackを呼び出せないフラグ
    private static int m_lastEventType = 0;               // イベント処理したEventType

    private boolean m_bIsStopGPSAssistFlg = true;   //GPS有効の設定を行う
    private boolean m_GPSEnabledChange = false;     //GPS設定の状態

    private LocationManager m_locationManager;

    /**
     * Pushes the current position to the camera once per request. Returns 0 when no request is
     * pending or the push succeeds, otherwise the SDK error number.
     */
    private long SetCameraGPSInfo() {
        Message msg;
        try {
            if (m_bIsSetGPSInfoFlg) {
                // The request flag is cleared before the wait, so a call made during the wait does
                // not push a second time.
                m_bIsSetGPSInfoFlg = false;
                GPSInformation gpsInfo;
                int conuter = 0;
                // 最大10秒間、位置情報が取得できるまで待つ
                do {
                    gpsInfo = GetGPSInfo();
                    Thread.sleep(200);
                    // At 200 ms per poll the loop runs at most 50 times. Even a position that is
                    // already available costs one 200 ms sleep.
                    conuter = conuter + 200;
                } while (conuter < 10000 && gpsInfo.Latitude == m_strNull);

                if (gpsInfo.Latitude != m_strNull) {

                    if (Java_SDK_SetGPSInfo(m_hCamera,
                            gpsInfo.Latitude,
                            gpsInfo.Longitude,
                            gpsInfo.Altitude,
                            gpsInfo.Speed,
                            gpsInfo.DateStamp,
                            gpsInfo.TimeStamp) != 0) {
                        throw new Exception();
                    }
                    msg = Message.obtain();
                    msg.what = 14;
                    if (s_isServiceOnly) s_SrvHandler.sendMessage(msg);
                    else if (s_handler != null) s_handler.sendMessage(msg);
                } else {
                    // The SDK is called the same way whether or not a position was found. Only the
                    // message differs: 14 after a fix, -2 without one.
                    if (Java_SDK_SetGPSInfo(m_hCamera,
                            gpsInfo.Latitude,
                            gpsInfo.Longitude,
                            gpsInfo.Altitude,
                            gpsInfo.Speed,
                            gpsInfo.DateStamp,
                            gpsInfo.TimeStamp) != 0) {
                        throw new Exception();
                    }

                    msg = Message.obtain();
                    msg.what = -2;
                    if (s_isServiceOnly) s_SrvHandler.sendMessage(msg);
                    else if (s_handler != null) s_handler.sendMessage(msg);
                }

                // Close only when connected and neither an error callback nor a close request is
                // in progress. Otherwise both one-shot flags are consumed here without closing.
                if (m_bConnStatus == ConnStatus.connected && m_bIsErrorCallBack == false && m_bIsClosedRequest == false) {
                    Close();
                } else {
                    if (m_bIsErrorCallBack) {
                        m_bIsErrorCallBack = false;
                    }
                    if (m_bIsClosedRequest) {
                        m_bIsClosedRequest = false;
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            long iRet = GetErrorNumber();
            return iRet;
        }
    }

    /**
     * Returns 0 on success and -1 if anything throws. In both cases the GPS assist is asked to
     * stop first.
     */
    public long StopGPSAssist(){
        long Ret = -1L;
        try{
            m_bIsStopGPSAssistFlg = true;

            // Polls once per second with no upper bound, so this blocks for as long as the assist
            // stays in the assisting state.
            while(true) {
                if (m_bGPSAssistStatus == GPSAssistStatus.assisting) {
                    Thread.sleep(1000);
                } else {
                    break;
                }
            }

            if(m_locationManager!=null) {
                // Restores the provider state before removing the listeners, and only if a
                // location manager was ever obtained.
                undoGPS(m_locationManager);

                StopGPSLocationListener();
                StopNetWorkLocationListener();
            }

            // The connection and detection states are reset only when nothing above threw.
            m_bConnStatus = ConnStatus.unconnect;
            m_bDetectStatus = DetectStatus.undetect;
            Ret = 0L;
        }catch(Exception e){

        }
        return Ret;
    }

    /**
     * Fills and returns the shared m_gpsInfo instance, so callers see later updates to the same
     * object.
     */
    public GPSInformation GetGPSInfo() {
        try {
            LocationManager mlocationManager = getLocationManager();

            InitGPSInfo();

            long time = System.currentTimeMillis();

            // 最新のGPS情報を取得
            Location location = mlocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A fix older than 7200000 ms (2 hours) is ignored. GPS is preferred, and the network
            // provider is used only when GPS has no fresh fix.
            if (location != null && (time - location.getTime()) < 7200000L) {
                SetGPSInfoByLocation(location);

            }else{
                // 最新のNW情報を取得
                location = mlocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null && (time - location.getTime()) < 7200000L) {
                    SetGPSInfoByLocation(location);
                }
            }

        } catch (Exception e) {
            // Any failure leaves the info in its initial state rather than half filled.
            InitGPSInfo();
        }
        return m_gpsInfo;
    }

    /**
     * 位置情報からGPSInforemationを作成する
     */
    private long SetGPSInfoByLocation(Location location){

        if (location != null) {
            try{
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy:MM:dd");
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss.SSS");

                Date date = new Date(location.getTime());
                // Date and time are written in UTC, whatever the device's time zone is.
                sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));

                double data = location.getLatitude();

                // A value of exactly 0 takes the S (and for longitude, the W) branch.
                if (data > 0) {
                    double dataBefore = Math.floor(data);
                    // Degrees and minutes are packed as ddmm.mmmmmm and zero padded to 11
                    // characters. For example, 35.5 gives 35*100 + 0.5*60 = "3530.000000,N".
                    m_gpsInfo.Latitude = String.format(Locale.US, "%1$011.6f,N", dataBefore * 100 + (data - dataBefore) * 60);
                } else {
                    double dataBefore = Math.floor(-data);
                    m_gpsInfo.Latitude = String.format(Locale.US, "%1$011.6f,S", dataBefore * 100 + (-data - dataBefore) * 60);
                }

                data = location.getLongitude();
                if (data > 0) {
                    double dataBefore = Math.floor(data);
                    // Same packing, padded to 12 characters for three degree digits. For example,
                    // -139.25 gives "13915.000000,W".
                    m_gpsInfo.Longitude = String.format(Locale.US, "%1$012.6f,E", dataBefore * 100 + (data - dataBefore) * 60);
                } else {
                    double dataBefore = Math.floor(-data);
                    m_gpsInfo.Longitude = String.format(Locale.US, "%1$012.6f,W", dataBefore * 100 + (-data - dataBefore) * 60);
                }

                data = location.getAltitude();
                // For example, 12.5 m gives "00012.50,M".
                m_gpsInfo.Altitude = String.format(Locale.US, "%1$08.2f,M", data);

                data = location.getSpeed();
                // Converts m/s to km/h in float arithmetic. For example, 10 m/s gives 36.0,
                // formatted as "036.0,K".
                data = (double) (((float) data * 60.f * 60.f) / 1000.f);
                m_gpsInfo.Speed = String.format(Locale.US, "%1$05.1f,K", data);

                m_gpsInfo.DateStamp = sdfDate.format(date);
                m_gpsInfo.TimeStamp = sdfTime.format(date);

            }catch(Exception e){
                return -1L;
            }
        }

        return 0L;

    }

    /**
     * GPSのサービス開始/終了の状態を設定する
     * @param locMgr
     * @return 有効化を待った時間(ミリ秒)、異常時は-1
     */
    synchronized private int changeGPSSetting(LocationManager locMgr, boolean useGPS) throws InterruptedException {

        int cTime = 0;
        try {
            boolean isretry = false;

            if (useGPS) {
                if (!locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // GPSサービスを開始する
                    setGPSProviderToggle();
                    isretry = true;
                }
            }else {
                if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // GPSサービスを終了する
                    setGPSProviderToggle();
                    // Cleared here so that undoGPS does not toggle the provider a second time.
                    m_GPSEnabledChange = false;
                    isretry = true;
                }
            }

            // Only enabling is confirmed. A disable is sent and not checked.
            if (useGPS &&  isretry) {
                // isEnabled check.

                while (cTime < 5000) {
                    if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Set only when this class turned GPS on, so undoGPS never switches off a
                        // GPS that the user enabled.
                        m_GPSEnabledChange = true; //GPSサービスを開始済みに設定
                        break;
                    }
                    // wait() needs this object's monitor, which the synchronized method holds. The
                    // monitor is released during each 100 ms wait.
                    this.wait(100);
                    cTime += 100;
                }
            }

            return cTime;

        }catch(Exception e)
        {
            cTime = -1;
            return cTime;
        }
    }

    /**
     * Widgetからの強制GPShon/off
     */
    synchronized private void setGPSProviderToggle()
    {
        try{
            Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("custom:3"));

            PendingIntent pPendingIntent;

            // The PendingIntent is built from the activity, or from the service when running
            // service-only. The matching static must be set.
            if(!s_isServiceOnly)
                pPendingIntent = PendingIntent.getBroadcast(s_activity,0,poke,0);
            else
                pPendingIntent = PendingIntent.getBroadcast(s_service,0,poke,0);

            // Failures are swallowed. The only way to see the effect is to poll isProviderEnabled.
            pPendingIntent.send();

        }catch(Exception e){

        }
    }

    /**
     * GPSサービスの状態を戻す
     * @param locMgr
     */
    synchronized private void undoGPS(LocationManager locMgr){
        try {
            if (m_GPSEnabledChange) {
                changeGPSSetting(locMgr, false);
            }
        }catch (Exception e){

        }
    }

    /**
     * isClosedFlgにアクセスする。
     * @return isClosedFlg
     */
    public static boolean isClosedFlg() {
        return isClosedFlg;
    }

    /**
     * isClosedFlgに値をセットする。
     */
    public static void setClosedFlg(boolean isClosedFlg) {
        // Fully qualified because the parameter shadows the static field.
        com.syreria.app.photo_receiver.ControlFFIR.isClosedFlg = isClosedFlg;
    }

    /**
     * isNotCallDisconnectFlgにアクセスする。
     * @return isNotCallDisconnectFlg
     */
    private static boolean isNotCallDisconnectFlg() {
        return isNotCallDisconnectFlg;
    }

    /**
     * isNotCallDisconnectFlgに値をセットする。
     */
    private static void setNotCallDisconnectFlg(boolean isNotCallDisconnectFlg) {
        com.syreria.app.photo_receiver.ControlFFIR.isNotCallDisconnectFlg = isNotCallDisconnectFlg;
    }

    /**
     * m_lastEventTypeにアクセスする。
     * @return m_lastEventType
     */
    public static int getLastEventType() {
        return m_lastEventType;
    }

    /**
     *  カメラのハンドルID
     */
    public long m_hCamera;

    /**
     *  当該型のデータ項目値の個数を指定
     */
    private int m_devicePropCodes;

    /**
     * 本コードがあるDevicePropCodeの個数を指定
     */
    private long m_numberOfDevicePropCode;

    /**
     *  デバイスプロパティコード
     */
    public  int[]    m_DevicePropertyCode;

    /**
     * データ型
     */
    public  int[]    m_DataType;

    /**
     * 読み込み／読み書き可否フラグ
     */
    public  int[]    m_GetSet;

    /**
     * 工場出荷時設定値
     */
    public  int[]    m_FactoryDefaultValue;

    /**
     * 現在値
     */
    public  long[]   m_CurrentValue;

    /**
     * フォームフラグ
     */
    public  int[]    m_FormFlag;

    /**
     * 最小値
     */
    public  long[]   m_MinimumValue;

    /**
     * 最大値
     */
    public  long[]   m_MaximumValue;

    /**
     * ステップ
     */
    public  int[]   m_StepSize;

    /**
     * ユーザ定義値の個数
     */
    public  int[]    m_NumberOfValues;

    /**
     * インデックスごとの値リスト
     */
    private HashMap<Integer, long[]> m_ValuesMap;

    /**
     *  画像情報をコールバックで受け取る配列
     */
     public    String[]         m_strInternalNameArray = new String[1];
     public    String[]         m_strCaptureDateTimeArray = new String[1];
     public    int[]            m_formatArray = new int[1];
     public    int[]            m_formatThumbnailArray = new int[1];
     public    long[]           m_dataSizeArray = new long[1];
     public    int[]            m_dataSizeThumbnailArray = new int[1];
     public    int[]            m_pixelWidthArray = new int[1];
     public    int[]            m_pixelHeightArray = new int[1];
     public    int[]            m_pixelWidthThumbnailArray = new int[1];
     public    int[]            m_pixelHeightThumbnailArray = new int[1];
     public    int[]            m_orientation = new int[1];
     public    int[]            m_realFileFormat = new int[1];
     private DeviceProp[] m_DevicePropAll;
     private long m_ReceiveDataSize;
     private long m_GetPostImageSize;
     private static Service  s_service;
     private static Handler s_SrvHandler;
     private static Handler s_handler;
     private static Activity s_activity;
     private static volatile boolean s_isServiceOnly = false;
     public static boolean mSDKCommunication = false;
    private static boolean mMoving = false;

    private String      m_strNull = ""; // 空文字

    private DetectStatus   m_bDetectStatus = DetectStatus.undetect;
    private ConnStatus      m_bConnStatus = ConnStatus.unconnect;
    private GPSAssistStatus m_bGPSAssistStatus = GPSAssistStatus.unassist;


    /**
     * Each of these callback arrays holds one element, so index must be 0.
     */
    public void SetstrInternalNameArrayElement(int index, String strInternalName) {
        m_strInternalNameArray[index] = strInternalName;
    }

    public void SetstrCaptureDateTimeArrayElement(int index, String strCaptureDateTime) {
        m_strCaptureDateTimeArray[index] = strCaptureDateTime;
    }

    public void SetformatArrayElement(int index,int format) {
        m_formatArray[index] = format;
    }

    public void SetformatThumbnailArrayElement(int index,int formatThumbnail) {
        m_formatThumbnailArray[index] = formatThumbnail;
    }

    public void SetdataSizeArrayElement(int index,long dataSize){
        m_dataSizeArray[index] = dataSize;
    }

    public void SetdataSizeThumbnailArrayElement(int index,int dataSizeThumbnail){
        m_dataSizeThumbnailArray[index] = dataSizeThumbnail;
    }

    public void SetpixelWidthArrayElement(int index,int pixelWidth){
        m_pixelWidthArray[index] = pixelWidth;
    }

    public void SetpixelHeightArrayElement(int index,int pixelHeight) {
        m_pixelHeightArray[index] = pixelHeight;
    }

    public void SetpixelWidthThumbnailArrayElement(int index,int pixelWidthThumbnail) {
        m_pixelWidthThumbnailArray[index] = pixelWidthThumbnail;
    }

    public void SetpixelHeightThumbnailArrayElement(int index,int pixelHeightThumbnail) {
        m_pixelHeightThumbnailArray[index] = pixelHeightThumbnail;
    }

    public void SetOrientationArrayElement(int index,int Orientation){
        m_orientation[index] = Orientation;
    }

    public void SetRealFileFormatArrayElement(int index,int realFileFormat){
        m_realFileFormat[index] = realFileFormat;
    }
    
    public DeviceProp[] getDevicePropAll() {
        return m_DevicePropAll;
    }

    public void SetNumberOfDevicePropCode(Long code) {
        m_numberOfDevicePropCode = code;
    }

    public void SetDevicePropCodes(int codes) {
        m_devicePropCodes = codes;
    }

    public long getReceiveRemoteImageDataSize() {
        return m_ReceiveDataSize;
    }

    public long getPostImageDataSize() {
        return m_GetPostImageSize;
    }

    /**
     * Must run before any Set... property call or GetDevicePropDescAll, because those index into
     * arrays sized here. A cnt of 0 gives empty arrays and an empty loop.
     */
    public void CreateDevicePropInfo(int cnt) {

        PhotoGateUtil.writeLog("ControlFFIR", "GetDevicePropDescAll_cnt : " + String.valueOf(cnt));

        m_DevicePropAll = new DeviceProp[cnt];
        // valueを初期化
        for(int i = 0 ; i < m_DevicePropAll.length ; i++ ) {
            m_DevicePropAll[i] = new DeviceProp();
        }

        m_DevicePropertyCode     = new int[cnt];
        m_DataType               = new int[cnt];
        m_GetSet                 = new int[cnt];
        m_FactoryDefaultValue    = new int[cnt];
        m_CurrentValue           = new long[cnt];
        m_FormFlag               = new int[cnt];
        m_MinimumValue           = new long[cnt];
        m_MaximumValue           = new long[cnt];
        m_StepSize               = new int[cnt];
        m_NumberOfValues         = new int[cnt];

        // Drops every value list from a previous call.
        m_ValuesMap = new HashMap<>();

    }

    public void SetDevicePropertyCode(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetDevicePropertyCode_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_DevicePropertyCode[index] = value;
    }

    public void SetDataType(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetDataType_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_DataType[index] = value;
    }

    public void SetGetSet(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetGetSet_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_GetSet[index] = value;
    }

    public void SetFactoryDefaultValue(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetFactoryDefaultValue_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_FactoryDefaultValue[index] = value;
    }

    public void SetCurrentValue(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetCurrentValue_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_CurrentValue[index] = value;
    }

    public void SetFormFlag(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetFormFlag_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_FormFlag[index] = value;
    }

    public void SetMinimumValue(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetMinimumValue_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_MinimumValue[index] = value;
    }

    public void SetMaximumValue(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetMaximumValue_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_MaximumValue[index] = value;
    }

    public void SetStepSize(int index, int value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetStepSize_index : " + String.valueOf(index) + ", value " + String.valueOf(value));

        m_StepSize[index] = value;
    }

    /**
     * Must precede SetDevicePropValues for the same index. Calling it again replaces that index's
     * list with a zeroed one, and a negative count throws.
     */
    public void SetNumberOfValues(int index, int value) {

        m_NumberOfValues[index] = value;

        PhotoGateUtil.writeLog("ControlFFIR", "SetNumberOfValues_value : " + String.valueOf(value) );
        long[] values = new long[value];
        m_ValuesMap.put(index, values);

    }

    /**
     * Values arrive as hexadecimal text. An empty string or non-hex text throws
     * NumberFormatException.
     */
    public void SetDevicePropValues(int index, int index_2, String value) {

        PhotoGateUtil.writeLog("ControlFFIR", "SetDevicePropValues_value : " + value );

        // Only the last 8 hex digits are kept, so every result fits in 0..0xFFFFFFFF. For example,
        // "1FFFFFFFF" is read as "FFFFFFFF", which is 4294967295.
        if (value.length() > 8)
        {
            // 下8桁を取得
            String convValue = value.substring(value.length() - 8);

            PhotoGateUtil.writeLog("ControlFFIR", "SetDevicePropValues_convValue : " + convValue );

            m_ValuesMap.get(index)[index_2] = Long.parseLong(convValue, 16);
        }
        else
        {
            m_ValuesMap.get(index)[index_2] = Long.parseLong(value, 16);
        }

    }


    /**
     * Copies the parallel arrays into m_DevicePropAll after the SDK call. Returns 0, or the SDK
     * error number when the call returns -1 or anything throws.
     */
    public long GetDevicePropDescAll(){
        long Ret;
        try{
            PhotoGateUtil.writeLog("ControlFFIR", "GetDevicePropDescAll  -- start");
            Ret = Java_SDK_GetDevicePropDescAll(m_hCamera);
            if(Ret == -1){
                throw new  Exception();
            }

            for(int i = 0 ; i < m_DevicePropAll.length ; i++ ){
                m_DevicePropAll[i].devicePropertyCode   = m_DevicePropertyCode[i];
                m_DevicePropAll[i].dataType             = m_DataType[i];
                m_DevicePropAll[i].getSet               = m_GetSet[i];
                m_DevicePropAll[i].factoryDefaultValue  = m_FactoryDefaultValue[i];
                m_DevicePropAll[i].currentValue         = m_CurrentValue[i];
                m_DevicePropAll[i].minimumValue         = m_MinimumValue[i];
                m_DevicePropAll[i].maximumValue         = m_MaximumValue[i];
                m_DevicePropAll[i].stepSize             = m_StepSize[i];
                m_DevicePropAll[i].numberOfValues       = m_NumberOfValues[i];

                // Properties with no listed values keep whatever values they already had.
                if (m_DevicePropAll[i].numberOfValues!= 0) {

                    m_DevicePropAll[i].values = m_ValuesMap.get(i);
                }
            }

            Ret = 0L;

        }catch (Exception e) {
            Ret = GetErrorNumber();
        }

        PhotoGateUtil.writeLog("ControlFFIR", "GetDevicePropDescAll  -- end");

        return Ret;
    }

    /**
     * Returns 1 without calling the SDK when another SDK call is marked as running.
     */
    public long GetDeviceProp(){
        long Ret;
        if (mSDKCommunication == true) {
            return 1;
        }

        mSDKCommunication = true;

        try{

            PhotoGateUtil.writeLog("ControlFFIR", "GetDeviceProp  -- start");
                Ret = Java_SDK_GetDevicePropValue(m_hCamera);
                if(Ret == -1){
                    throw new  Exception();
                }

                Ret = 0L;

        }catch (Exception e) {
            Ret = GetErrorNumber();
        }

        PhotoGateUtil.writeLog("ControlFFIR", "GetDeviceProp  -- end");

        // Reached even after a failure, because the exception is caught above. The busy mark is
        // therefore always released.
        mSDKCommunication = false;

        return Ret;
    }

    /**
     * Returns 0 without contacting the camera while mMoving is set, and 1 while another SDK call
     * is marked as running.
     */
    public long SetDevicePropValue(int devicePropCode , int index, long value){
       long Ret = 0L;
        if (mMoving == true) {
            return Ret;
        }
        if (mSDKCommunication == true) {

            PhotoGateUtil.writeLog("ControlFFIR", "SetDevicePropValue : Cancel");
            return 1;
        }
        mSDKCommunication = true;
        try{
            if(Java_SDK_SetDevicePropValue(m_hCamera,devicePropCode,index,value) == -1){
                throw new Exception();
            }
        }catch (Exception e){
            Ret = GetErrorNumber();
        }
        mSDKCommunication = false;
        return Ret;
    }
}
