package com.syreria.app.photo_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.RemoteShooterUtil;
import com.syreria.app.remoteshooter.WiFiHandOverRepository;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ControlFFIR {

	static String SSID_REGEX_SCAN;			// カメラ
	static String SSID_REGEX_SCAN_EMU;		// エミュレーター
	static String s_strCameraSSIDFilter;
	static String s_strDetectedCameraSSID;
	static int enableConnectNetworkId = -1;
	static int startScanCount = 0;
	static boolean isEmulator = false;
	static boolean isDetected = false;
	static boolean isRestartScan = false;
	static boolean isDetectCancel = false;
	static String strTargetSSID = "";
	static long detectTimeout = 0L;

	private static final int kConnectTimeout = 40000;							// Wi-Fi接続タイムアウト
	private static final int kScanInterval = 10000;								// スキャン間隔
	private static final int kScanIntervalAfterFoundCamera = 5000;				// カメラ発見時のワンスキャン後の間隔

	private long m_detectStartTime = Long.valueOf(0);		// 接続処理監視タイマー
	private int m_BeforeNetworkId = -1;

	private boolean m_bIsStopChangeNetwork = false;

	/**
	 * Every scan-results broadcast re-runs the camera search.
	 */
	private final BroadcastReceiver nBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				searchCamera();
			}
		}
	};
	/**
	 * Returns whether a camera or emulator SSID is visible. It also decides the next step: a
	 * delayed rescan, an immediate searchCamera, a plain rescan, or ending the search.
	 */
	private synchronized boolean CameraFilter(){
		boolean bIsDecected = false;
		PhotoGateUtil.writeLogBuildTypeDebug(String.format("---> CameraFilter : isDetectCancel = %s", String.valueOf(isDetectCancel)));
		try {
			WifiManager wifiManager = getWifiManager();

			if (isDetectCancel){
				PhotoGateUtil.writeLog("ControlFFIR", "StartScan実行中にキャンセルボタンが押下された。");
			}

			// The search goes on only while it is not cancelled and less than detectTimeout ms
			// have passed since m_detectStartTime. Otherwise the receiver is dropped and the
			// completion event is sent with no further scan.
			if( !isDetectCancel && detectTimeout > (System.currentTimeMillis() - m_detectStartTime) ){
				List<ScanResult> scanResults = wifiManager.getScanResults();

				if (scanResults.size() > 0) {
					for (ScanResult scanResult : scanResults) {
						Pattern pScanFF = Pattern.compile(SSID_REGEX_SCAN);
						if (pScanFF.matcher(scanResult.SSID).find()) {
							String log = String.format("CameraFilter Handover Detect Check.(Especially SSID_REGEX_SCAN = %s, CameraSSIDFilter = %s)", SSID_REGEX_SCAN, s_strCameraSSIDFilter);
							PhotoGateUtil.writeLogBuildTypeDebug(log);

							bIsDecected = true;
							String log2 = String.format("CameraFilter Handover Detect Check.(bIsDecected = %s)", String.valueOf(bIsDecected));
							PhotoGateUtil.writeLogBuildTypeDebug(log2);
							break;
						}
						Pattern pScanEmu = Pattern.compile(SSID_REGEX_SCAN_EMU);
						if (pScanEmu.matcher(scanResult.SSID).find()) {
							bIsDecected = true;
							break;
						}
					}
				} else {
					// スキャンが終わった時点で、既にWiFiが優位性確保している場合
					WifiInfo connectInfo =wifiManager.getConnectionInfo();
					// With an empty scan list, the currently connected network is checked instead.
					// getSSID returns the name quoted, so the quotes are stripped before matching.
					if (connectInfo != null) {
						String wifiSSID = connectInfo.getSSID().replaceAll("\"", "");

						Pattern pScanFF = Pattern.compile(SSID_REGEX_SCAN);
						bIsDecected = pScanFF.matcher(wifiSSID).find();
						Pattern pScanEmu = Pattern.compile(SSID_REGEX_SCAN_EMU);
						if (pScanEmu.matcher(wifiSSID).find()) {
							bIsDecected = true;
						}
					}
				}

				// A camera seen on the very first scan is not taken at once. One more scan is
				// scheduled after 5000 ms so that searchCamera reads a fuller result list.
				if(bIsDecected && startScanCount == 1) {
					// 1回目のスキャンでカメラを発見した場合は、ワンスキャン後にsearchCamera処理へ
					unregisterBroadcastReceiver(mBroadcastReceiver);
					stopWiFiTimer();
					startWiFiTimer(kScanIntervalAfterFoundCamera, false);
				}else if (bIsDecected) {
					unregisterBroadcastReceiver(mBroadcastReceiver);
					searchCamera();
				} else {
					stopWiFiTimer();
					startWiFiTimer( kScanInterval, true );
				}
			} else {
				unregisterBroadcastReceiver(mBroadcastReceiver);
				SendEventSearchComplete();
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("ControlFFIR", "CameraFilter()", e, true);
			SendEventSearchComplete();	
			try {
				unregisterBroadcastReceiver(mBroadcastReceiver);
			}  catch (Exception e2 ) {
			}
			bIsDecected = false;
		}

		String log = String.format("<--- CameraFilter : bIsDecected = %s", String.valueOf(bIsDecected));
		PhotoGateUtil.writeLogBuildTypeDebug(log);
		return bIsDecected;
	}
	/**
	 * カメラの存在チェック
	 */
	private synchronized void searchCamera() {

		PhotoGateUtil.writeLogBuildTypeDebug("---> searchCamera()");
		// Any filter other than this literal prefix names one exact camera, which is matched
		// case-insensitively. With the bare prefix, the strongest SSID matching the scan patterns
		// is chosen instead.
		boolean isSearchSchedule = !s_strCameraSSIDFilter.equals("FUJIFILM-");
		try {
			WifiManager wifiManager = getWifiManager();
			isDetected = false;

			String targetPassPhrase = WiFiHandOverRepository.INSTANCE.getTargetPassPhrase();
			WifiConfiguration detectedWifiConf = null;
			List<ScanResult> scanResults = wifiManager.getScanResults();
			boolean isFindSetting = false;

			if( scanResults.size() > 0 ) {
				// 優位性チェックを行う為、レベル未満数値を格納
				int lastRssi = -1000;

				detectedWifiConf = new WifiConfiguration();

				PhotoGateUtil.writeLogBuildTypeDebug("Find ScanResult Info ---->");

				boolean isSoftAP = false;

				// lastRssi starts at -1000, below any real level, so the first matching entry is
				// always taken. After that an entry replaces it only when stronger, e.g. -70 then
				// -55 picks -55, while -70 then -80 keeps -70.
				for (ScanResult scanResult : scanResults) {
					PhotoGateUtil.writeLogBuildTypeDebug("SSID : " + scanResult.SSID + ", capabilities : " + scanResult.capabilities);
					if(scanResult.SSID==null || "".equals(scanResult.SSID))continue;

					if(isSearchSchedule) {										//指定されたSSIDのみを接続
						if(s_strCameraSSIDFilter.equalsIgnoreCase(scanResult.SSID)) {
							PhotoGateUtil.writeLog("ControlFFIR", "Detect:" + scanResult.SSID);

							isDetected = true;

							// WifiConfiguration expects ASCII SSIDs wrapped in double quotes. The
							// comparison with configured networks below relies on both sides being
							// quoted.
							detectedWifiConf.SSID = "\"" + scanResult.SSID + "\"";

							if(!targetPassPhrase.isEmpty() ){
								detectedWifiConf.preSharedKey = "\"" + targetPassPhrase + "\"";
								detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
								PhotoGateUtil.writeLog("ControlFFIR", "searchCamera: setPassPhrase");
							}else{
								detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
							}

							strTargetSSID = scanResult.SSID;
							isEmulator = false;

							break;
						}
					} else {													//すべてのSSIDから候補を選択
						Pattern pScanEmu = Pattern.compile(SSID_REGEX_SCAN_EMU);
						// When the filter itself matches the emulator pattern, the first SSID
						// matching the camera pattern is taken at once with no signal comparison.
						// It is treated as an open network and marked as emulator.
						if(pScanEmu.matcher(s_strCameraSSIDFilter).find() && Pattern.compile(SSID_REGEX_SCAN).matcher(scanResult.SSID).find()){
							isDetected = true;

							detectedWifiConf.SSID = "\"" + scanResult.SSID + "\"";
							detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
							strTargetSSID = scanResult.SSID;
							isEmulator = true;

							break;
						}
						if (lastRssi < scanResult.level) {
							Pattern pScanFF = Pattern.compile(SSID_REGEX_SCAN);
							if (pScanFF.matcher(scanResult.SSID).find()) {
								PhotoGateUtil.writeLog("ControlFFIR", "Detect:" + scanResult.SSID);

								isDetected = true;

								detectedWifiConf.SSID = "\"" + scanResult.SSID + "\"";
								if ( !targetPassPhrase.isEmpty()) {
									detectedWifiConf.preSharedKey = "\"" + targetPassPhrase + "\"";
									detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
									PhotoGateUtil.writeLog("ControlFFIR", "searchCamera: setPassPhrase");
								} else {
									detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
								}

								strTargetSSID = scanResult.SSID;
								isEmulator = false;
								isSoftAP = true;
								lastRssi = scanResult.level;
							}
							// Once a camera-pattern entry has been taken, isSoftAP stops any
							// emulator-pattern entry from replacing it, even a stronger one.
							if (pScanEmu.matcher(scanResult.SSID).find() && !isSoftAP) {
								isDetected = true;

								detectedWifiConf.SSID = "\"" + scanResult.SSID + "\"";
								detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
								strTargetSSID = scanResult.SSID;
								isEmulator = true;

								lastRssi = scanResult.level;
							}
						}
					}
				}

				PhotoGateUtil.writeLogBuildTypeDebug("Find ScanResult Info <----");

				if(isDetected){
					// すでに登録済みの場合はその設定情報を再利用する
					for(WifiConfiguration config: wifiManager.getConfiguredNetworks()) {
						if (null != config.SSID && null != detectedWifiConf.SSID) {
							if (config.SSID.equalsIgnoreCase(detectedWifiConf.SSID)) {
								// An existing entry is reused only for open networks. With a
								// passphrase, the old entry is removed so that the one added later
								// carries the current key.
								if(targetPassPhrase.isEmpty()) {
									enableConnectNetworkId = config.networkId;
									isFindSetting = true;
									PhotoGateUtil.writeLogBuildTypeDebug("target network ID:" + String.valueOf(enableConnectNetworkId));
								}else{
									wifiManager.removeNetwork(config.networkId);
									detectedWifiConf.preSharedKey = "\"" + targetPassPhrase + "\"";
									detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
								}
								break;
							}
						}
					}
				}
			} else {
				// スキャンが終わった時点で、既にWiFiが優位性確保している場合
				WifiInfo connectInfo =wifiManager.getConnectionInfo();
				if (connectInfo != null) {
					String wifiSSID = connectInfo.getSSID().replaceAll("\"", "");
					//TODO: Wi-FiレベルがAPIより取得できなかった場合。
					//とりあえず強さチェックは行わないようにしておく
					connectInfo.getRssi();

					Pattern pScanFF = Pattern.compile(SSID_REGEX_SCAN);
					if (pScanFF.matcher(wifiSSID).find() ) {
						detectedWifiConf = new WifiConfiguration();
						isDetected = true;
						detectedWifiConf.SSID = "\"" + wifiSSID + "\"";
						if (!targetPassPhrase.isEmpty()) {
							detectedWifiConf.preSharedKey = "\"" + targetPassPhrase + "\"";
							detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						} else {
							detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						}

						strTargetSSID = wifiSSID;
						isEmulator = false;
						isDetected = true;
					}
					Pattern pScanLamposn2 = Pattern.compile(SSID_REGEX_SCAN_EMU);
					if (pScanLamposn2.matcher(wifiSSID).find() ) {
						detectedWifiConf = new WifiConfiguration();
						isDetected = true;
						detectedWifiConf.SSID = "\"" + wifiSSID + "\"";
						detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						strTargetSSID = wifiSSID;
						isEmulator = true;
						isDetected = true;
					}
				}
				if(isDetected){
					for( WifiConfiguration config: wifiManager.getConfiguredNetworks()){
						if(	config.SSID!=null && detectedWifiConf.SSID!=null && 
								config.SSID.equalsIgnoreCase(detectedWifiConf.SSID) ){
							if(targetPassPhrase.isEmpty()) {
									enableConnectNetworkId = config.networkId;
									isFindSetting = true;
							}else{
								wifiManager.removeNetwork(config.networkId);
								detectedWifiConf.SSID = config.SSID;
								detectedWifiConf.preSharedKey = "\"" + targetPassPhrase + "\"";
								detectedWifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
							}
							
							break;
						}
					}
				}
			}	

			// With nothing found and isRestartScan set, a new scan is started and the method
			// returns early. This is the only path that skips the completion event.
			if(!isDetected && isRestartScan){
				String log = String.format("---- searchCamera(isDetected = %s, isRestartScan = %s)",
						String.valueOf(isDetected),
						String.valueOf(isRestartScan));
				PhotoGateUtil.writeLogBuildTypeDebug(log);
				
				unregisterBroadcastReceiver(nBroadcastReceiver);
				startScan(wifiManager, false);

				PhotoGateUtil.writeLogBuildTypeDebug("<--- searchCamera( Scan Restart )");
				return;
			}

			// Throwing here lands in the catch, which clears strTargetSSID. The completion event
			// is still sent afterwards.
			if (!isDetected) {
				throw new Exception();
			}

			if( !isFindSetting ){
				if (detectedWifiConf.SSID == null || "".equals(detectedWifiConf.SSID)) {
					throw new Exception();
				}
				// addNetwork returns a negative id on failure. In that case enableConnectNetworkId
				// keeps that negative value.
				enableConnectNetworkId = wifiManager.addNetwork(detectedWifiConf);
				if ( enableConnectNetworkId<0) {
					throw new Exception();
				}
				wifiManager.saveConfiguration();
				wifiManager.updateNetwork(detectedWifiConf);
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("ControlFFIR", "searchCamera()", e, true);
			strTargetSSID = "";
		}
		// The completion event is sent on success and on failure alike.
		try {
			SendEventSearchComplete();
			if (isRestartScan) {
				unregisterBroadcastReceiver(nBroadcastReceiver);
			}
		} catch (Exception e) {			
		}

		String log = String.format("<--- searchCamera(isDetected = %s)", isDetected);
		PhotoGateUtil.writeLogBuildTypeDebug(log);
	}
	public boolean chgEnableNetwork() {
		PhotoGateUtil.writeLogBuildTypeDebug("---> chgEnableNetwork");

		boolean bWiFiChged;

		// When the Wi-Fi settings may not be changed, the method reports success without touching
		// any network.
		if(!RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
			bWiFiChged = true;
			return bWiFiChged;
		}

		WifiManager wifiManager = getWifiManager();

		// The previous network id is kept so that undoWifi can return to it on timeout, cancel or
		// error.
		try {
			// 繋がっている場合、切断するAPの識別子を記憶（切断処理取り消し用）
			m_BeforeNetworkId = wifiManager.getConnectionInfo().getNetworkId();

			boolean bNetEnabOK = false;
			
			PhotoGateUtil.writeLogBuildTypeDebug(String.format(Locale.JAPAN, "chgEnableNetwork() -- enableConnectNetworkId = %d", enableConnectNetworkId));
			PhotoGateUtil.writeLogBuildTypeDebug(String.format(Locale.JAPAN, "chgEnableNetwork() -- m_BeforeNetworkId = %d", m_BeforeNetworkId));
			// Already on the target network: nothing is switched, and m_BeforeNetworkId is set to
			// -1 so no previous network is recorded.
			if (m_BeforeNetworkId != enableConnectNetworkId) {
				// Android O以降はdisconnect関数のみとする。
				if (PhotoGateUtil.isOverO()) {
					wifiManager.disconnect();
				}else {
					// システムの優先度に関わらず、任意のAPへ接続する
					// （私達のWifiAP設定、且つEnableの設定が最優先となる様に）
					for (WifiConfiguration netConf : wifiManager.getConfiguredNetworks()) {
						if (netConf.networkId != enableConnectNetworkId) {
							wifiManager.disableNetwork(netConf.networkId);
						}
					}
				}
				bNetEnabOK = wifiManager.enableNetwork( enableConnectNetworkId, true );
				if(!wifiManager.disableNetwork(m_BeforeNetworkId)) {
					// 無効化に失敗した場合は自動接続なしで有効化しておく
					wifiManager.enableNetwork( m_BeforeNetworkId, false );
				}


				// 接続完了TimeOutカウンタ
				int wait = 0;
				// Each pass sleeps 200 ms in total. A failed enableNetwork is retried on every
				// pass until it succeeds. State 3 is WIFI_STATE_ENABLED.
				while (wait < kConnectTimeout ) {
					// wait 0.1s
					Thread.sleep(100);
					wait += 100;

					String log = "enableConnectNetworkId : " + String.valueOf(enableConnectNetworkId)
							+ ", enableNetwork result:" + ( bNetEnabOK ? "Success" : "Failed");
					PhotoGateUtil.writeLogBuildTypeDebug(log);

					log = "wifiManager.getWifiState : " + String.valueOf(wifiManager.getWifiState());
					PhotoGateUtil.writeLogBuildTypeDebug(log);

					if (bNetEnabOK) {
						if (wifiManager.getWifiState() == 3 ) {
							break;
						}
					} else {
						bNetEnabOK = wifiManager.enableNetwork(enableConnectNetworkId, true);
						if(!wifiManager.disableNetwork(m_BeforeNetworkId)) {
							// 無効化に失敗した場合は自動接続なしで有効化しておく
							wifiManager.enableNetwork( m_BeforeNetworkId, false );
						}
					}

					// wait 0.1s
					Thread.sleep(100);
					wait += 100;

					// A stop request is honoured between sleeps. It restores the previous network,
					// clears the flag and reports failure.
					if(m_bIsStopChangeNetwork){
						undoWifi(wifiManager, kConnectTimeout);
						m_bIsStopChangeNetwork = false;
						return false;
					}

				}

				// TIME OUT判定
				if (wait >= kConnectTimeout) {
					undoWifi(wifiManager, kConnectTimeout);
					PhotoGateUtil.writeLogBuildTypeDebug("<--- chgEnableNetwork (TimeOut)");
					return false;
				}
				// wait carries over from the first loop, so both phases share one 40000 ms budget.
				// If the first phase used 2000 ms, this loop gets at most 38 one-second polls.
				while (wait < kConnectTimeout) {
					PhotoGateUtil.writeLog("ControlFFIR", "切り替え終了検知待ち"); 
					NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState());
					// 検出終了？
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					int ipAdd = wifiInfo.getIpAddress();

					String myLog = String.format(Locale.JAPANESE, "SSID：%s, Network detailed state : %s" ,wifiInfo.getSSID(),detailedState.toString());
					PhotoGateUtil.writeLog("ControlFFIR",myLog);
					String mbCalcLog = "---- Wifiの切り替え処理実行中 SSID：" + wifiInfo.getSSID() + ", Network detailed state : " + detailedState.toString();
					PhotoGateUtil.writeLogBuildTypeDebug(mbCalcLog);

					// Switching counts as done only when the detected camera SSID is connected. It
					// must also be fully CONNECTED, or still obtaining an address but already
					// holding a non-zero IP.
					if (isWifiConnected(s_strDetectedCameraSSID) && (
							detailedState == NetworkInfo.DetailedState.CONNECTED ||
									(detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR && ipAdd != 0 ) ) ) {
						// getIpAddress packs the first octet in the lowest byte. For example,
						// 0x0101A8C0 formats as 192.168.01.01.
						PhotoGateUtil.writeLog("ControlFFIR", "Wifiの切り替え処理終了");
						// IP取得済み判別
						String sIpAdd = String.format(Locale.JAPANESE, "IP Adrress : %02d.%02d.%02d.%02d",
								ipAdd & 0xFF,
								(ipAdd >> 8) & 0xFF,
								(ipAdd >> 16) & 0xFF,
								(ipAdd >> 24) & 0xFF);

						PhotoGateUtil.writeLog("ControlFFIR", String.format(Locale.JAPANESE, "(SSID : %s, ipAdd : %s)", wifiInfo.getSSID(), sIpAdd));
						
						String myCalcLog = "---- Wifiの切り替え処理終了 (SSID : " + wifiInfo.getSSID() + ", ipAdd :"+ sIpAdd +")";
						PhotoGateUtil.writeLogBuildTypeDebug(myCalcLog);
						break;
					}

					// wait 1s
					Thread.sleep(1000);
					wait += 1000;

					if(m_bIsStopChangeNetwork){
						undoWifi(wifiManager, kConnectTimeout);
						m_bIsStopChangeNetwork = false;
						return false;
					}
				}

				// TIME OUT判定
				if (wait >= kConnectTimeout) {
					// 現在接続中と希望APへの通信は途切れたので復帰させる
					undoWifi(wifiManager, kConnectTimeout);
					PhotoGateUtil.writeLogBuildTypeDebug("<--- chgEnableNetwork (TimeOut)");
					return false;
				}
			} else {
				m_BeforeNetworkId = -1;
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("ControlFFIR", "Wifiの切り替え処理実行中に例外発生", e, true);
			PhotoGateUtil.writeLogBuildTypeDebug("<--- chgEnableNetwork (Wifiの切り替え処理実行中に例外発生");
			undoWifi(wifiManager, kConnectTimeout);
			bWiFiChged = false;

			return bWiFiChged;
		}
		bWiFiChged = true;

		String log = "<--- chgEnableNetwork result : " + String.valueOf(bWiFiChged);
		PhotoGateUtil.writeLogBuildTypeDebug(log);

		return bWiFiChged;
	}

}
