package com.syreria.app.remoteshooter;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import com.syreria.app.photo_receiver.ControlFFIR;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BTManagerService extends Service implements BTCamera.BTCameraCallbacks, Handler.Callback {

    private static final String LOG_TAG;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;

    private int m_iBTSettingState = 0;      // 端末のBluetooth設定の状態

    private String m_CameraSSID;                    // 接続しているカメラのSSID
    private ScanMode mScanMode;                     // Scanモード

    private ControlFFIR m_FFIRSDK = null;

    class ConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is handled as a network change.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                PhotoGateUtil.writeLog(LOG_TAG,"bluetooth状態変化検知");
                Bundle extras = intent.getExtras();

                int iBTSettingState = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                switch (iBTSettingState) {

                    // The scanner is fetched again here because it is taken from the adapter only
                    // after Bluetooth is back on.
                    case BluetoothAdapter.STATE_ON: //Bluetooth ON
                        // 端末のBluetoothの設定をONにしたことを通知
                        sendBroadCastIntent("terminalBTSettingTurnOn");

                        // いったん切断
                        disconnectAll();

                        // スキャンを開始。
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        scanStart(mScanMode);
                        break;

                    case BluetoothAdapter.STATE_OFF://Bluetooth Off
                        // 端末のBluetoothの設定をOFFにしたことを通知
                        sendBroadCastIntent("terminalBTSettingTurnOff");
                        PhotoGateUtil.writeLog(LOG_TAG, "Bluetooth OFFを検知");
                        // いったん切断
                        disconnectAll();

                        break;

                    // TURNING_OFF and OFF both send the turn-off broadcast and disconnect, so
                    // listeners can get it twice for one switch-off.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // 端末のBluetoothの設定をOFFにしたことを通知
                        sendBroadCastIntent("terminalBTSettingTurnOff");
                        PhotoGateUtil.writeLog(LOG_TAG, "Bluetooth OFFを検知");
                        // いったん切断
                        disconnectAll();
                        break;
                 }
                // Stored for every state, including TURNING_ON, which has no case above.
                m_iBTSettingState = iBTSettingState;
            } else {
                PhotoGateUtil.writeLog(LOG_TAG,"ネットワーク状態変化検知");
                // Only an empty SSID skips the check. A null SSID, as set below after a drop,
                // still goes in.
                if (!"".equals(m_CameraSSID)) {
                    PhotoGateUtil.writeLog(LOG_TAG, "CameraSSID=" + m_CameraSSID);
                    if (RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {
                        PhotoGateUtil.writeLog(LOG_TAG, String.format("CameraSSID(%s) is connected.", m_CameraSSID));
                    } else {
                        PhotoGateUtil.writeLog(LOG_TAG, String.format("CameraSSID(%s) is not connected.", TextUtils.isEmpty(m_CameraSSID) ? "empty" : m_CameraSSID));
                    }
                    // The session is dropped only while connected. Both no active network and a
                    // network other than the camera's AP clear the SSID and return to STANDBY.
                    if (m_FFIRSDK.isStatus(ControlFFIR.Status.CONNECT_COMPLETE)) {
                        try {
                            ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetInfo = connectManager.getActiveNetworkInfo();
                            if (activeNetInfo == null) {
                                PhotoGateUtil.writeLog(LOG_TAG, "ActiveNetworkInfo is null.");
                                // ネットワークが切断されている。ただし、スリープ状態でも切断状態になるので注意。
                                // カメラのSSIDを削除 ★タイミングによっては再接続後に実行されることがあるので注意する
                                m_CameraSSID = null;
                                setStatus(ControlFFIR.Status.STANDBY);
                            } else {
                                PhotoGateUtil.writeLog(LOG_TAG, "ActiveNetworkInfo is valid.");
                                if (!RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {
                                    // ネットワークは接続されているがリモートシューターの接続先と違う
                                    // カメラのSSIDを削除 ★タイミングによっては再接続後に実行されることがあるので注意する
                                    m_CameraSSID = null;
                                    setStatus(ControlFFIR.Status.STANDBY);
                                }
                            }
                        } catch (Exception ex) {
                            PhotoGateUtil.writeLog(LOG_TAG, "ネットワーク状態変化検知 Exception message:" + ex.getMessage());
                            // If the network query threw but the phone is still on the camera's
                            // AP, the session is kept.
                            if (!"".equals(m_CameraSSID)) {
                                // ネットワークからSSIDアクセスに失敗した場合、カメラのSSIDと現在のSSIDを比較
                                if (RemoteShooterUtil.isCameraApConnected(m_CameraSSID)) {
                                    return;
                                }
                            }
                            m_CameraSSID = null;
                            setStatus(ControlFFIR.Status.STANDBY);
                        }
                    }
                } else {
                    PhotoGateUtil.writeLog(LOG_TAG,"CameraSSID is null");
                }
            }
        }
    }

    /**
     * Returns true whenever the main screen is Killed. Otherwise it needs Main or AutoTransferEnd
     * with no permission dialog showing.
     */
    private static boolean canAutoTransferMainActivityState() {
        MainActivityState mainActivityState = MainActivityRepository.INSTANCE.getMainActivityState();
        MainActivityState killed = MainActivityState.Killed;
        if (mainActivityState != killed) {
            if (!(mainActivityState == MainActivityState.Main
                    || mainActivityState == MainActivityState.AutoTransferEnd)
                    || PermissionRepository.INSTANCE.isShowSystemDialog() || PermissionUtil.isShowingDialog()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when auto transfer must not start. The checks run in order and the first
     * failing one ends the call.
     */
    public static AutoTransferCheckInfo checkAutoTransfer(BTCamera camera) {
        boolean canTransfer = false;
        boolean foreground = ((RemoteshooterApplication) RemoteshooterApplication.getRemoteshooterApplicationContext()).isForeground();
        boolean apReachable = true;
        if (camera == null) {
            return null;
        }
        if (!PhotoGateUtil.isAutoRecieve()) {
            return null;
        }
        if (!canAutoTransferMainActivityState()) {
            return null;
        }
        // A missing storage permission blocks transfer. In the foreground it still returns info,
        // with canTransfer false and the undetermined flag, so the screen can react; in the
        // background it returns null.
        if (PermissionUtil.isContainStoragePermissions(PermissionUtil.getNotGrantedStrorageAccessPermissionList(RemoteshooterApplication.getRemoteshooterApplicationContext()))) {
            if (foreground) {
                return new AutoTransferCheckInfo(false, PhotoGateUtil.isStoragePermissionUndetermined(), camera.cameraID);
            }
            return null;
        }
        if (ReservedPhotoReceiver.GetInstance().isRunning()) {
            return null;
        }
        // In the foreground apReachable stays true without checking. In the background the phone
        // must already be on this camera's access point.
        if (!foreground) {
            apReachable = RemoteShooterUtil.isCameraApConnected(camera.ssid);
        }
        if (apReachable) {
            WifiInfo connectionInfo = ((WifiManager) RemoteShooterUtil.m_Context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (RemoteShooterUtil.isCameraApConnected(camera.ssid)) {
                canTransfer = true;
            } else if (!connectionInfo.getSSID().contains("FUJIFILM-")) {
                canTransfer = true;
            }
            if (canTransfer) {
                return new AutoTransferCheckInfo(apReachable, false, camera.cameraID);
            }
        }
        return null;
    }


    public class LocationAndSpeed {
        /**
         * Milliseconds to wait for the GPS provider to turn on after toggling.
         */
        private static final int GPS_ENABLE_TIMEOUT = 5000;
        /**
         * Milliseconds setCurrentLocation keeps polling for a recent fix.
         */
        private static final int GET_GPS_INFO_TIMEOUT = 10000;
        static final long REQ_MIN_DISTANCE = 0L;
        /**
         * Update requests use at least 60 s between fixes and no minimum distance.
         */
        static final long REQ_MIN_TIME_INTERVAL = 60000L;
        static final long GPS_INFO_EXISTED_LIMITED_TIME = 7200000L; // 2時間

        // 緯度,経度,標高,速度(km/h)
        public int iLatitude;
        public int iLongitude;
        public int iAltitude;
        public int iSpeed;
        public long lTime;
        public boolean mStartedLocationListener = false;
        LocationListener NetWorkLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                double lati = location.getLatitude();    // 緯度
                double longi = location.getLongitude();    //経度
                double hasei = location.getAltitude();    // 標高
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
            }
        };

        LocationListener GPSLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                double lati = location.getLatitude();    // 緯度
                double longi = location.getLongitude();    //経度
                double hasei = location.getAltitude();    // 標高
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
            }
        };
        /**
         * True only while this class has turned GPS on itself. It is cleared when it toggles GPS
         * back off.
         */
        boolean m_GPSEnabledChange = false;

        private synchronized void setGPSProviderToggle() {
            try {
                Intent extIntent = new Intent();
                extIntent.setClassName("com.android.settings",
                        "com.android.settings.widget.SettingsAppWidgetProvider");
                extIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
                extIntent.setData(Uri.parse("custom:3"));
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        BTManagerService.this, 0, extIntent, 0);
                pendingIntent.send();
            } catch (Exception ex) {
            }
        }

        // 位置情報の有効/無効を設定する
        private synchronized int changeGPSSetting(LocationManager manager, boolean HasEnable) throws InterruptedException {
            int result = 0;
            try {
                boolean needToggle = false;
                if (HasEnable) {
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        needToggle = true;
                    }
                } else { // to Disable
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    } else {
                        needToggle = true;
                        m_GPSEnabledChange = false;
                    }
                }
                if (needToggle) {
                    setGPSProviderToggle();
                }
                if (HasEnable && needToggle) {
                    // 設定が反映する迄待つ
                    int interval = 100;
                    int timeout = GPS_ENABLE_TIMEOUT;
                    result = 0;
                    int count = 0;
                    while (true) {
                        if (manager
                                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            m_GPSEnabledChange = true;
                            break;
                        }
                        // The method is synchronized, so wait() holds the monitor it needs and
                        // releases it while waiting. The loop runs at most 5000 / 100 = 50 times.
                        wait(interval);
                        result += interval;
                        count += interval;
                        if (count >= timeout) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                result = -1;
            }
            return result;
        }

        // 位置情報取得開始
        public void startLocationListener() {
            PhotoGateUtil.writeLog(LOG_TAG, "startLocationListener");
            mStartedLocationListener = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LocationManager locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
                    if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                        // Network updates are requested whenever that provider exists, whatever
                        // happens with GPS.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, REQ_MIN_TIME_INTERVAL, REQ_MIN_DISTANCE, NetWorkLocationListener, Looper.getMainLooper());
                    }
                    try {
                        if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                            // 設定が有効になる迄待つ
                            int result = changeGPSSetting(locationManager, true);
                            // GPS updates are requested only if enabling GPS neither failed nor
                            // timed out.
                            if ((result != -1) && (result < GPS_ENABLE_TIMEOUT)) {
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, REQ_MIN_TIME_INTERVAL, REQ_MIN_DISTANCE, GPSLocationListener, Looper.getMainLooper());
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
            thread.start();
        }

        // 位置情報取得停止
        public void stopLocationListener() {
            PhotoGateUtil.writeLog(LOG_TAG, "stopLocationListener");
            mStartedLocationListener = false;
            try {
                LocationManager locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
                if (locationManager == null) {
                    throw new Exception("LocationManager is null.");
                }
                // The GPS listener is removed without a provider check; the network one only if
                // that provider exists.
                if (GPSLocationListener != null) {
                    locationManager.removeUpdates(GPSLocationListener);
                }
                if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                    if (NetWorkLocationListener != null) {
                        locationManager.removeUpdates(NetWorkLocationListener);
                    }
                }
            } catch (Exception e) {
                PhotoGateUtil.writeLog(LOG_TAG, "StopLocationListener error", e, true);
            }
        }

        /**
         * Converts a fix into the integer fields sent to the camera.
         */
        private void setGPSInfo(Location location) {
            double lati = location.getLatitude();    // 緯度
            double longi = location.getLongitude();    //経度
            // Degrees are scaled by 10^7 and rounded, e.g. 35.6812345 becomes 356812345. ±180
            // degrees gives ±1.8e9, which fits in an int.
            int lati_data = (int) Math.round(lati * 10000000);
            int longi_data = (int) Math.round(longi * 10000000);
            // Altitude in metres, truncated toward zero.
            int hasei_data = (int) location.getAltitude();
            // m/s to km/h, truncated, e.g. 10 m/s becomes 36.
            int speed_data = (int) (location.getSpeed() * 60 * 60 / 1000);
            lTime = location.getTime();
            // The time is logged in UTC, like the date bytes in getByteArrayLocationAndSpeed.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss.SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date(lTime);
            Log.d(LOG_TAG, "Latitude:" + location.getLatitude()
                    + " Longitude:" + location.getLongitude()
                    + " Altitude:" + location.getAltitude()
                    + " Speed:" + location.getSpeed()
                    + " Time:" + sdf.format(date)
            );
            PhotoGateUtil.writeLog(LOG_TAG, "Latitude:" + lati_data
                    + " Longitude:" + longi_data
                    + " Altitude:" + hasei_data
                    + " Speed:" + speed_data
                    + " Time:" + sdf.format(date)
            );
            iLatitude = lati_data;
            iLongitude = longi_data;
            iAltitude = hasei_data;
            iSpeed = speed_data;
        }

        /**
         * Polls every 200 ms for up to 10 s, trying GPS first, then network. A fix is taken only
         * if it is younger than 2 hours. Returns false on timeout or on any exception, which is
         * logged.
         */
        public boolean setCurrentLocation() {
            boolean result = false;
            try {
                int retry_Interval_ms = 200;
                int count_ms = 0;
                LocationManager locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
                if (locationManager == null) {
                    throw new Exception("LocationManager is not exist.");
                }
                do {
                    long time = System.currentTimeMillis();
                    // Location情報が取得出来る迄、最大10秒待つ
                    if (!PermissionUtil.isPermissionGranted(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (PermissionUtil.isPermissionGranted(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        }
                    }
                    // GPSから位置情報取得
                    Location location;
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        if ((time - location.getTime()) < GPS_INFO_EXISTED_LIMITED_TIME) {
                            // 指定時間以内の位置情報を設定
                            setGPSInfo(location);
                            return true;
                        }
                    }

                    // ネットワークから位置情報取得
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        if ((time - location.getTime()) < GPS_INFO_EXISTED_LIMITED_TIME) {
                            // 指定時間以内の位置情報を設定
                            setGPSInfo(location);
                            return true;
                        }
                    }

                    //位置情報取得まで待機
                    Thread.sleep(retry_Interval_ms);
                    count_ms += retry_Interval_ms;
                } while (count_ms < GET_GPS_INFO_TIMEOUT);
            } catch (Exception e) {
                PhotoGateUtil.writeLog(LOG_TAG, "setCurrentLocation", e, true);
            }
            return result;
        }

        /**
         * Writes the int least significant byte first, whatever order the buffer has. For example
         * 0x12345678 becomes 78 56 34 12, and a negative value keeps its two's complement bytes,
         * so -1 becomes FF FF FF FF.
         */
        private void setBuffer(int latiData, ByteBuffer buf) {
            buf.put((byte) (latiData & 0xff));
            buf.put((byte) ((latiData & 0xff00) >>> 8));
            buf.put((byte) ((latiData & 0xff0000) >>> 16));
            buf.put((byte) ((latiData & 0xff000000) >>> 24));
        }

        /**
         * Returns 23 bytes: latitude, longitude, altitude and speed as 4-byte little-endian ints,
         * then year low byte, year high byte, month, day, hour, minute and second of lTime in UTC.
         */
        public byte[] getByteArrayLocationAndSpeed() {
            ByteBuffer buf = ByteBuffer.allocate(4 + 4 + 4 + 4 + 7);
            setBuffer(iLatitude, buf);
            setBuffer(iLongitude, buf);
            setBuffer(iAltitude, buf);
            setBuffer(iSpeed, buf);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(lTime);

            final int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so 1 is added to send 1 to 12.
            final int month = calendar.get(Calendar.MONTH) + 1;
            final int date = calendar.get(Calendar.DATE);
            final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            final int minute = calendar.get(Calendar.MINUTE);
            final int second = calendar.get(Calendar.SECOND);
            buf.put((byte) (year & 0xff));  //TODO The assumption is UTC time for now
            buf.put((byte) ((year & 0xff00) >>> 8));
            buf.put((byte) month);
            buf.put((byte) date);
            buf.put((byte) hourOfDay);
            buf.put((byte) minute);
            buf.put((byte) second);

            buf.order(ByteOrder.LITTLE_ENDIAN);
            byte[] outByte = buf.array();
            return outByte;
        }
    }

    /**
     * Passed to scanStart when Bluetooth comes back on.
     */
    enum ScanMode {
        Pairing,
        Reconnect
    }

    /**
     * バインダークラス
     */
    public class LocalBinder extends Binder {
        /**
         * Gives in-process clients the running service instance.
         */
        BTManagerService getService () {
            return BTManagerService.this;
        }
    }
    private void outputDebugLog(String tag, String msg) {
               }


    public class BTCameraInfo implements Cloneable {
        public String serialNo;             // デバイスID
        public String localName;            // ローカルネーム
        public String productName;          // 製品名
        int wakeupMode;                     // Wakeup 機能
        public String firmwareVersion;      // ファーム
        public int bleProtocolVersion;
        public String ssid;                 // SSID
        public String lenseProductName;     // レンズ情報（製品名）
        public String lenseFirmwareVersion; // レンズ情報（ファーム）
        public long identificationNumber;   // 識別番号

        public String macAddress;
        byte[] byPairingKey;
        public String passPhrase;
        public boolean isNeedRePairing;
        public String serialNumber;
        public String address;

        @Override
        public BTCameraInfo clone() {
            BTCameraInfo clone = new BTCameraInfo();
            try {
                clone = (BTCameraInfo)super.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return clone;
        }

        public boolean isBLESupportCamera() {
            // A negative protocol version marks a camera without BLE support.
            return (bleProtocolVersion >= 0);
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("---> BTCameraInfo\n");

            try {
                if (byPairingKey != null && byPairingKey.length != 0) {
                    sb.append("PairingKey           : " + new String(byPairingKey, StandardCharsets.UTF_8) + "\n");
                } else {
                    sb.append("PairingKey           : " + "is not set.\n");
                }
            } catch (Exception e){
                PhotoGateUtil.writeLog("BTCameraInfo", "PairingKey is not convert UTF-8", e, true);
            }

            sb.append("serialNo             :  " + serialNo + "\n");
            sb.append("localName            :  " + localName + "\n");
            sb.append("productName          :  " + productName + "\n");
            sb.append("wakeupMode           :  " + String.valueOf(wakeupMode) + "\n");
            sb.append("firmwareVersion      :  " + firmwareVersion + "\n");
            sb.append("bleProtocolVersion   :  " + String.valueOf(bleProtocolVersion) + "\n");
            sb.append("ssid                 :  " + ssid + "\n");
            sb.append("lenseProductName     :  " + ((lenseProductName != null)?lenseProductName:"Not Set") + "\n");
            sb.append("lenseFirmwareVersion :  " + ((lenseFirmwareVersion  != null)?lenseFirmwareVersion:"Not Set") + "\n");
            // Prints *** when an identification number is set and blank when it is 0, so the value
            // itself is never printed.
            sb.append("identificationNumber :  " + (identificationNumber == 0 ? "" : "***") + "\n");

            sb.append("address              :  " + address + "\n");
            // Like identificationNumber, the pass phrase shows only as *** when present.
            sb.append("passPhrase           :  " + ((passPhrase != null) && !passPhrase.isEmpty() ? "***" : "") + "\n");
            sb.append("isNeedRePairing      :  " + isNeedRePairing + "\n");
            sb.append("<--- BTCameraInfo");
            return sb.toString();
        }
    }

    enum ShootingMode {
        Ready,
        S1_S2,
        S2,
        S1_S0,
        S0
    }
}
