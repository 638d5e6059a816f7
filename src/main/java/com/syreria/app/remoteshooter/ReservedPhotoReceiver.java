/*
 * Receives images that a camera has queued for transfer, through one process-wide instance that
 * drives the ControlFFIR instance from a single Handler. StartReservedPhotoReceive resets the
 * session flags, binds that Handler to the caller's Looper and registers it with the SDK, then
 * posts a start-open event. handleMessage then starts an AsyncOpenTask that calls Open repeatedly
 * and allows one retry after a network switch. It also reacts to SDK events by setting the
 * function mode, reading each image on a worker thread and saving it when the completion event
 * arrives. Session flags and counters are shared by the Looper thread, worker threads and the open
 * task, and the close, error and finish paths end in finishActivity, which detaches the SDK,
 * reports the received count to the parent Handler and records the session.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.CounterLogInformation;
import com.syreria.app.photo_receiver.ImageInformation;
import com.syreria.app.remoteshooter.notification.NotificationUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * 予約画像転送受信サービス
 *
 */
public class ReservedPhotoReceiver implements android.os.Handler.Callback, MemoryReleaseInterface{
	/**
	 * 予約画像転送受信ハンドラ.
	 */
	private Handler m_FFIRSDKHandler;
	/**
	 * Open失敗のリトライを行ったか否か.
	 * <LI>true：未実施
	 * <LI>false:実施済み
	 */
	public boolean m_OpenRetry = true;

	/**
	 * 接続開始イベントタイプ.
	 */
	private final int EVENTTYPE_START_OPEN = 0x68;
	/**
	 * 接続動作中イベントタイプ.
	 */
	private final int EVENTTYPE_OPEN_RUNNING = 0x69;
	/**
	 * 接続失敗イベントタイプ.
	 */
	public static final int EVENTTYPE_OPEN_FAILED = 0x6a;
	/**
	 * 画像受信画面表示イベントタイプ.
	 */
	public static final int EVENTTYPE_START_ACTIVITY = 0x6b;
	/**
	 * Sent to the parent by finishActivity, and posted to this class's own Handler by
	 * postFinishActivity, which delays it by EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME.
	 */
	public static final int EVENTTYPE_FINISH_ACTIVITY = 0x6f;
	/**
	 * Sent to the parent only from AsyncOpenTask, and only when Open returns 0.
	 */
	public static final int EVENTTYPE_OPEN_SUCCESS = 0x70;
	/**
	 * Passed to sendMessageDelayed, so it is a delay of 300 milliseconds before the finish event
	 * is handled.
	 */
	public static final long EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME = 300;
	/**
	 * Function強制変更イベントタイプ.
	 */
	private final int EVENTTYPE_FUNC_FORCE_CHANGED = 0x6c;
	/**
	 * カメラSelectedChanged変更イベントタイプ.
	 */
	private final int EVENTTYPE_FUNC_CAMERA_SELECTED = 0x6d;
	/**
	 * カメラ-local側のFunction Array次数の不一致イベントタイプ.
	 */
	private final int EVENTTYPE_FUNCTYPE_MISMATCH = 0x6e;
	/**
	 * ObjectHandle不要.
	 */
	private final int NO_REQUEST_OBJECT_HANDLE = -1;
	/**
	 * ObjectHandle要求.
	 */
	private final int REQUEST_OBJECT_HANDLE = 1;
	/**
	 * Handleの取得値.
	 */
	private int m_RequestObjectHandleValue = NO_REQUEST_OBJECT_HANDLE;
	/**
	 * カメラで選択されたファンクション.
	 */
	private int m_CameraSelectedFunction;
	/**
	 * 画像転送-予約画像転送を受信した時がtrue.
	 */
	private boolean m_IsReceivedAddImage = false;
	/**
	 * 転送が必要な画像がない場合.
	 */
	private final int NO_FILE_REQUEST_OBJECT_HANDLE = 0;
	/**
	 * カメラ接続時のFunction Array次数チェック用.
	 */
	private int m_CheckCameraFunction;
	/**
	 * OPEN時のfunctionType値.
	 */
	private int m_FunctionType = 0;

	/**
	 * 最後に設定されていたfunctionType値.
	 */
	private int m_TopMenuFunctionType = 0;

	/**
	 * functionコードが変更された時フラグ.
	 */
	private boolean m_ChangedFunctionFlag = false;

	/**
	 * Timeout argument passed to every Open call made by the open task.
	 */
	public static final int CAMERA_CONNECT_TIMEOUT = 3000;
    /**
     * Upper bound for openCount, so one open task normally makes attempts 1 through 4 before
     * reporting failure.
     */
    public static final int CAMERA_CONNECT_TIMES = 4;

	/**
	 * OPEN時のエラー種別 デバイスビジー.
	 */
	private final int OPEN_ERR_DEVICE_BUSY = 0;
	/**
	 * OPEN時のエラー種別 接続済み.
	 */
	private final int OPEN_ERR_ALREADY_OPEN = OPEN_ERR_DEVICE_BUSY + 1;
	/**
	 * OPEN時のエラー種別 接続タイムアウト.
	 */
	private final int OPEN_ERR_TIMEOUT = OPEN_ERR_ALREADY_OPEN + 1;
	/**
	 * OPEN時のエラー種別 その他理由.
	 */
	private final int OPEN_ERR_OTHER = OPEN_ERR_TIMEOUT + 1;
	/**
	 * コンテントチューザー.
	 */
	private final int REQUEST_CHOOSER = 1001;
	/**
	 * FILEのURI文字列.
	 */
	private final String URI_FILE = "file://";
	/**
	 * 受信保存先文字(ルート/Fujifilm/Photo Receiver).
	 */
	private final String RECEIVE_FOLDER = "/fujifilm/Photo Receiver";
	/**
	 * 画像受信完了イベントタイプ.
	 */
	private final int EVENTTYPE_RECEIVED_IMAGE_SUCCESS = 0xc9;
	/**
	 * 画像受信取消イベントタイプ.
	 */
	private final int EVENTTYPE_RECEIVED_IMAGE_FAILED = 0xca;
	/**
	 * WiFi切断イベントタイプ.
	 */
	private final int EVENTTYPE_WIFI_CHANGED = 0xcb;
	/**
	 * 接続終了開始イベントタイプ.
	 */
	public static final int EVENTTYPE_CLOSE = 0xcc;
	/**
	 * 画像受信イベントタイプ.
	 */
	private final int EVENTTYPE_RECEIVE_IMAGE = 0xcd;
	/**
	 * ストレージ容量不足エラーイベントタイプ.
	 */
	private final int EVENTTYPE_MEMORYFULL_ERROR = -102;
	/**
	 * 受信枚数制限.
	 */
	private final int RECEIVE_LIMIT = 30;
	/**
	 * 接続が必要無い場合、接続確認ダイアログ出さないようにする用.
	 */
	private final int UNDO_CONNECT_DLG_WAIT_TIME = 500;
	/**
	 * 受信枚数（開始時カメラより通知された予約画像数:負の時は未通知）.
	 */
	private int m_ReceiveImageStartCount = 0;
	/**
	 * 受信枚数（予約画像受信数）.
	 */
	private int m_ReceiveImageCount = 0;
	/**
	 * 受信処理が実行中か.
	 */
	private boolean m_IsRunning = false;
	/**
	 * カメラからの接続終了OKが通知されたか.
	 */
	private boolean m_IsConnectEnd = false;
	/**
	 * コンテクスト.
	 */
	private Context mContext;

	/**
	 * Session history store; finishActivity inserts one row per session that saved at least one
	 * image.
	 */
	private BTConnectHistoryDB mDB;
	/**
	 * 画像ファイルパス(RECEIVE_LIMIT分).
	 */
	private String [] m_ImageFilePaths = new String [RECEIVE_LIMIT];
	/**
	 * 画像受信中にTRUE.
	 */
	private boolean m_ReadingImageFlg = false;
	/**
	 * カメラ起因の切断を検知したらTRUE.
	 */
	private boolean m_IsDisconnected = false;
	/**
	 * 終了ボタンを押された時にTRUE.
	 */
	public boolean m_IsStopReceiving = false;
	/**
	 * 転送状態0の通知を受けて停止中の場合にTRUE.
	 */
	private boolean m_IsStopping = false;

	/**
	 * 親へのInterface.
	 */
	volatile Handler m_ParentHandler;

	volatile boolean m_StartOpen = false;

	/**
	 * 接続完了（Open成功）したか(フラグ).
	 * <LI>true:接続完了
	 * <LI>false:未接続状態（切断状態）
	 */
	volatile boolean m_SuccessOpen = false;

	/**
	 * 画像.
	 */
	private byte [] m_ReceivedImageData;

	/**
	 * 受信したサイズ.
	 */
	private int m_ReceivedImageSize;

	/**
	 * カメラのSSID.
	 */
	private String m_CameraSSID = "";

	/**
	 * 画像ファイル名(フルパス).
	 */
	private String m_ImageFilePath;

	/**
	 * Session start time taken in StartReservedPhotoReceive, and stored with the end time in the
	 * history row.
	 */
	private long m_StartDate;

	/**
	 * Camera MAC address read at start; it is the key of the connection history row written when
	 * the function mode event arrives.
	 */
	private String m_DistMacAddress;
    /**
     * Failure text from the last EVENTTYPE_OPEN_FAILED, kept so the retry thread can forward it to
     * the parent; the retry thread clears it when done.
     */
    private String m_MsgObj;
    /**
     * The arg1 of the function mode event; 18 is the only value handled as the expected mode.
     */
    private int m_MsgArg1;
    public static boolean m_doInBackground;
    /**
     * Current connection task; it is replaced on each EVENTTYPE_START_OPEN after the previous one
     * is cancelled, and cancelled by setTransferState(0).
     */
    private AsyncOpenTask m_OpenTask;

	private Runnable m_CloseRunnable;
	/**
	 * ReservedPhotoReceiverのロックに使用するObject.
	 */
	private static Object lockObj = new Object();
	/**
	 * ReservedPhotoReceiverのインスタンス.
	 */
	private static ReservedPhotoReceiver s_ReservedPhotoReceiver = new ReservedPhotoReceiver();

	/**
	 * Shared SDK instance, set in StartReservedPhotoReceive and fetched again by the open task if
	 * it is still null.
	 */
	private ControlFFIR m_FFIRSDK;

	/**
	 * Tag for class name which is used by ADB.
	 */
	private static final String LOG_TAG = "ReservedPhotoReceiver";

	/**
	 *
	 * @return 自分のインスタンス
	 */
	public static ReservedPhotoReceiver GetInstance() {
		// Created once when the class loads and never replaced, so every caller shares the same
		// flags, counters and Handler.
		return s_ReservedPhotoReceiver;
	}

	// コンストラクタ
	private ReservedPhotoReceiver() {
	}

	/**
	 * Only state 0 acts, and only once per session: m_IsStopping blocks repeats until
	 * StartReservedPhotoReceive clears it. Setting it makes checkProcessContinuable end a running
	 * open task before its next Open, and cancel(true) interrupts the task's thread.
	 */
	public void setTransferState(int state){
		PhotoGateUtil.writeLogBuildTypeDebug("transferState = "+ state);
		if(m_IsStopping == false){
			if(state == 0){
				m_IsStopping = true;
				setNotRunning();
				m_SuccessOpen = false;
				if(m_OpenTask != null){
				    PhotoGateUtil.writeLog(LOG_TAG, "Cancel Open Task.");
					m_OpenTask.cancel(true);
				}
			}
		}
	}

	public boolean isRunning(){
		return m_IsRunning;
	}

	/**
	 * True from a 0 result of Open until finishActivity or setTransferState(0); case 7 closes at
	 * once only when this flag and m_IsRunning are both true.
	 */
	public boolean isSuccessOpen(){
		return m_SuccessOpen;
	}

    /**
     * 予約画像転送受信開始.
     */
    public void StartReservedPhotoReceive(Handler mHandler, Context mContext, String cameraSSID) {
        // Must be called on a thread with a Looper, because new Handler(this) binds to the
        // caller's Looper and every SDK event is handled there. A call made while m_IsRunning is
        // set is ignored, so the previous session must reach setNotRunning first.
        PhotoGateUtil.writeLog(LOG_TAG, "---> StartReservedPhotoReceive");
        try {
            // 起動状態確認
            if (m_IsRunning) {
                PhotoGateUtil.writeLog(LOG_TAG, "   StartReservedPhotoReceive already called");
                return;
            }
            m_IsRunning = true;
            m_IsDisconnected = false;
            m_IsStopping = false;
            mDB = BTConnectHistoryDB.getInstance(mContext);
            this.mContext = mContext;
            // リトライフラグ初期化
            m_OpenRetry = true;
            m_IsStopReceiving = false;
            // Get Camera Mac Address
            m_DistMacAddress = RemoteShooterUtil.getCameraApMacAddress();
            // Fixed function type kept as the last top-menu value for this receiver.
            m_TopMenuFunctionType = 15;
            m_ParentHandler = mHandler;
            m_FFIRSDKHandler = new Handler(this);
            m_FFIRSDK = ControlFFIR.GetInstance();
            // The same Handler is registered both as service handler and as regular handler, so
            // every SDK callback arrives in handleMessage.
            m_FFIRSDK.SetServeiceHandler(m_FFIRSDKHandler);
            m_FFIRSDK.SetHandler(m_FFIRSDKHandler);
            m_FFIRSDK.initSDK();

            m_CameraSSID = cameraSSID;
            Log.d(LOG_TAG, "OPEN開始");
            // 初期化
            Message msg = Message.obtain();
            m_StartDate = new Date().getTime();
            m_ReceiveImageCount = 0;
            // Open is not called here: handleMessage starts AsyncOpenTask for this event, which
            // keeps the blocking Open calls off the Looper thread.
            msg.what = EVENTTYPE_START_OPEN;
            m_FFIRSDKHandler.sendMessage(msg);
        } catch (Exception e) {
            PhotoGateUtil.writeLog(LOG_TAG, e);
            Log.d(LOG_TAG, e.getLocalizedMessage());
        }
        PhotoGateUtil.writeLog(LOG_TAG, "<--- StartReservedPhotoReceive");
    }

	/**
	 * 予約画像転送の続行判断を行う.
	 *
	 * @return Open処理を続行するか
	 */
	private boolean checkProcessContinuable() {
		// Conditions are checked in this order: a camera disconnect closes the SDK session, while
		// a user stop or transfer state 0 only resets network status; each of the three also
		// clears the running flag. Example: with both m_IsDisconnected and m_IsStopReceiving set,
		// only the Close branch runs.
		boolean ret = true;
		if (m_IsDisconnected) {
			PhotoGateUtil.writeLog(LOG_TAG, "Open - Disconnected");
			setNotRunning();
			m_FFIRSDK.Close();
			ret = false;
		} else if (m_IsStopReceiving) {
			PhotoGateUtil.writeLog(LOG_TAG, "Open - StopReceivig");
			setNotRunning();
			m_FFIRSDK.resetNetWorkStatus(null);
			ret = false;
		} else if (m_IsStopping) {
			PhotoGateUtil.writeLog(LOG_TAG, "Open - TransferState = 0");
			setNotRunning();
			m_FFIRSDK.resetNetWorkStatus(null);
			ret = false;
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * 各イベントごとの処理.
	 *
	 * @param msg 受信メッセージ
	 * @return true:処理したことを通知 false：何もしていないので他の処理へ
	 */
	@Override
	public boolean handleMessage(final Message msg) {

		// Runs on the Looper thread of the Handler built at start. Events come both from the SDK
		// and from this class's own sendMessage calls, so slow work is moved to threads or the
		// open task. Always returns false; because the Handler was built with only this callback,
		// the Handler's own default handleMessage then runs, and it does nothing.
		PhotoGateUtil.callbackWriteLog(LOG_TAG, msg.what);
		// 終了アイコン押下中
		if(m_IsStopReceiving && (msg.what == 15 || msg.what == 1 || msg.what == EVENTTYPE_RECEIVE_IMAGE || msg.what == 47)){
			PhotoGateUtil.writeLog(LOG_TAG, "停止ボタンが押下されたため処理停止");
			return false;
		}

		switch (msg.what) {
		// カメラやSDKでのエラー
		case -1:
			try{
				PhotoGateUtil.writeLog("カメラやSDKでエラー発生", "エラー " + Long.toHexString(m_FFIRSDK.GetErrorNumber()));
				// Error number 8193 is rerouted as a message to case 7, which leaves an open still
				// in progress to fail on its own. Any other error marks the camera disconnected
				// and ends the session at once.
				if(m_FFIRSDK.GetErrorNumber() == 8193L){
					Message msg2 = Message.obtain();
					msg2.what = 7;
					m_FFIRSDKHandler.sendMessage(msg2);
				}
				else{
					m_IsDisconnected = true;
					// closeを呼び出し、終了処理を行う
					m_FFIRSDK.Close();
					postFinishActivity();
				}
			}catch(Exception e){
				PhotoGateUtil.writeLog("カメラorSDKエラー", e);
			}catch(OutOfMemoryError e){
				PhotoGateUtil.writeLog("カメラorSDKエラー", e);
			}
			break;
		// 画像受信の開始
		case EVENTTYPE_RECEIVE_IMAGE:
			try {
			// Reading runs on a new thread so the Looper stays free for the completion event and
			// stop requests; the worker reports back only through messages.
			Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Log.d(LOG_TAG, "ReadImageInfo");
							ImageInformation info = new ImageInformation();
							if (0 == m_FFIRSDK.ReadImageInfo(0x01, null, info)) {
								long memorySize = info.dataSize;
								// 受信する画像サイズ以上の空きがストレージにない場合はエラー
								if(PhotoGateUtil.getAvailableStorageSize() < memorySize){
									Message	msg = Message.obtain();
									msg.what = EVENTTYPE_MEMORYFULL_ERROR;
									m_FFIRSDKHandler.sendMessage(msg);
									PhotoGateUtil.writeLog("画像受信", "メモリフルエラー");
									return;
								}
								// dataSize is cast to int for the array length. The buffer is kept
								// in a field because case 6 later saves it on the Looper thread.
								m_ReceivedImageSize = (int) info.dataSize;
								m_ReceivedImageData = new byte [m_ReceivedImageSize];

								// Lets stopReceiving see that a read is in progress so it can call
								// CancelReadImage; case 6 clears the flag.
								m_ReadingImageFlg = true;
								PhotoGateUtil.writeLog(LOG_TAG, "Start ReadImage:" + m_ReceivedImageSize + "(size)");
	 							// A successful ReadImage only posts an event that is logged; the
	 							// file is saved when the SDK's completion event (case 6) arrives.
	 							if (0 == m_FFIRSDK.ReadImage(0x01, m_ReceivedImageData, m_ReceivedImageSize)) {
									Message	msg1 = Message.obtain();
									msg1.what = EVENTTYPE_RECEIVED_IMAGE_SUCCESS;
									m_FFIRSDKHandler.sendMessage(msg1);
								} else {
									throw new Exception("画像取得に失敗しました。");
								}
							} else {
								throw new Exception("画像情報取得に失敗しました。");
							}

						} catch (Exception e) {
							// Any failure, including an OutOfMemoryError from the buffer
							// allocation, becomes EVENTTYPE_RECEIVED_IMAGE_FAILED, which is only
							// logged.
							Message msg1 = Message.obtain();
							msg1.what = EVENTTYPE_RECEIVED_IMAGE_FAILED;
							m_FFIRSDKHandler.sendMessage(msg1);
							PhotoGateUtil.writeLog("画像受信", e);
						} catch (OutOfMemoryError e) {
							Message msg1 = Message.obtain();
							msg1.what = EVENTTYPE_RECEIVED_IMAGE_FAILED;
							m_FFIRSDKHandler.sendMessage(msg1);
							PhotoGateUtil.writeLog("画像受信", e);
						}
					}
				});
				thread.start();
			} catch (Exception e) {
				PhotoGateUtil.writeLog("画像受信", e);
			} catch (OutOfMemoryError e) {
				PhotoGateUtil.writeLog("画像受信", e);
			}
			break;
		// 画像受信完了
		case 6:
			try {
				Log.d(LOG_TAG, "画像受信完了");
				m_ReadingImageFlg = false;
				boolean isValidImage = true;
				// Only product names accepted by isSupportValidateImageCheckProduct are validated;
				// images from other cameras are saved without the check.
				if (PhotoGateUtil.isSupportValidateImageCheckProduct(m_FFIRSDK.getCameraProductName())) {
					isValidImage = PhotoGateUtil.validateImageFileOnMemory(m_ReceivedImageData, m_ReceivedImageSize);
				}
				if (isValidImage) {
					String filePath = PhotoGateUtil.saveImageFile(m_ReceivedImageData, m_ReceivedImageSize);
					// 受信バッファを解放
					m_ReceivedImageData = new byte[]{-8, -97};
					if (filePath == null) {
						// A null path is treated as a storage shortage: the camera is closed
						// unless it is already disconnected, and finish is posted.
						memoryFullError();
					} else {
						// The file is registered with the content resolver only when isOverR is
						// false and either isOverQ or isSaveSDCard is false. Example: when isOverR
						// is true it is never inserted here.
						if ((!PhotoGateUtil.isOverQ() || !PhotoGateUtil.isSaveSDCard()) && !PhotoGateUtil.isOverR()) {
							PhotoGateUtil.ContentResolverInsert(m_FFIRSDK.getContext(), filePath, "image/jpeg");
						}
						m_ImageFilePath = filePath;
						// This count is later sent with the close message, traced, and written to
						// the history row.
						m_ReceiveImageCount++;
						// 3145728 is 3 × 1024 × 1024, so the flag is true for images smaller than
						// 3 MiB.
						FirebaseEventHandler.set3MCompressionON(m_ReceivedImageSize < 3145728);
						FirebaseEventHandler.addReceivedImageNum(1);
					}
				} else {
					m_ReceivedImageData = new byte[]{-8, -97};
				}
			} catch (Exception e) {
				PhotoGateUtil.writeLog("本画像転送完了", e);
			} catch (OutOfMemoryError e) {
				PhotoGateUtil.writeLog("本画像転送完了", e);
			}
			break;
		// カメラからのClose要求
		case 7:
			try {
				PhotoGateUtil.writeLog(LOG_TAG, "カメラからのClose要求を受信");
				PhotoGateUtil.writeLog(LOG_TAG, "(m_IsRunning, SuccessOpen) = (" + m_IsRunning + ", " + m_SuccessOpen + ")");
				// Set first so that a running open task sees it in checkProcessContinuable and
				// closes itself; the Close here happens only once Open has succeeded.
				m_IsDisconnected = true;
				if(m_IsRunning && m_SuccessOpen){
					m_FFIRSDK.Close();
					postFinishActivity();
				}
				else{
					PhotoGateUtil.writeLog(LOG_TAG, "Open処理中であれば、Open処理エラーに任せる");
				}
			} catch (Exception e) {
				PhotoGateUtil.writeLog("カメラからのClose要求を受信", e);
			}
			break;
		case 1:
			PhotoGateUtil.writeLog(LOG_TAG, "予約画像受信開始");
			m_IsReceivedAddImage = true;
			// Chains to EVENTTYPE_RECEIVE_IMAGE through the queue instead of a direct call, so the
			// stop guard at the top is applied again.
			Message receiveMsg = Message.obtain();
			receiveMsg.what = EVENTTYPE_RECEIVE_IMAGE;
			m_FFIRSDKHandler.sendMessage(receiveMsg);
			break;
		case 15:
			PhotoGateUtil.writeLog(LOG_TAG, "予約画像送信時の画像ハンドルのチェック(SDK_EVENTTYPE_IMAGE_RECEIVE)");
			// Sets bit 0x10 of the function check mask. The requested handle value becomes 0 when
			// the camera reports zero images, and 1 otherwise.
			m_CheckCameraFunction |= 0x10;
			if (msg.arg1 == 0x00) {
				PhotoGateUtil.writeLog(LOG_TAG, "フォトレシーバー 受信可能枚数0枚");
				m_RequestObjectHandleValue = NO_FILE_REQUEST_OBJECT_HANDLE;
			} else {
				m_RequestObjectHandleValue = REQUEST_OBJECT_HANDLE;
			}
			break;
		// 予約画像数の通知
		case 47:
			// m_ReceiveImageStartCount is -1 after a successful Open, so only the first count of
			// the session is kept and traced. Example: notices of 5 then 4 reach the parent as
			// (arg1, arg2) = (5, 5) and then (4, 5).
			if (m_ReceiveImageStartCount < 0) {
				m_ReceiveImageStartCount = msg.arg1;
				TraceUtility.sendTraceCategoryWithEvent(mContext,
						TraceDefinition.GACategory.RESERVEDPHOTORECEIVER,
						TraceDefinition.GAAction.RESERVEDPHOTORECEIVER_RESERVED_NUM,
						"" + m_ReceiveImageStartCount);
			}
			PhotoGateUtil.writeLog(LOG_TAG, String.format("予約画像数通知[%d]", msg.arg1));
			Message countMsg = Message.obtain();
			countMsg.what = 47;
			countMsg.arg1 = msg.arg1;
			countMsg.arg2 = m_ReceiveImageStartCount;
			m_ParentHandler.sendMessage(countMsg);
			break;
		// ロック待ちスレッドの解放
		case 5:
			try{
				// Blocks the Looper thread for 50 ms before waking the waiter. msg.obj must be the
				// object another thread waits on, since synchronizing on a null obj throws.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			synchronized(msg.obj){
				msg.obj.notify();
				PhotoGateUtil.writeLog("画像受信", "lock release");
			}
			break;
		case EVENTTYPE_RECEIVED_IMAGE_SUCCESS:
			PhotoGateUtil.writeLog(LOG_TAG, "ReadImage Success");
			break;
		case EVENTTYPE_RECEIVED_IMAGE_FAILED:
			PhotoGateUtil.writeLog(LOG_TAG, "ReadImage Failed");
			break;
		case EVENTTYPE_WIFI_CHANGED:
			PhotoGateUtil.writeLog(LOG_TAG, "Change WiFi");
			// No break: a Wi-Fi change falls through to the close path after marking the camera
			// disconnected. closeWhat keeps 0xcb, so the parent can tell it apart from a user
			// close.
			m_IsDisconnected = true;
		case EVENTTYPE_CLOSE:
			final int closeWhat = msg.what;
			// Close runs on a new thread. After it returns, the parent gets the original event
			// code with the received count as obj, and finishActivity then runs on the same
			// thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					PhotoGateUtil.writeLog(LOG_TAG, "接続終了通知");
					m_IsConnectEnd = true;
					PhotoGateUtil.writeLog(LOG_TAG, "Close - Start");
					m_FFIRSDK.Close();
					PhotoGateUtil.writeLog(LOG_TAG, "Close - End");
					Message	closeMsg = Message.obtain();
					closeMsg.what = closeWhat;
					closeMsg.obj = m_ReceiveImageCount;
					TraceUtility.sendTraceCategoryWithEvent(mContext,
							TraceDefinition.GACategory.RESERVEDPHOTORECEIVER,
							TraceDefinition.GAAction.RESERVEDPHOTORECEIVER_RECEIVED_NUM_PICTURE,
							m_ReceiveImageCount + "");

					m_ParentHandler.sendMessage(closeMsg);
					finishActivity();
				}
			}).start();
			break;
		case EVENTTYPE_START_ACTIVITY:
			PhotoGateUtil.writeLog(LOG_TAG, "Reserved Recieve Starting.");
			PhotoGateUtil.writeLog(LOG_TAG, "画像受信画面表示");
			Message msg2 = Message.obtain();
			msg2.what = EVENTTYPE_START_ACTIVITY;
			m_ParentHandler.sendMessage(msg2);
			PhotoGateUtil.writeLog(LOG_TAG, "Reserved Recieve Started.");
			break;
		case EVENTTYPE_START_OPEN:
			// 実行中の接続タスクがあれば取り消してから接続処理を開始する
			AsyncOpenTask OpenTask = m_OpenTask;
			if (OpenTask != null) {
				OpenTask.cancel(true);
				m_OpenTask = null;
			}
			m_OpenTask = new AsyncOpenTask();
			m_OpenTask.execute();
			break;
		case 11:
			PhotoGateUtil.writeLog(LOG_TAG, "ファンクションモード設定");
			m_MsgArg1 = msg.arg1;
			// Only arg1 18 is accepted. The history row is written with function type 15 before
			// the mode is set: the row for this MAC is updated if it exists, otherwise one is
			// inserted.
			if (m_MsgArg1 == 18) {
				m_CameraSelectedFunction = 16;
			}
			m_FunctionType = 15;
			ConnectHistoryDB connectDB = ConnectHistoryDB.getInstance(m_FFIRSDK.getContext());
			// Exist MAC in The DB yet? if exist, update it.
			if (connectDB.exists(m_DistMacAddress) == true) {
				connectDB.update(m_DistMacAddress, m_FunctionType);
				PhotoGateUtil.writeLog(LOG_TAG, "History DB UPDATE MAC=" + m_DistMacAddress);
			} else {
				connectDB.insert(m_DistMacAddress, m_FunctionType);
				PhotoGateUtil.writeLog(LOG_TAG, "History DB INSERT MAC=" + m_DistMacAddress);
			}
			// ファンクションモード設定
			PhotoGateUtil.writeLog(LOG_TAG, "Set Function Mode Start");
			if (m_MsgArg1 == 18) {
				PhotoGateUtil.writeLog("フォトレシーバー", "予約画像送信モードをカメラに通知");
				long result = m_FFIRSDK.SetFunctionMode(18);
				PhotoGateUtil.writeLog("フォトレシーバー", "カメラモードを設定 " + result);
				// カメラ側タイムアウト
				if (result == 8194L) {
					PhotoGateUtil.writeLog(LOG_TAG, "カメラ側タイムアウト");
					m_FFIRSDK.resetNetWorkStatus(null);
					break;
				} else if (result != 0) {
					if (ControlFFIR.isClosedFlg() == false) {
						PhotoGateUtil.writeLog(LOG_TAG, "【障害】カメラモード設定失敗");
						m_FFIRSDK.Close();
						postFinishActivity();
					}
					break;
				}
				PhotoGateUtil.writeLog(LOG_TAG, "Set Function Mode End");
				// サービスバージョンを取得しLogへ書き込む
				PhotoGateUtil.writeLog(LOG_TAG, "Get Function Version Start");
				ArrayList<Long> mapFuncName = new ArrayList<Long>();
				PhotoGateUtil.writeLog(LOG_TAG, "「予約画像送信」モードのバージョン情報を取得");
				mapFuncName = m_FFIRSDK
						.GetFunctionVersion(57126);
				// GetFunctionVersion returns a status at index 0 and the version at index 1; the
				// version is traced as hex only when the status is 0.
				long ret = mapFuncName.get(0);
				long serviceVersion = mapFuncName.get(1);
				TraceDefinition.GAAction action = TraceDefinition.GAAction.INFO_RESERVEDPHOTORECEIVER_VER;
				PhotoGateUtil.writeLog(LOG_TAG, "バージョン" + String.valueOf(serviceVersion));
				if (ret == 0) {
					if (action != null) {
						TraceUtility.sendTraceCategoryWithEvent(mContext, TraceDefinition.GACategory.INFO, action,
								PhotoGateUtil.getLongToHexStr(serviceVersion));
					}
				}
				PhotoGateUtil.writeLog(LOG_TAG, "Get Function Version End");
				// サービスバージョンを通知する
				PhotoGateUtil.writeLog(LOG_TAG, "「予約画像送信」モードのバージョンを通知");
				PhotoGateUtil.writeLog(LOG_TAG, "Set Function Version Start");
				m_FFIRSDK.SetFunctionVersion(57126,
						PhotoGateUtil.RESERVED_PHOTO_RECEIVER_VERSION);
				PhotoGateUtil.writeLog(LOG_TAG, "Set Function Version End");
				PhotoGateUtil.setCameraSSID(this.m_CameraSSID);
				// Get Counter Log Info
				CounterLogInformation counterLogInfo = new CounterLogInformation();
				boolean successCounterLogInfo = m_FFIRSDK.getCounterLogInfo(counterLogInfo);
				if (successCounterLogInfo) {
					TraceUtility.sendCounterLogInfomation(RemoteshooterApplication.getRemoteshooterApplicationContext(),
					                                      counterLogInfo);
				}
				// Reached only after the mode was set; the event makes handleMessage ask the
				// parent to show the receiving screen.
				m_FFIRSDKHandler.sendEmptyMessage(EVENTTYPE_START_ACTIVITY);
			}
			// 想定外のカメラモードを受け取った場合にはエラー処理
			else {
				// 障害
				PhotoGateUtil.writeLog(LOG_TAG, "【障害】未知のカメラモードを受け取った");
				// For any other mode value, the SDK is told mode 7 and closed, and no finish is
				// posted here.
				m_FFIRSDK.SetFunctionMode(7);
				PhotoGateUtil.writeLog(LOG_TAG, "【障害】カメラモードに相違");
				m_FFIRSDK.Close();
			}
			break;
		case 44:
		case 45:
			break;
		case EVENTTYPE_OPEN_FAILED:
			PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続(OPEN)失敗: " + (String)msg.obj);
			// On the first failure of a session, m_OpenRetry is cleared, resetAPLaunch runs, and a
			// thread waits 100 ms and calls chgEnableNetwork. If that succeeds, a new
			// EVENTTYPE_START_OPEN starts a fresh task with up to 4 attempts; otherwise the
			// failure goes to the parent. A second failure skips the retry, reports at once and
			// detaches the SDK from this Handler.
			m_MsgObj = (String)msg.obj;
			// リトライの場合
			if (m_OpenRetry == true) {
				// 接続リトライフラグ設定
				m_OpenRetry = false;
				// APLaunch終了処理
				m_FFIRSDK.resetAPLaunch();
				// 少し待ってからネットワークを切り替えて再接続する
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(100);
							// 接続リトライ
							if (m_FFIRSDK.chgEnableNetwork()) {
								Message messageAdded = Message.obtain();
								messageAdded.what = EVENTTYPE_START_OPEN;
								m_FFIRSDKHandler.sendMessage(messageAdded);
							} else {
								// リトライできない場合は、サービスにエラーを通知する
								PhotoGateUtil.writeLog(LOG_TAG, "リトライエラー：Open失敗をServiceへ通知");
								Message messageAdded = Message.obtain();
								messageAdded.what = EVENTTYPE_OPEN_FAILED;
								messageAdded.obj = m_MsgObj;
								m_ParentHandler.sendMessage(messageAdded);
								setNotRunning();
								if (m_FFIRSDK != null) {
									m_FFIRSDK.SetHandler(null);
									m_FFIRSDK.SetActivity(null);
								}
							}
							m_MsgObj = null;
						}
						catch (Exception  e1) {
						}
					}
				}).start();
			} else {
				// リトライしない場合は、サービスにエラーを通知する
				PhotoGateUtil.writeLog(LOG_TAG, "リトライエラー：Open失敗をServiceへ通知");
				Message messageAdded = Message.obtain();
				messageAdded.what = EVENTTYPE_OPEN_FAILED;
				messageAdded.obj = m_MsgObj;
				m_ParentHandler.sendMessage(messageAdded);
				setNotRunning();
				if (m_FFIRSDK != null) {
					m_FFIRSDK.SetHandler(null);
					m_FFIRSDK.SetActivity(null);
				}
			}
			break;

		case EVENTTYPE_MEMORYFULL_ERROR:
			cameraStrageFull();
			break;

		case 8194:
			// Forwarded to the parent as a bare event with no arguments.
			Message	msg1 = Message.obtain();
			msg1.what = 8194;
			m_ParentHandler.sendMessage(msg1);
			break;
		case EVENTTYPE_FINISH_ACTIVITY:
			// Normally reached 300 ms after postFinishActivity.
			PhotoGateUtil.writeLog(LOG_TAG, "Close End");
			TraceUtility.sendTraceCategoryWithEvent(mContext,
					TraceDefinition.GACategory.RESERVEDPHOTORECEIVER,
					TraceDefinition.GAAction.RESERVEDPHOTORECEIVER_RECEIVED_NUM_PICTURE,
					m_ReceiveImageCount + "");
			finishActivity();
			break;
		default:
			PhotoGateUtil.writeLog("フォトレシーバー", String.format("%s%s%s",
					"カメラから想定外のイベント受信(メッセージ番号:", String.valueOf(msg.what), ")"));
			break;
		}
		return false;
	}

	private enum CloseKey {
		limit, memoryFull, other
	};

	/**
	 * ストレージ容量不足エラー処理.
	 */
	private void memoryFullError() {
		// Used when saving returns no path; cameraClose skips Close if the camera has already
		// disconnected.
		cameraClose();
		postFinishActivity();
	}

	/**
	 * カメラメモリフルによるエラー処理.
	 */
	private void cameraStrageFull() {
		// Storage full on the camera side: shows a notification, closes the SDK and posts finish.
		NotificationUtils.notifyReservedRecieveError(m_FFIRSDK.getContext(),
			m_FFIRSDK.getContext().getResources().getText(R.string.M_MSG_WINDOW_STRAGE_FULL).toString());
		m_FFIRSDK.Close();
		postFinishActivity();
	}

	/**
	 * 終了.
	 */
	private void close() {
		finishActivity();
	}

	/**
	 * 終了(Service停止)時に使用.
	 */
	public void postFinishActivity() {
		 // The temporary Handler binds to the caller's Looper, so the caller needs one. It only
		 // defers sending EVENTTYPE_FINISH_ACTIVITY to m_FFIRSDKHandler with a 300 ms delay, and
		 // handling that event calls finishActivity.
		 final android.os.Handler handler = new android.os.Handler();
		 handler.post(new Runnable () {
			public void run () {
				Message msg = Message.obtain();
				msg.what = EVENTTYPE_FINISH_ACTIVITY;
				PhotoGateUtil.writeLog(LOG_TAG, "postFinishActivity");
				m_FFIRSDKHandler.sendMessageDelayed(msg, EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME);
			}
			});
	}

	/**
	 * カメラとの接続を切る.
	 */
	private void cameraClose() {
		if (m_IsDisconnected == false) {
			m_FFIRSDK.Close();
		}
		PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続のクローズ");
	}

	/**
	 * 終了.
	 */
	private void finishActivity() {
		PhotoGateUtil.writeLog(LOG_TAG, "---> finishActivity");
		// Detaches this Handler from the SDK first, so no further SDK events reach handleMessage
		// after the session ends.
		if (m_FFIRSDK != null) {
			m_FFIRSDK.SetHandler(null);
			m_FFIRSDK.SetActivity(null);
			m_FFIRSDK.resetNetWorkStatus(null);
		}
		System.gc();

		BTManagerRepository.INSTANCE.clearWlanCamera();

		// The parent receives EVENTTYPE_FINISH_ACTIVITY with the received count as obj; after that
		// the running and open flags are cleared.
		Message msg = Message.obtain();
		msg.what = EVENTTYPE_FINISH_ACTIVITY;
		msg.obj = m_ReceiveImageCount;
		m_ParentHandler.sendMessage(msg);

		setNotRunning();
		m_SuccessOpen = false;

		// Sessions that saved no image leave no history row; 2 is passed as the row's third value.
		if (m_ReceiveImageCount > 0) {
			long endTime = new Date().getTime();
			mDB.insert(m_StartDate, endTime,
					2,
					m_ReceiveImageCount);
		}
		// Analytics uses the no-product camera data when it exists, otherwise the selected camera
		// info, and sends nothing when both are null.
		if(BTManagerUtil.getNoProductCameraData() != null) {
			FirebaseEventHandler.sendReservedPhotoReceiverInfo(
					FirebaseEventHandler.createFirebaseKeyInfo(
							BTManagerUtil.getNoProductCameraData().mCameraProductName, "", "", "", -1));
		} else {
			BTManagerService.BTCameraInfo tmpCameraInfo = PhotoGateUtil.getSelectedBTCameraInfo();
			if(tmpCameraInfo != null)
			{
				FirebaseEventHandler.sendReservedPhotoReceiverInfo(
						FirebaseEventHandler.createFirebaseKeyInfo(
								tmpCameraInfo.productName, tmpCameraInfo.firmwareVersion, tmpCameraInfo.lenseProductName,
								tmpCameraInfo.lenseFirmwareVersion, tmpCameraInfo.bleProtocolVersion));
			}
		}

		PhotoGateUtil.writeLog(LOG_TAG, "<--- finishActivity");
	}

	@Override
	public void memoryRelease() {
		// Releasing memory runs the full session finish, including the parent notification.
		finishActivity();
	}

	/**
	 * 受信終了ボタン押下処理.
	 */
	public void stopReceiving(Activity activity) {
		// ２回動かさない.
		if(m_IsStopReceiving){
			// The guard stops a second press from repeating the close and the traces; only
			// StartReservedPhotoReceive clears the flag.
			return;
		}

		m_IsStopReceiving = true;

		// 接続切断
		BTManagerRepository.INSTANCE.setStoppedAutoTransferCamera();

		// 受信中に終了を押下された場合、画像受信をcancel
		if(m_ReadingImageFlg){
			// Cancelling the read lets the worker thread end, and the stop guard in handleMessage
			// blocks any new read.
			m_FFIRSDK.CancelReadImage();
		}

		Message msg = Message.obtain();
		// The close goes through the Handler, so the actual Close and finish run on the thread
		// started for EVENTTYPE_CLOSE.
		msg.what = EVENTTYPE_CLOSE;
		m_FFIRSDKHandler.sendMessage(msg);

		TraceUtility.sendTraceCategoryWithEvent(activity,
		                                        TraceDefinition.GACategory.DISCONNECT,
		                                        TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
		                                        TraceDefinition.GALabel.DISCONNECT_DISCONNECT.getString());
		TraceUtility.sendAllTrace(activity);

		PhotoGateUtil.writeLog(LOG_TAG, "接続終了");
	}

	private void setNotRunning() {
		m_IsRunning = false;
		// Clearing the flag lets StartReservedPhotoReceive run again; the auto-transfer camera ID
		// in the repository is reset at the same time.
		BTManagerRepository.INSTANCE.setAutoTransferCameraID("");
	}

	/**
	 * 接続実行タスク.
	 */
	private class AsyncOpenTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Attempt counter, starting at 1 for every new task.
		 */
		int openCount = 1;
		@Override
		protected Void doInBackground(Void... params) {
			Message msg = Message.obtain();
			if (m_FFIRSDK == null) {
				m_FFIRSDK = ControlFFIR.GetInstance();
			}
			m_FFIRSDK.clearRetrySetting();
			long result = 0;
			boolean isOpenRejected = false;
			while (openCount <= CAMERA_CONNECT_TIMES ||  isCancelled()) {
				PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続開始" + openCount);
				// Service、SDK共に終了されていた場合に接続処理を行わない
				if (checkProcessContinuable() == false  && !isCancelled()) {
					PhotoGateUtil.writeLog(LOG_TAG, "予約画像転送:Open処理中断 openCount(" + String.valueOf(openCount) + ")");
					PhotoGateUtil.writeLogBuildTypeDebug("予約画像転送:Open処理中断 openCount(" + String.valueOf(openCount) + ")");
					return null;
				}
				PhotoGateUtil.writeLog(LOG_TAG, "FFIRSDK Open - START" + openCount);
				PhotoGateUtil.writeLogBuildTypeDebug("FFIRSDK Open - START" + openCount);
				result = m_FFIRSDK.Open(PhotoGateUtil.getName(), CAMERA_CONNECT_TIMEOUT);
				PhotoGateUtil.writeLog(LOG_TAG, "FFIRSDK Open - END" + openCount);
				PhotoGateUtil.writeLogBuildTypeDebug("FFIRSDK Open - END" + openCount);
				// Results 59, 63 and 64 end the loop at once without more attempts and clear the
				// running flag; they also trigger the failed-session analytics below.
				if (result == 59L || result == 63L || result == 64L) {
					setNotRunning();
					m_FFIRSDK.resetNetWorkStatus(null);
					isOpenRejected = true;
					break;
				} else if (checkProcessContinuable() == false || isCancelled()) {
				// 自動転送予約設定後すぐに停止を押すと接続前にここに入ります
					PhotoGateUtil.writeLog(LOG_TAG, "予約画像転送:Open処理中断 openCount(" + String.valueOf(openCount) + ")");
					PhotoGateUtil.writeLogBuildTypeDebug("予約画像転送:Open処理中断 openCount(" + String.valueOf(openCount) + ")");
					if (0 == result) {
						m_FFIRSDK.Close();
					}
					return null;
				} else {
					// 接続完了
					if (0 == result) {
						m_SuccessOpen = true;
						// Setting -1 marks the reserved image count as not yet reported, which
						// case 47 relies on.
						m_ReceiveImageStartCount = -1;
						m_ParentHandler.sendEmptyMessage(EVENTTYPE_OPEN_SUCCESS);
						Log.d(LOG_TAG, "カメラ接続完了");
						return null;
					}
					// Example: after four non-zero results, openCount reaches 5, the loop ends,
					// and the last result decides whether a failure is reported.
					openCount++;
				}
			}
			if (isOpenRejected && BTManagerUtil.getNoProductCameraData() == null) {
				BTManagerService.BTCameraInfo tmpCameraInfo = PhotoGateUtil.getSelectedBTCameraInfo();
				if (tmpCameraInfo != null) {
					if (tmpCameraInfo.isBLESupportCamera() == false) {
						FirebaseEventHandler.sendFailedOpenSessionWLANCamera(
								FirebaseEventHandler.createFirebaseKeyInfo(
										tmpCameraInfo.productName, tmpCameraInfo.firmwareVersion, tmpCameraInfo.lenseProductName,
										tmpCameraInfo.lenseFirmwareVersion, tmpCameraInfo.bleProtocolVersion));
					}else{
						FirebaseEventHandler.sendFailedOpenSessionBLECamera(
								FirebaseEventHandler.createFirebaseKeyInfo(
										tmpCameraInfo.productName, tmpCameraInfo.firmwareVersion, tmpCameraInfo.lenseProductName,
										tmpCameraInfo.lenseFirmwareVersion, tmpCameraInfo.bleProtocolVersion));
					}

				}
			}
			m_FFIRSDK.getContext().getResources();
			// Unless the result is 59 or 64, failure is sent to this class's own Handler with
			// OPEN_ERR_OTHER. So result 63 and used-up attempts go through EVENTTYPE_OPEN_FAILED
			// and its one retry, while 59 and 64 end after the reset above without a failure
			// event.
			if (result != 59L && result != 64L) {
				PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続(OPEN)失敗: OTHER");
				// 接続失敗を通知
				msg.what = EVENTTYPE_OPEN_FAILED;
				msg.obj = "";
				msg.arg1 = OPEN_ERR_OTHER;
				m_FFIRSDKHandler.sendMessage(msg);
			}
			return null;
		}
	}
}
