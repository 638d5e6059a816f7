package com.syreria.app.photo_receiver;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Message;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.Log;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.RemoteShooterUtil;
import com.syreria.app.remoteshooter.RemoteshooterApplication;
import com.syreria.app.remoteshooter.WiFiHandOverRepository;

import java.util.List;

public class ControlFFIR {

	private static Activity s_activity = null;	//!< コンテキクス
	private static Service s_service = null;	//!< サービスコンテキクス
	private static Handler s_handler = null;	//!< イベント通知用ハンドラ

	private static Handler s_SrvHandler = null;	//!< サービスイベント通知用ハンドラ
	public static boolean isResaveMessage = false;
	public static Message mResaveMessage = null;
	private static volatile boolean s_isServiceOnly = false; // サービスの場合 true

	static String	s_strCameraSSIDFilter;	//!< カメラSSID絞込文字列
	static String	s_strDetectedCameraSSID;	//!< 検出できたカメラSSID文字列(物理カメラ)

	static String	SSID_REGEX_SCAN;
    static String	SSID_REGEX_CONFIG;
	static String	SSID_REGEX_SCAN_EMU;
	static String	SSID_REGEX_CONFIG_EMU;
	static int		enableConnectNetworkId = -1;
	static int		startScanCount = 0;
	static boolean	isEmulator = false;
	static boolean	isDetected = false;
	static boolean	isRestartScan = false;
	static boolean	isDetectCancel = false;
	static String   strTargetSSID = "";
	static long detectTimeout = 0;
	static long detectInterval = 0;
	static boolean isRegisteredBroadCastReceiver = false;

	/**
	 * Returns 0 at once. Start (what 8), result (what 9, arg1 1 with the SSID or 0) and failure
	 * (what -1) arrive as handler messages. An empty filter becomes "FUJIFILM-".
	 */
	public long Detect(String strCameraSSIDFilter, long timeout) {
		PhotoGateUtil.writeLog("ControlFFIR", "---> ControlFFIR.Detect(strCameraSSIDFilter:" + strCameraSSIDFilter + ")");

		if (TextUtils.isEmpty(strCameraSSIDFilter) == true) {
			strCameraSSIDFilter = "FUJIFILM-";
		}
		s_strCameraSSIDFilter = strCameraSSIDFilter;
		s_strDetectedCameraSSID = "";
		SSID_REGEX_SCAN = "^" + strCameraSSIDFilter;
		// WifiConfiguration.SSID holds the name wrapped in double quotes, so the config pattern
		// starts with a quote; for the filter "FUJIFILM-" it is ^"FUJIFILM- while the scan pattern
		// is ^FUJIFILM-.
		SSID_REGEX_CONFIG = "^\"" + strCameraSSIDFilter;
		SSID_REGEX_SCAN_EMU = "^FINEPIX_EMU_REMOTE";
    	SSID_REGEX_CONFIG_EMU = "^\"FINEPIX_EMU_REMOTE";
    	isEmulator = false;
		isDetected = false;
		startScanCount = 0;
		strTargetSSID  = "";
		m_WifiEnabledChange = false;
		detectInterval = 0;
		detectTimeout = timeout;
		// Reset here or a new observer would stop at once after a previous search finished.
		bStopCancelObservThread = false;

		stopWiFiTimer();
		// WiFi検索スレッド
		Thread tid = new Thread(new Runnable() {
			public void run() {
				Message h_msg = Message.obtain();
				h_msg.what = 8;
				try {
					if (s_isServiceOnly) {
						s_SrvHandler.sendMessage(h_msg);
					} else {
						if (s_handler != null) {
							s_handler.sendMessage(h_msg);
						}
					}
					// Set before the observer starts, because the observer quits as soon as the
					// status is not detecting.
					m_bDetectStatus = DetectStatus.detecting;
					m_detectStartTime = System.currentTimeMillis();
					WifiManager wManager = getWifiManager();
					changeWifiSetting(wManager, true); //WiFi On

					final Thread observeThread = (new Thread(new Runnable() {
						Object threadLock = new Object();

						@Override
						public void run() {
							PhotoGateUtil.writeLog("ControlFFIR", "-------> ControlFFIR.Detect　Thread Start.");
							PhotoGateUtil.writeLog("ControlFFIR", String.format("-------- m_bDetectStatus = %s, timeout = %d)", String.valueOf(m_bDetectStatus), timeout));
							long wait = 0;
							while (wait <= timeout) {
								if (m_bDetectStatus != DetectStatus.detecting) {
									break;
								}
								try {
									if(bStopCancelObservThread) break;
									if(isDetectCancel) {
										PhotoGateUtil.writeLog("ControlFFIR", "Search Cancel Detect.");
										// This must be the same receiver that startScan registered
										// for the current isRestartScan.
										unregisterBroadcastReceiver((isRestartScan == false) ? mBroadcastReceiver : nBroadcastReceiver);
										SendEventSearchComplete();
										break;
									} else {
										synchronized (threadLock) {
											// Nothing notifies this lock, so this is a one-second
											// sleep. With timeout 5000 the fifth wait reaches 5000
											// and sets the cancel flag, and the next pass
											// unregisters the receiver and sends the result.
											threadLock.wait(1000);	// wait 1000 msec.
											wait += 1000;			// wait time increments by +1000 msec.
										}
										if(wait >= timeout) {
											isDetectCancel = true;
										}
									}
								} catch (InterruptedException e) {
									PhotoGateUtil.writeLog("ControlFFIR", "Observe Thread Wait Failed.");
									continue;
								}
							}

							stopWiFiTimer();
							PhotoGateUtil.writeLog("ControlFFIR", "-------- m_bDetectStatus = " + String.valueOf(m_bDetectStatus));
							PhotoGateUtil.writeLog("ControlFFIR", "<------- ControlFFIR.Detect　Thread Finish.");
						}
					}));
					observeThread.start();

					startScan(wManager, false);
				} catch(Exception e){
					Message h_msg2 = Message.obtain();
					h_msg2.what = -1;
					h_msg2.arg1 = 0;
					h_msg2.obj = strTargetSSID;
					if (s_isServiceOnly) {	//サービス状態の場合
						s_SrvHandler.sendMessage(h_msg2);
					} else {				//フォアグラウンドの場合
						if (s_handler == null) {
							// ハンドラ未設定のため、後で送れるようにメッセージを保存する
							mResaveMessage = Message.obtain();
							mResaveMessage.what = -1;
							mResaveMessage.arg1 = 0;
							mResaveMessage.obj = strTargetSSID;
							isResaveMessage = true;
						} else {
							s_handler.sendMessage(h_msg2);
						}
					}
					// Marks the result as sent, so a later SendEventSearchComplete does not send a
					// second message.
					m_bDetectStatus = DetectStatus.undetected;
				}
			}
		});	
		tid.start();
		PhotoGateUtil.writeLog("ControlFFIR", "<--- ControlFFIR.Detect");
		return 0;
	}

	/**
	 * Only sets the flag. The observer sees it within about a second and sends the completion.
	 */
	public long CancelDetect() {
		isDetectCancel = true;
		return 0;
	}

	public void clearCancel() {
		isDetectCancel = false;
	}

	private boolean bStopCancelObservThread;

	public void setDetectingFlag() {
		m_bDetectStatus = DetectStatus.detecting;
	}

	private boolean bNotShowNetworkRequestDialog = false;

	/**
	 * A null target SSID from the repository becomes empty and is reported as not found.
	 */
	public void SendEventSearchCompleteFromActivity() {
		String targetSSID = WiFiHandOverRepository.INSTANCE.getTargetSSID();
		if(targetSSID != null) {
			strTargetSSID = targetSSID;
		}else{
			strTargetSSID = "";
		}
		Log.d("ControlFFIR", "SendEventSearchCompleteFromActivity"  + " strTargetSSID:" + strTargetSSID );
		bNotShowNetworkRequestDialog = true;
		SendEventSearchComplete();
	}

	/**
	 * WiFi検索終了イベント送信
	 */
	synchronized private void SendEventSearchComplete() {
		PhotoGateUtil.writeLog("ControlFFIR", "---> SendEventSearchComplete");
		stopWiFiTimer();

		bStopCancelObservThread = true;
		Log.d("ControlFFIR", "SendEventSearchComplete()");
		// An empty result sets undetected, and so does a failed start, so a second call after
		// either returns here without sending another message.
		if(m_bDetectStatus == DetectStatus.undetected){
			Log.d("ControlFFIR", "DetectStatus.undetected");
			PhotoGateUtil.writeLog("ControlFFIR", "<--- SendEventSearchComplete(Message already sent)");
			return;
		}
		Message h_msg = Message.obtain();
		h_msg.what = 9;

		// A cancel beats any SSID found so far, and the flag is cleared so the next search does
		// not start already cancelled.
		if (isDetectCancel) {
			PhotoGateUtil.writeLog("ControlFFIR", "カメラサーチ処理がキャンセルされた。");
			strTargetSSID = "";
			isDetectCancel = false;
		}
		
		if(!TextUtils.isEmpty(strTargetSSID)) {
			h_msg.arg1 = 1;
			h_msg.obj = strTargetSSID;
			s_strDetectedCameraSSID = strTargetSSID;
			m_bDetectStatus = DetectStatus.detected;
		}else{
			h_msg.arg1 = 0;
			h_msg.obj = strTargetSSID;
			m_bDetectStatus = DetectStatus.undetected;
		}


		// bNotShowNetworkRequestDialog sends the result to the foreground handler even in service
		// mode. It holds for one call only and is reset below.
		if(s_isServiceOnly && !bNotShowNetworkRequestDialog) {	//サービス状態の場合
			s_SrvHandler.sendMessage(h_msg);
		}else{
			if (s_handler != null) { //フォアグラウンドの場合
				s_handler.sendMessage(h_msg);
			}
		}
		bNotShowNetworkRequestDialog = false;
		PhotoGateUtil.writeLog("ControlFFIR", "<--- SendEventSearchComplete");
	}

	/**
	 * WiFi検索開始
	 */
	private void startScan(WifiManager wifiManager, boolean isRestartScan) {
    	// There are two ways to search: scan results through a broadcast receiver, or a
    	// WifiNetworkSpecifier request that the system answers through mNetworkCallback.
    	if(RemoteShooterUtil.isPossibleToChangeWifiSettings()) {
	    	PhotoGateUtil.writeLogBuildTypeDebug(String.format("%s startScan( nIsDetected = %s )", ControlFFIR.class.getName(), String.valueOf(isRestartScan)));
			// BroadcastReceiver登録
	        ControlFFIR.isRestartScan = isRestartScan;

			// The receiver must be removed from the same context it was registered on, and
			// unregisterReceiver picks the context the same way.
			if (isServiceEnable() == false) {
				PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(BroadcastReceiver) s_activity.registerReceiver");
				if (isRestartScan == false) {
					s_activity.registerReceiver(mBroadcastReceiver, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				} else {
					s_activity.registerReceiver(nBroadcastReceiver, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				}
			} else {
				PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(BroadcastReceiver) s_service.registerReceiver");
				if (isRestartScan == false) {
					s_service.registerReceiver(mBroadcastReceiver, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				} else {
					s_service.registerReceiver(nBroadcastReceiver, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

				}
			}
			isRegisteredBroadCastReceiver = true;

			boolean result = startScanCheckSuccess(wifiManager);
			PhotoGateUtil.writeLog("ControlFFIR", String.format("ControllFFIR::startScan result=[%s]", String.valueOf(result)));
    	}else{
    		// The network-request path needs the app in the foreground. In the background the
    		// search is cancelled and the observer sends an empty result.
    		if(!((RemoteshooterApplication)RemoteshooterApplication.getRemoteshooterApplicationContext()).isForeground()) {
				CancelDetect();
				return;
			}
    		PhotoGateUtil.writeLog("ControlFFIR", String.format("ControlFFIR(WifiNetworkSpecifier) SSID:%s", s_strCameraSSIDFilter));
	        // Prefix match, so "FUJIFILM-" matches every SSID that starts with it.
	        WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
	                .setSsidPattern(new PatternMatcher(s_strCameraSSIDFilter, PatternMatcher.PATTERN_PREFIX))
	                .build();

			NetworkRequest networkRequest =
					new NetworkRequest.Builder()
							.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
							.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
							.setNetworkSpecifier(wifiNetworkSpecifier)
							.build();

			final ConnectivityManager connectivityManager = getConnectivityManager();

			mNetworkCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					super.onAvailable(network);
					PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(ConnectivityManager.NetworkCallback) onAvailable");
				}

				@Override
				public void onUnavailable() {
					super.onUnavailable();
					PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(ConnectivityManager.NetworkCallback) onUnavailable");
					CancelDetect();
				}

				@Override
				public void onLost(Network network) {
					super.onLost(network);
					PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(ConnectivityManager.NetworkCallback) onLost");
					// The callback is dropped on loss, so a later loss of the same request is not
					// reported again.
					connectivityManager.unregisterNetworkCallback(mNetworkCallback);
					CancelDetect();
				}

				@Override
				public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
					super.onCapabilitiesChanged(network, networkCapabilities);
					PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(ConnectivityManager.NetworkCallback) onCapabilitiesChanged");
				}

				@Override
				public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
					super.onLinkPropertiesChanged(network, linkProperties);
					PhotoGateUtil.writeLog("ControlFFIR", "ControlFFIR(ConnectivityManager.NetworkCallback) onLinkPropertiesChanged");
					// The filter string itself is reported as the target SSID, not the name of the
					// joined network.
					strTargetSSID = s_strCameraSSIDFilter;
					SendEventSearchComplete();
				}
			};

			connectivityManager.requestNetwork(networkRequest, mNetworkCallback);
    	}
	}

	/**
	 * If the system refuses to start a scan, a network already joined that matches is taken as the
	 * result. Otherwise nothing is sent here and the observer timeout ends the search.
	 */
	boolean startScanCheckSuccess(WifiManager wifiManager) {
		PhotoGateUtil.writeLog("ControlFFIR", "---> startScanCheckSuccess");
		boolean startScanResult = wifiManager.startScan();
		if (startScanResult == false) {
			PhotoGateUtil.writeLog("ControlFFIR", "---- startScanCheckSuccess. Scan Start Failed.");

			String currentConnectedSSID = getCurrentSSID();
			PhotoGateUtil.writeLog("ControlFFIR", "---- startScanCheckSuccess. currentConnectedSSID = " + (TextUtils.isEmpty(currentConnectedSSID) ? "empty" : currentConnectedSSID));
			// The exact match is against the filter text, not against the ^ patterns.
			if (currentConnectedSSID != null && ((canAssosiateToAnyCamera() && currentConnectedSSID.startsWith("FUJIFILM-")) || currentConnectedSSID.compareTo(s_strCameraSSIDFilter)==0)) { //現在接続しているSSIDが接続対象の場合
				PhotoGateUtil.writeLog("ControlFFIR", "---- startScanCheckSuccess. already associated with " + currentConnectedSSID);
				strTargetSSID = currentConnectedSSID;

				List<WifiConfiguration> configuredList = wifiManager.getConfiguredNetworks();
				for(WifiConfiguration config : configuredList){
					if(config.SSID != null && config.SSID.equalsIgnoreCase(currentConnectedSSID)){
						enableConnectNetworkId = config.networkId;
						PhotoGateUtil.writeLog("ControlFFIR", "---- startScanCheckSuccess. enableConnectNetworkId" + String.valueOf(enableConnectNetworkId));
						break;
					}
				}

				SendEventSearchComplete();
			}
		} else {
			PhotoGateUtil.writeLog("ControlFFIR", "---- startScanCheckSuccess. Scan Start Success.");
		}
		PhotoGateUtil.writeLog("ControlFFIR", "<--- startScanCheckSuccess");
		return startScanResult;
	}

	private ConnectivityManager.NetworkCallback mNetworkCallback;

	private boolean m_WifiEnabledChange = false; //! WiFi をPhotoGateで変更したかどうかフラグ

	/**
	 * BroadcastReceiver(WiFiスキャン結果取得)
	 */
	private final BroadcastReceiver nBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				searchCamera();
			}
		}
	};
	
	private long m_detectStartTime = 0;
	
	// 検出ステータス
	private enum DetectStatus {
		undetect,	// 未検出
		detecting,	// 検出中
		undetected,	// 未検出
		detected	// 検出済み
	}

	// 検出ステータス
	private DetectStatus m_bDetectStatus = DetectStatus.undetect;

	private synchronized void unregisterBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
		// No receiver is registered on the network-request path, so there is nothing to remove.
		if(!RemoteShooterUtil.isPossibleToChangeWifiSettings()) return;

		PhotoGateUtil.writeLog("ControlFFIR", "---> ControlFFIR(BroadcastReceiver) unregisterBroadcastReceiver");
		int count = 0;
		while (true) {
			boolean success = unregisterReceiver(broadcastReceiver);
			if(success) break;
			if(count > 2) break;
			count++;
		}
		PhotoGateUtil.writeLog("ControlFFIR", "<--- ControlFFIR(BroadcastReceiver) unregisterBroadcastReceiver");
	}

	private boolean unregisterReceiver(BroadcastReceiver broadcastReceiver) {
		boolean success = true;
		// Returns true when nothing is registered, so a second unregister does nothing and counts
		// as success.
		if(!isRegisteredBroadCastReceiver) return success;
		PhotoGateUtil.writeLog("ControlFFIR", "---> ControlFFIR(BroadcastReceiver) unregisterReceiver");
		try {
			if (isServiceEnable() == false) {
				PhotoGateUtil.writeLog("ControlFFIR", "---> ControlFFIR(BroadcastReceiver)s_activity.unregisterReceiver");
				s_activity.unregisterReceiver(broadcastReceiver);
			} else {
				PhotoGateUtil.writeLog("ControlFFIR", "---> ControlFFIR(BroadcastReceiver)s_service.unregisterReceiver");
				s_service.unregisterReceiver(broadcastReceiver);
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("ControlFFIR", "---- ControlFFIR(BroadcastReceiver) unregisterReceiver", e, true);
			success = false;
		}
		// The flag is cleared even if unregistering threw.
		isRegisteredBroadCastReceiver = false;
		PhotoGateUtil.writeLog("ControlFFIR", "<--- ControlFFIR(BroadcastReceiver) unregisterReceiver");
		return success;
	}

	private boolean unregisterServiceReceiver(BroadcastReceiver broadcastReceiver) {
		boolean isRet = false;
		try {
			s_service.unregisterReceiver(broadcastReceiver);
			isRet = true;
		} catch (Exception e) {
			Log.d("ControlFFIR", e.getMessage());
		}
		return isRet;
	}
}
