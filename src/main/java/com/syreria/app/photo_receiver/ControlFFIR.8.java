package com.syreria.app.photo_receiver;
import com.syreria.app.remoteshooter.PhotoGateUtil;

/**
 * カメラ操作(ズーム、撮影、ポーリング、品名取得など)のネイティブSDK呼び出しラッパー
 */
public class ControlFFIR {

	private static boolean m_bIsClosedRequest = false;
	private static boolean isClosedFlg = false;

	/**
	 * Static, so one busy flag covers every instance; while it is set, guarded methods return 1
	 * without calling the SDK.
	 */
	public static boolean mSDKCommunication = false;  // SDK通信中フラグ
	private static boolean mMoving = false;   // 動画中フラグ
	private static boolean mCaptuer = false;  // 静止画中オープンコネクトフラグ
	private static boolean mThroughPictGetting = false;  // スルー画取得中
	private static boolean mZooming = false;  // ズーミング中フラグ

	/**
	 * Used both as a value and as the monitor that releseGPSRoop notifies.
	 */
	public Integer isGPSSenderFlg = 0;

	private boolean isCreateSocketSuccess = false;

	/** デバイスのハンドラ */
	public long m_hCamera;

	/**
	 * Fixed port numbers; only the two non-base ports are opened by InitiateOpenCapture.
	 */
	private enum SOCKET_PORT_NO {
		PORT_BASE_SOCK(55740), PORT_THROUGH_SOCK(55741), PORT_EVENT_SOCK(55742);


		private int portNo;

		SOCKET_PORT_NO(int portNo) {
			this.portNo = portNo;
		}

		public int getPortNo() {
			return portNo;
		}
	}

	/************************************************************************
	 *		カメラ情報/状態の取得
	 ***********************************************************************/

	/**
	 * デバイス情報要求
	 */
	public long GetDeviceInfo() {

		int iRet = 0;
		long ret = 0;

		// Return rule shared by these wrappers: 0 on success, 1 when refused as busy, otherwise
		// the value from GetErrorNumber.
		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","GetDeviceInfo : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		try {
			iRet = Java_SDK_GetDeviceInfo(m_hCamera);
			PhotoGateUtil.writeLog("ControlFFIR","GetDeviceInfo:"+String.valueOf(iRet));
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}
		mSDKCommunication = false;
		return ret ;
	}


	/************************************************************************
	 *		ズーム関連
	 ***********************************************************************/

	/**
	 * 固定速度でズーム動作
	 * @param func_code :[IN]ズーム速度
	 * @param command_arg :[IN]ステップ指定
	 */
	public long StepZoom(long func_code, long command_arg) {

		int iRet = 0;
		long ret = 0;

		// Refused while a continuous zoom started by StartZoom is still running.
		if( mSDKCommunication || mZooming ){
			PhotoGateUtil.writeLog("ControlFFIR","zoomDirection : Cancel");
			return 1;
		}
		mSDKCommunication = true;
		mZooming = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR", "StepZoom  -- start");
			iRet = Java_SDK_StepZoom(m_hCamera, func_code, command_arg);
			if (iRet == -1) {
				throw new Exception();
			}

		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR", "StepZoom  -- finish, returnCode : " + String.valueOf(iRet));

		mSDKCommunication = false;
		mZooming = false;

		return ret ;
	}


	/**
	 * スタート連続ズーム
	 * @param func_code :[IN]ズーム速度
	 * @param command_arg :[IN]ステップ指定
	 */
	public long StartZoom(long func_code, long command_arg) {

		int iRet = 0;
		long ret = 0;

		if( mSDKCommunication || mZooming ){
			PhotoGateUtil.writeLog("ControlFFIR","StartZoom : Cancel");
			return 1;
		}
		mSDKCommunication = true;
		// Stays set after this method returns; only StopZoom clears it, which blocks further
		// StepZoom and StartZoom calls.
		mZooming = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR", "StartZoom  -- start");
			iRet = Java_SDK_StartZoom(m_hCamera, func_code, command_arg);
			if (iRet == -1) {
				throw new Exception();
			}

		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR", "StartZoom  -- finish, returnCode : " + String.valueOf(iRet));

		// ズーミング中フラグはStopZoomで解除する
		mSDKCommunication = false;

		return ret ;
	}

	/**
	 * 動作ズームを停止させる
	 */
	public long StopZoom() {

		int iRet = 0;
		long ret = 0;

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","StopZoom : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		// With no zoom running, or after a close request, both flags are cleared and 0 is returned
		// without a native stop.
		if(!mZooming || m_bIsClosedRequest){
			mZooming = false;
			mSDKCommunication = false;
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR", "StopZoom  -- start");
			iRet = Java_SDK_StopZoom(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}

		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR", "StopZoom  -- finish, returnCode : " + String.valueOf(iRet));

		mSDKCommunication = false;
		mZooming = false;

		return ret ;
	}

	/************************************************************************
	 *		写真関連
	 ***********************************************************************/

	/**
	 * Open捕捉の開始
	 * @param is_socket :[IN]trueの場合、追加ポートのソケットを生成する
	 */
	public long InitiateOpenCapture(boolean is_socket) {

		int iRet = 0;
		long ret = 0;

		// Repeated calls are no-ops once open capture has started, so callers may call this
		// freely.
		if(mCaptuer){
			// 既にこのフローを通過している
			return 0;
		}

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","InitiateOpenCapture : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR","InitiateOpenCapture  -- start");

			if (PhotoGateUtil.isOverLollipop()) {
				PhotoGateUtil.writeLog("ControlFFIR", "InitiateOpenCapturePhase1 Start");

				iRet = Java_SDK_InitiateOpenCapturePhase1(m_hCamera, 30000);
				PhotoGateUtil.writeLog("ControlFFIR", String.format("InitiateOpenCapturePhase1 return [0x%04d]", iRet));

				if (iRet == 0x0000) {
					if(is_socket) {
						PhotoGateUtil.writeLog("ControlFFIR", "Start Set socket portNo[55741], [55742]");

						// 別スレッドでソケットを生成し、完了を待つ
						Thread createSocketThread = new Thread(new Runnable() {
							public void run() {
								// Reset to true at the start of each attempt and cleared at the
								// first port that fails; the loop stops there, so later ports are
								// not opened.
								isCreateSocketSuccess = true;
								for (SOCKET_PORT_NO port : SOCKET_PORT_NO.values()) {
									// ベースポート[55740]は除外
									if (port.getPortNo() != SOCKET_PORT_NO.PORT_BASE_SOCK.getPortNo()) {
										PhotoGateUtil.writeLog("ControlFFIR", String.format("Start SDK_SetOpenSocket portNo[%d]", port.getPortNo()));
										if (SDK_SetOpenSocket(port.getPortNo()) != 0) {
											PhotoGateUtil.writeLog("ControlFFIR", "Failed Creat Socket");
											isCreateSocketSuccess = false;
											break;
										}
									}
								}
							}
						});

						createSocketThread.start();
						// Blocks until both sockets are attempted; the success flag is read right
						// after, so it must not be checked before the thread ends. An interrupt
						// here goes to the catch below.
						createSocketThread.join();
					}
					// Phase 2 runs only when the socket flag holds; when is_socket is false the
					// flag keeps whatever value it last had.
					if (isCreateSocketSuccess) {
						PhotoGateUtil.writeLog("ControlFFIR", "InitiateOpenCapturePhase2 Start");
						iRet = Java_SDK_InitiateOpenCapturePhase2(m_hCamera, 30000);
						PhotoGateUtil.writeLog("ControlFFIR", String.format("InitiateOpenCapturePhase2 return [0x%04d]", iRet));
					}
				}

				// ソケット生成に失敗した場合は-1を返す
				if (!isCreateSocketSuccess) {
					iRet = -1;
					ret = -1;
				} else if (iRet == -1) {
					throw new Exception();
				}
			} else {
				iRet = Java_SDK_InitiateOpenCapture(m_hCamera, 30000);
				if (iRet == -1) {
					throw new Exception();
				}
			}

			// Marks open capture as active; TerminateOpenCapture clears it only after a successful
			// native call.
			mCaptuer = true;
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","InitiateOpenCapture  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		return ret ;
	}

	/**
	 * Open捕捉のキャンセル
	 */
	public long TerminateOpenCapture() {

		int iRet = 0;
		long ret = 0;

		if(!mCaptuer){
			// 既にこのフローを通過している
			return 0;
		}

		// After a close request, the capture state is dropped without a native call, and before
		// the busy check, so it works even while another call holds the flag.
		if(m_bIsClosedRequest){
			// 既に切断されている
			mCaptuer = false;
			return 0;
		}

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","TerminateOpenCapture : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR","TerminateOpenCapture  -- start");
			iRet = Java_SDK_TerminateOpenCapture(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}
			mCaptuer = false;
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","TerminateOpenCapture  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		return ret ;
	}

	/**
	 * スルー画の要求
	 */
	public long GetThroughPicture(byte[] dst_data, long dataSizeGet, boolean dataSizeChange) {
		// No busy check here, so this can run alongside other SDK calls; it returns the raw native
		// result, not an error number.
		if(m_bIsClosedRequest){
			// 既に切断されている
			return 0;
		}

		int iRet = 0;
		try{
			mThroughPictGetting = true;
			iRet = Java_SDK_GetThroughPicture(m_hCamera, dataSizeGet, dst_data, dataSizeChange);
			// Cleared on both the normal and the exception path so the flag cannot stay set.
			mThroughPictGetting = false;

			if (iRet == -1) {
				throw new Exception();
			}
		}catch(Exception e){
			GetErrorNumber();
			mThroughPictGetting = false;
		}
		return iRet;
	}
	/************************************************************************
	 *		動画関係
	 ***********************************************************************/

	/**
	 * 動画捕捉の終了
	 */
	public long TerminateMovieCapture() {

		int iRet = 0;
		long ret = 0;

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","TerminateMovieCapture : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		// When the closed check holds, the movie and busy flags are cleared and 0 is returned
		// without a native call.
		if(isClosedFlg()){

			mSDKCommunication = false;
			mMoving = false;
			return 0;
		}


		try {
			PhotoGateUtil.writeLog("ControlFFIR","TerminateMovieCapture  -- start");
			iRet = Java_SDK_TerminateMovieCapture(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}

		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","TerminateMovieCapture  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		mMoving = false;
		return ret ;
	}

	/**
	 * 動画捕捉の開始
	 */
	public long InitiateMovieCapture() {

		int iRet = 0;
		long ret = 0;

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","InitiateMovieCapture : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR","InitiateMovieCapture  -- start");
			iRet = Java_SDK_InitiateMovieCapture(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","InitiateMovieCapture  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		mMoving = true;
		return ret ;
	}

	/************************************************************************
	 *		静止画関係
	 ***********************************************************************/

	/**
	 * 静止画捕捉
	 */
	public long InitiateCapture() {

		int iRet = 0;
		long ret = 0;

		// While a movie is being captured, the still-image calls return 0 and do nothing.
		if (mMoving) {
			return 0;
		}

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR","InitiateCapture : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR","InitiateCapture  -- start");
			iRet = Java_SDK_InitiateCapture(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","InitiateCapture  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		return ret ;
	}

	/**
	 * 静止画捕捉のキャンセル
	 */
	public long CancelInitiateCapture() {

		int iRet = 0;
		long ret = 0;

		if (mMoving) {
			return 0;
		}

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR", "CancelInitiateCapture : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		try {
			PhotoGateUtil.writeLog("ControlFFIR", "CancelInitiateCapture  -- start");
			iRet = Java_SDK_CancelInitiateCapture(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","CancelInitiateCapture  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		return ret ;
	}

	/**
	 * ポストビュー要求
	 */
	public long GetPostview(byte[] dst_data, long dataSizeGet) {

		int iRet = 0;
		long ret = 0;

		if (mMoving) {
			return 0;
		}

		if( mSDKCommunication ){
			PhotoGateUtil.writeLog("ControlFFIR", "GetPostview : Cancel");
			return 1;
		}
		mSDKCommunication = true;

		PhotoGateUtil.writeLog("ControlFFIR", "GetPostview  -- start");
		try {
			iRet = Java_SDK_GetPostview(m_hCamera, dst_data, dataSizeGet);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR", "GetPostview  -- finish, returnCode : " + String.valueOf(iRet));
		mSDKCommunication = false;
		return ret ;
	}

	/************************************************************************
	 *		写真撮影関係
	 ***********************************************************************/

	/**
	 * S1ロック要求
	 */
	public long LockS1Lock(long lockmode) {
		long ret = 0;
		int iRet = 0;

		// The S1 lock and exposure step calls skip the busy flag and are only blocked during movie
		// capture.
		if (mMoving) {
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","LockS1Lock  -- start");
			iRet = Java_SDK_LockS1Lock(m_hCamera, lockmode);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret = GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","LockS1Lock  -- finish, returnCode : " + String.valueOf(iRet));
		return ret;
	}


	/**
	 * S1ロック解除要求
	 */
	public long UnlockS1Lock() {
		long ret = 0;
		int iRet = 0;

		if (mMoving) {
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","UnlockS1Lock  -- start");
			iRet = Java_SDK_UnlockS1Lock(m_hCamera);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret = GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","UnlockS1Lock  -- finish, returnCode : " + String.valueOf(iRet));
		return ret;
	}


	/**
	 * シャッタースピード変更要求
	 */
	public long StepShutterSpeed(long direction) {
		long ret = 0;
		int iRet = 0;

		if (mMoving) {
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","StepShutterSpeed  -- start");
			iRet = Java_SDK_StepShutterspeed(m_hCamera, direction);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret = GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","StepShutterSpeed  -- finish, returnCode : " + String.valueOf(iRet));
		return ret;
	}


	/**
	 * F値変更要求
	 */
	public long StepFnumber(long direction) {
		long ret = 0;
		int iRet = 0;

		if (mMoving) {
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","StepFnumber  -- start");
			iRet = Java_SDK_StepFnumber(m_hCamera, direction);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret = GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","StepFnumber  -- finish, returnCode : " + String.valueOf(iRet));
		return ret;
	}


	/**
	 * 露出補正変更要求
	 */
	public long StepExposureBias(long direction) {
		long ret = 0;
		int iRet = 0;

		if (mMoving) {
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","StepExposureBias  -- start");
			iRet = Java_SDK_StepExposureBias(m_hCamera, direction);
			if (iRet == -1) {
				throw new Exception();
			}
		}
		catch(Exception e) {
			ret = GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","StepExposureBias  -- finish, returnCode : " + String.valueOf(iRet));
		return ret;
	}


	/************************************************************************
	 *		レスポンス関係
	 ***********************************************************************/

	/**
	 * ポーリング休止
	 */
	public long PausePolling() {
		long ret = 0;

		if(m_bIsClosedRequest){
			// 既に切断されている
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","PausePolling  -- start");
			// The native return value is ignored; ret changes only if an exception is thrown.
			Java_SDK_PausePolling(m_hCamera);
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","PausePolling  -- finish, returnCode : " + String.valueOf(ret));
		return ret ;
	}


	/**
	 * ポーリング再開
	 */
	public long ResumePolling() {
		long ret = 0;

		if(m_bIsClosedRequest){
			// 既に切断されている
			return 0;
		}

		try {
			PhotoGateUtil.writeLog("ControlFFIR","ResumePolling  -- start");
			Java_SDK_ResumePolling(m_hCamera);
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}

		PhotoGateUtil.writeLog("ControlFFIR","ResumePolling  -- finish, returnCode : " + String.valueOf(ret));
		return ret ;
	}

	/**
	 * 品名コード取得
	 */
	public long GetDeviceModelInfo(ModelInfo modelInfo) {
		long ret = 0;

		try {
			PhotoGateUtil.writeLog("ControlFFIR","SDK_GetDeviceModelInfo -- start");
			// modelInfo must not be null; its arrays are passed to native code and it is read
			// again in the log after the catch.
			ret = Java_SDK_GetDeviceModelInfo(m_hCamera, modelInfo.vendorExtensionDesc, modelInfo.wProductNameCharCode);
			// Any nonzero native result counts as failure here, unlike the -1 check in the other
			// wrappers.
			if (ret != 0) {
				throw new Exception();
			}
			// The product name is set only when the first character is nonzero, so an empty name
			// leaves the previous value.
			if (modelInfo.wProductNameCharCode[0] != 0) {
				modelInfo.setProductName(PhotoGateUtil.chageShortToString(modelInfo.wProductNameCharCode));
			}
		}
		catch(Exception e) {
			ret =  GetErrorNumber();
		}
		PhotoGateUtil.writeLog("ControlFFIR",String.format("SDK_GetDeviceModelInfo productName[%s] -- end", modelInfo.getProductNameWithNoSpace()));
		return ret ;
	}

	public static void setmMoving(boolean isMoving) {
		mMoving = isMoving;
	}

	/**
	 * notify() needs this object's monitor, which the inner block holds; the notify goes to the
	 * old Integer before the field is replaced, so waiters must be waiting on that same instance.
	 */
	public synchronized void releseGPSRoop(int inum){
		try{
			synchronized (isGPSSenderFlg){
				isGPSSenderFlg.notify();
				isGPSSenderFlg = inum;
			}
		} catch (Exception e){
			PhotoGateUtil.writeLog("GPSInfoSenderActivity",e.getMessage());
		}
	}

}
