package com.syreria.app.photo_receiver;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import com.syreria.app.remoteshooter.PhotoGateUtil;

public class ControlFFIR
{
	// カメラハンドル
	public long m_hCamera;
	
	private String m_strNull = "";
	/**
	 * ReadImageInfo copies element 0 of each array into ImageInformation right after a successful
	 * SDK call. Each read replaces the previous image's values.
	 */
	public String   [  ]m_strInternalNameArray  = new String	[1];
	public String   [  ]m_strCaptureDateTimeArray = new String	[1];
	public int      [  ]m_formatArray           = new int		[1];
	public int      [  ]m_formatThumbnailArray  = new int		[1];
	public long     [  ]m_dataSizeArray         = new long		[1];
	public int      [  ]m_dataSizeThumbnailArray= new int		[1];
	public int      [  ]m_pixelWidthArray       = new int		[1];
	public int      [  ]m_pixelHeightArray      = new int		[1];
	public int      [  ]m_pixelWidthThumbnailArray = new int	[1];
	public int      [  ]m_pixelHeightThumbnailArray = new int	[1];
	public int      [  ]m_orientation           = new int		[1];
	public int      [  ]m_realFileFormat        = new int		[1];
	
	private static volatile boolean m_bCancelFirmwareUpdateFlg         =false;			// ファームアップデートをキャンセルする用フラグ
	private static           		boolean m_bCancelReadImageFlg           =false;			// 画像読み込みをキャンセルする用フラグ
	static String s_strCameraSSIDFilter;
	static String s_strDetectedCameraSSID = null;
	
	private static boolean m_bIsErrorCallBack = false;
	private static boolean m_bIsClosedRequest = false;
	
	/**
	 * Static, so it is shared by every instance.
	 */
	private static boolean isRetryProceeding = false;				// 再接続シーケンス実施中フラグ
	
	private boolean m_bIsStopGPSAssistFlg = true;
	private LocationManager m_locationManager;
	public Integer isGPSSenderFlg = 0;
	private GPSInformation m_gpsInfo = new GPSInformation();
	private String m_strSmartPhoneID = "";
	private DetectStatus m_bDetectStatus = DetectStatus.undetect;
	private ConnStatus m_bConnStatus = ConnStatus.unconnect;
	private GPSAssistStatus m_bGPSAssistStatus = GPSAssistStatus.unassist;
	
	private enum ConnStatus {
		unconnect,
		connecting,
		unconnected,
		connected,
		unconnecting
	}
	
	private enum GPSAssistStatus {
		unassist,
		assisting
	}
	
	private enum DetectStatus {
		undetect,
		detecting,
		undetected,
		detected
	}
	
	/**
	 * Returns 0 on success. With bIgnoreExceptionButMustSuccess set, a non-zero SDK result is
	 * returned as is, with no reconnect. Otherwise the throw routes the failure into the catch,
	 * which reconnects and retries the call once, returning GetErrorNumber() rather than the SDK
	 * code if that fails.
	 */
	public long SetFunctionVersion(int nFunction,int nVersion,boolean bIgnoreExceptionButMustSuccess){
		try{
			long ret = 0;
			ret = Java_SDK_SetFunctionVersion(m_hCamera,nFunction,nVersion);
			if(0==ret){
				return 0;
			}
			if( bIgnoreExceptionButMustSuccess ){
				return ret;//例外ではないが失敗扱いとして、リトライ処理してもらうべく外部から見えるようにリターン
			}
			
			//エラーが発生した場合は例外をスローする。
			throw new Exception();
		}catch (Exception e) {
			//カメラ再接続シーケンスを行い、成功していればもう一度対応処理を実行する。
			long ret = startRetryOpenSequence(nFunction);
			if(ret == 0){
				ret = Java_SDK_SetFunctionVersion(m_hCamera,nFunction,nVersion);
			}
			// 結果を返す。
			if(ret == 0){
				return 0;
			} else {
				return GetErrorNumber();
			}
		}
	}
	/**
	 * 再接続シーケンスを行う。<br>
	 * 
	 * 1.接続中であればSDKのCloseを行う。<br>
	 * 2.カメラ以外のネットワークに接続している場合はネットワークを有効化する。<br>
	 * 3.再接続に対応していればカメラと再接続する。<br>
	 *   
	 * @param nSetFunctionVersion 再接続対応を判定するAPI<br>
	 * @return 0は成功<br>
	 *         成功以外はすべてエラー<br>
	 */
	public long startRetryOpenSequence( int nSetFunctionVersion ){
		
		PhotoGateUtil.writeLog("ControlFFIR", "---> startRetryOpenSequence Start.");
		
		// 再接続が必要か確認する。
		boolean isNeedRetry = checkRetryConnect();
		
		if( !isNeedRetry ){
			PhotoGateUtil.writeLog("ControlFFIR","<--- startRetryOpenSequence is not Need Start Retry Sequence.");
			return -1;
		}
		
		long ret = -1;

		// 再接続シーケンス実施中フラグを立てる。
		isRetryProceeding = true;
	
		// 再接続シーケンスを行う。

		// 「Close()」を行う。
		if( isConnected() ){
			PhotoGateUtil.writeLog("ControlFFIR", "Close  -- start");
			Java_SDK_Close(m_hCamera);
			PhotoGateUtil.writeLog("ControlFFIR", "Close  -- end");
		}
		
		// カメラ以外のネットワークに接続している場合
		if( (s_strDetectedCameraSSID != null) 
			&& (getCurrentSSID() != null) 
			&& (!getCurrentSSID().contains("FUJIFILM-")) ){
			if( !chgEnableNetwork() ){// ネットワークを有効化する。
				isRetryProceeding = false; 
				return -1;
			}
		}
		
		// 再接続に対応している場合のみ「Open()」を行う
		if( isSupportRetryFunction(nSetFunctionVersion) ){
			// Reopens with a 5-second timeout, compared with 20 seconds in the GPS assist path.
			ret = Open(PhotoGateUtil.getName(), 5000);
		}
		isRetryProceeding = false;
		
		PhotoGateUtil.writeLog("ControlFFIR","<--- startRetryOpenSequence Finish. [ ret = " + String.valueOf(ret) + " ]");
		return ret; 
	}
	public long ReadImageInfo(int nIndex,
			String strImageHandle,
			ImageInformation imageInfo_){
		long ret = -1;
		try{
			// Only -1 counts as failure here, whereas ReadImage treats any non-zero result as
			// failure.
			if(-1 == Java_SDK_ReadImageInfo(m_hCamera,nIndex,"")){
				throw new Exception();
			}
			
			imageInfo_.strInternalName          = m_strInternalNameArray[0];
			imageInfo_.strCaptureDateTime       = m_strCaptureDateTimeArray[0];
			imageInfo_.format                   = m_formatArray[0];
			imageInfo_.formatThumbnail          = m_formatThumbnailArray[0];
			imageInfo_.dataSize                 = m_dataSizeArray[0];
			imageInfo_.dataSizeThumbnail        = m_dataSizeThumbnailArray[0];
			imageInfo_.pixelWidth               = m_pixelWidthArray[0];
			imageInfo_.pixelHeight              = m_pixelHeightArray[0];
			imageInfo_.pixelWidthThumbnail      = m_pixelWidthThumbnailArray[0];
			imageInfo_.pixelHeightThumbnail     = m_pixelHeightThumbnailArray[0];
			imageInfo_.orientation				= m_orientation[0];
			imageInfo_.realFileFormat   		= m_realFileFormat[0];
			ret = 0;
		}catch (Exception e) {
			ret = GetErrorNumber();
		}
		return ret;
	}
	public long ReadThumbnail(int nIndex,
			byte[] lpsz_ThumbnailData_,
			int nLengthThumbnailData_){
		long ret = -1;
		try{
			if(-1 == Java_SDK_ReadThumbnail(m_hCamera,nIndex,lpsz_ThumbnailData_,nLengthThumbnailData_)){
				throw new Exception();
			}
			ret = 0;
		}catch (Exception e) {
			ret = GetErrorNumber();
		}
		return ret;
	}
	public long ReadImage(int nIndex,
			byte[] lpsz_ImageData_,
			long nLengthImageData_){

		PhotoGateUtil.writeLog("ControlFFIR","---> ControlFFIR.ReadImage");
		long ret = -1;
		try{
			PhotoGateUtil.writeLog("ControlFFIR","   Java_SDK_ReadImage( hCamera:"+m_hCamera+" imageIndex:"+nIndex+" )");
			int sdkResult = Java_SDK_ReadImage( m_hCamera,
					nIndex,
					lpsz_ImageData_,
					nLengthImageData_);
			PhotoGateUtil.writeLog("ControlFFIR","   Java_SDK_ReadImage return["+sdkResult+"]");
			// Any non-zero SDK result is a failure, reported as GetErrorNumber() instead of the
			// SDK code.
			if(0 != sdkResult ){
				throw new Exception();
			}
			ret = 0;
		}catch (Exception e) {
			ret = GetErrorNumber();
			PhotoGateUtil.writeLog("ControlFFIR","   Java_SDK_ReadImage ErrorNumber["+ret+"]");
		}
		return ret;
	}
	public void ResetReadImageState(){
		m_bCancelReadImageFlg = false;
	}
	/**
	 * Nothing shown clears this flag except ResetReadImageState, so call that before starting the
	 * next read.
	 */
	public long CancelReadImage(){
		m_bCancelReadImageFlg = true;
		return 0;
	}
	public long CancelFirmwareUpdate(){
		m_bCancelFirmwareUpdateFlg = true;
		return 0;
	}
	/**
	 * 1 enables and 0 disables the setting. StopThumbnailView is the matching call.
	 */
	public long StartThumbnailView(){
		long ret = -1;
		try{
			// 撮影時のサムネイル強制生成設定
			if(-1 == Java_SDK_SetImageForceCompression(m_hCamera,1)){
				throw new Exception();
			}
			ret = 0;
		}catch (Exception e) {
			ret = GetErrorNumber();
		}
		return ret;
	}
	public long StopThumbnailView(){
		long ret = -1;
		try{
			// 撮影時のサムネイル強制生成設定
			if(-1 == Java_SDK_SetImageForceCompression(m_hCamera,0)){
				throw new Exception();
			}
			ret = 0;
		}catch (Exception e) {
			ret = GetErrorNumber();
		}
		return ret;
	}
	/**
	 * Paired with StopImageView in the same way, using 1 and 0.
	 */
	public long StartImageView(){
		long ret = -1;
		try{
			// スクリーンネイル生成設定
			if(-1 == Java_SDK_SetImageCompressionRealInfo(m_hCamera,1)){
				throw new Exception();
			}
			ret = 0;
		}catch (Exception e) {
			ret = GetErrorNumber();
		}
		return ret;
	}
	public long StopImageView(){
		long ret = -1;
		try{
			// スクリーンネイル生成設定
			if(-1 == Java_SDK_SetImageCompressionRealInfo(m_hCamera,0)){
				throw new Exception();
			}
			ret = 0;
		}catch (Exception e) {
			ret = GetErrorNumber();
		}
		return ret;
	}
	/**
	 * カメラと接続しているか否かを確認
	 * 
	 * @return true->カメラと接続中。<br>
	 *         false->カメラから切断されている。
	 */
	public boolean isConnected(){
		// "connecting", "unconnecting" and the other states all count as not connected.
		return m_bConnStatus == ConnStatus.connected;
	}
	private void InitGPSInfo(){
		m_gpsInfo.Latitude = m_strNull;
		m_gpsInfo.Longitude = m_strNull;
		m_gpsInfo.Altitude = m_strNull;
		m_gpsInfo.Speed = m_strNull;
		m_gpsInfo.DateStamp = m_strNull;
		m_gpsInfo.TimeStamp = m_strNull;
	}
	LocationListener NetWorkLocationListener = new LocationListener(){
		public void onLocationChanged(Location location){
		}
		public void onProviderDisabled(String provider){
		}
		public void onProviderEnabled(String provider){
		}
		public void onStatusChanged(String provider, int status, Bundle extras){
		}
	};
	private long StartNetWorkLocationListener(){
		try{
			m_locationManager = getLocationManager();
			if (null != m_locationManager.getProvider(LocationManager.NETWORK_PROVIDER)) {
				// Updates are requested every 60 seconds with no minimum distance. The listener
				// ignores them.
				m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60*1000 /*milisec*/, 0 /*meter*/,
						NetWorkLocationListener);
			}
			return 0;
		}catch (Exception e) {
			return -1;
		}
	}
	/**
	 * Only this stop clears m_locationManager. Both start methods overwrite the same field.
	 */
	private long StopNetWorkLocationListener(){
		try{
			if(m_locationManager != null && NetWorkLocationListener != null){
				m_locationManager.removeUpdates(NetWorkLocationListener);
				m_locationManager = null;
			}
			return 0;
		}catch (Exception e) {
			return -1;
		}
	}
	LocationListener GPSLocationListener = new LocationListener(){
		public void onLocationChanged(Location location){
		}
		public void onProviderDisabled(String provider){
		}
		public void onProviderEnabled(String provider){
		}
		public void onStatusChanged(String provider, int status, Bundle extras){
		}
	};
	/**
	 * Returns 4145 when there is no GPS provider, and 4146 when changeGPSSetting fails or takes
	 * 5000 ms or more. For example, 4999 proceeds and 5000 fails. Any exception returns -1.
	 */
	private long StartGPSLocationListener(){
		try{
			m_locationManager = getLocationManager();
			if (null != m_locationManager.getProvider(LocationManager.GPS_PROVIDER)) {
				int elapsed = changeGPSSetting(m_locationManager, true);
				// changeGPSSettingが失敗、または戻り値が5000以上(5秒以上かかった)の場合はエラーとする
				if( -1 == elapsed || 5*1000 <= elapsed ){
					return 4146;
				}
				m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60*1000 /*milisec*/, 0 /*meter*/,
						GPSLocationListener);
			} else {
				return 4145;
			}
			return 0;
		}catch (Exception e) {
			return -1;
		}
	}
	private long StopGPSLocationListener(){
		try{
			if(m_locationManager != null && GPSLocationListener != null){
				m_locationManager.removeUpdates(GPSLocationListener);
			}
			return 0;
		}catch (Exception e) {
			return -1;
		}
	}
	/**
	 * Sets the same fields as StartGPSAssist but starts no thread. CompleteGPSAssistAfterQ then
	 * runs one pass of the loop body, and checkCallback does the final cleanup.
	 */
	public void startGPSAssistAfterQSettingFlag(String s_strCameraSSIDFilter, String strSmartPhoneID) {
		ControlFFIR.s_strCameraSSIDFilter = s_strCameraSSIDFilter;
		m_strSmartPhoneID = strSmartPhoneID;
		m_bIsStopGPSAssistFlg = false;
	}
	public void setGPSAssistStatusAssisting(){
		m_bGPSAssistStatus = GPSAssistStatus.assisting;
	}
	public long StartGPSAssist(String s_strCameraSSIDFilter, String strSmartPhoneID) {
		ControlFFIR.s_strCameraSSIDFilter = s_strCameraSSIDFilter;
		m_strSmartPhoneID = strSmartPhoneID;
		m_bIsStopGPSAssistFlg = false;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					long ret = -1;
					
					m_bGPSAssistStatus = GPSAssistStatus.assisting;
					while(true) {
						if(m_bIsStopGPSAssistFlg == true)
							break;
						// Detection starts only while neither a connection nor a detection is in
						// progress. "undetected" from didConnectFailure counts the same as
						// "undetect".
						if((m_bConnStatus == ConnStatus.unconnect || m_bConnStatus == ConnStatus.unconnected) &&
							(m_bDetectStatus == DetectStatus.undetect || m_bDetectStatus == DetectStatus.undetected)){
							ret = Detect(ControlFFIR.s_strCameraSSIDFilter, 20*1000); //timeout:20sec
							if(ret == -1)
								m_bDetectStatus = DetectStatus.undetect;
						}
						// Polls every 100 ms until Detect's status leaves "detecting".
						while(m_bDetectStatus == DetectStatus.detecting)
							Thread.sleep(100);
						// A null detected SSID compares unequal and forces detection again. A null
						// filter throws here, which ends the thread through the catch below.
						if(!ControlFFIR.s_strCameraSSIDFilter.equalsIgnoreCase(s_strDetectedCameraSSID))
							m_bDetectStatus = DetectStatus.undetect;
						if(m_bIsStopGPSAssistFlg == true)
							break;
						if((m_bConnStatus == ConnStatus.unconnect || m_bConnStatus == ConnStatus.unconnected) && m_bDetectStatus == DetectStatus.detected) {
							if(chgEnableNetwork()){
							 	ret = Open(m_strSmartPhoneID, 20*1000); //timeout:20sec
								if(ret != 0){
									m_bConnStatus = ConnStatus.unconnect;
									m_bDetectStatus = DetectStatus.undetect;
								}else{
									// カメラ機種名をプロジェクトと共有
									ModelInfo modelInfo = new ModelInfo();
									GetDeviceModelInfo(modelInfo);
									PhotoGateUtil.setChannelCameraProduct(modelInfo.getProductNameWithNoSpace());
								}
							}else{
								m_bConnStatus = ConnStatus.unconnect;
								m_bDetectStatus = DetectStatus.undetect;
							}
							// Each open attempt resets the sender flag to 0, so the wait below
							// blocks until something else sets it again.
							isGPSSenderFlg = 0;
							resetNetWorkStatus(null);
						}
						if(m_bIsStopGPSAssistFlg == true)
							break;
						if(m_bConnStatus == ConnStatus.connected){
							// Waits in 60-second slices and rechecks, so it keeps waiting for as
							// long as isGPSSenderFlg stays 0. A value of 1 sends the GPS info, and
							// any other non-zero value skips the send.
							synchronized(isGPSSenderFlg){
								while(isGPSSenderFlg == 0){
									PhotoGateUtil.writeLog("ControlFFIR","wait開始");
									isGPSSenderFlg.wait(60*1000/*milisec*/);//60sec
									PhotoGateUtil.writeLog("ControlFFIR","wait終了");
								}
							}
							if(isGPSSenderFlg != 1){
								PhotoGateUtil.writeLog("ControlFFIR", "接続処理が不正であるためClose()実施");
							}else{
								SetCameraGPSInfo();
							}
						}
						if(m_bIsStopGPSAssistFlg == true)
							break;
						// A pending close request drops both statuses so the next pass detects
						// again, after a 10-second back-off. A live connection is polled every 200
						// ms, and an unconnected state retries every 10 seconds.
						if(m_bConnStatus == ConnStatus.connected){
							if(m_bIsClosedRequest){
								m_bIsClosedRequest = false;
								m_bConnStatus = ConnStatus.unconnect;
								m_bDetectStatus = DetectStatus.undetect;
								Thread.sleep(10*1000);//10sec
							}else{
								Thread.sleep(200);//0.2sec
							}
						}else{
							Thread.sleep(10*1000);//10sec
						}
					}
					// Closes only when still connected with no error callback or close request
					// pending. Otherwise it just clears those flags so the next session starts
					// clean.
					if(m_bConnStatus == ConnStatus.connected && !m_bIsErrorCallBack && !m_bIsClosedRequest){
						Close();
					}else{
						if(m_bIsErrorCallBack){
							m_bIsErrorCallBack = false;
						}
						if(m_bIsClosedRequest){
							m_bIsClosedRequest = false;
						}
					}
				}catch(Exception e){
					// 例外は無視する
				}
				// Reached after the loop ends or after any exception, so the status never stays
				// "assisting".
				m_bGPSAssistStatus = GPSAssistStatus.unassist;
			}
		}).start();
		
		return 0;
	}
	/**
	 * One pass of the StartGPSAssist loop body. It returns early once the stop flag is set and
	 * leaves the assist status unchanged.
	 */
	public void CompleteGPSAssistAfterQ() {
		try{
			long ret = -1;		
			if(!s_strCameraSSIDFilter.equalsIgnoreCase(s_strDetectedCameraSSID))
				m_bDetectStatus = DetectStatus.undetect;
			if(m_bIsStopGPSAssistFlg == true)
				return;
			if((m_bConnStatus == ConnStatus.unconnect || m_bConnStatus == ConnStatus.unconnected) && m_bDetectStatus == DetectStatus.detected) {
				if(chgEnableNetwork()){
					ret = Open(m_strSmartPhoneID, 20*1000); //timeout:20sec
					if(ret != 0){
						m_bConnStatus = ConnStatus.unconnect;
						m_bDetectStatus = DetectStatus.undetect;
					}else{
						// カメラ機種名をプロジェクトと共有
						ModelInfo modelInfo = new ModelInfo();
						GetDeviceModelInfo(modelInfo);
						PhotoGateUtil.setChannelCameraProduct(modelInfo.getProductNameWithNoSpace());
					}
				}else{
					m_bConnStatus = ConnStatus.unconnect;
					m_bDetectStatus = DetectStatus.undetect;
				}
				isGPSSenderFlg = 0;
				resetNetWorkStatus(null);
			}
			if(m_bIsStopGPSAssistFlg == true)
				return;
			if(m_bConnStatus == ConnStatus.connected){
				synchronized(isGPSSenderFlg){
					while(isGPSSenderFlg == 0){
						PhotoGateUtil.writeLog("ControlFFIR","wait開始");
						isGPSSenderFlg.wait(60*1000/*milisec*/);//60sec
						PhotoGateUtil.writeLog("ControlFFIR","wait終了");
					}
				}
				if(isGPSSenderFlg != 1){
					PhotoGateUtil.writeLog("ControlFFIR", "接続処理が不正であるためClose()実施");
				}else{
					SetCameraGPSInfo();
				}
			}
			if(m_bIsStopGPSAssistFlg == true)
				return;
			if(m_bConnStatus == ConnStatus.connected){
				if(m_bIsClosedRequest){
					m_bIsClosedRequest = false;
					m_bConnStatus = ConnStatus.unconnect;
					m_bDetectStatus = DetectStatus.undetect;
					Thread.sleep(10*1000);//10sec
				}else{
					Thread.sleep(200);//0.2sec
				}
			}else{
				Thread.sleep(10*1000);//10sec
			}
		}catch(Exception e){
			// 例外は無視する
		}
	}
	/**
	 * Same cleanup as the end of the StartGPSAssist thread, followed by resetting the assist
	 * status.
	 */
	public void checkCallback() {
		if(m_bConnStatus == ConnStatus.connected && !m_bIsErrorCallBack && !m_bIsClosedRequest){
			Close();
		}else{
			if(m_bIsErrorCallBack){
				m_bIsErrorCallBack = false;
			}
			if(m_bIsClosedRequest){
				m_bIsClosedRequest = false;
			}
		}
		m_bGPSAssistStatus = GPSAssistStatus.unassist;
	}
	public void didConnectFailure() {
		m_bDetectStatus = DetectStatus.undetected;
	}
}
