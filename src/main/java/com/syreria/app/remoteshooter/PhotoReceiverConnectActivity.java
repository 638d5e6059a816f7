/*
 * Drives the photo-receiver connect screen: a tap on the connect button starts a camera search
 * through the ControlFFIR singleton, and the SDK reports progress as Message objects handled by
 * handleMessage through the Handler registered in onCreate. When a camera is detected, a worker
 * thread tries Open up to seven times and posts a success, failure or cancel message to the same
 * handler. After connecting, the code waits for a receivable-count notification and a mode
 * notification, sets the camera's function mode, and on the receive-start notification hands over
 * to PhotoReceiverReceiveActivity. The Status field, the cancel flag and the connected flag
 * together decide what the connect button and the back key do, and each error dialog method resets
 * all of them to STANDBY.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;

import java.util.ArrayList;

/**
 * フォトレシーバーのカメラ接続画面のアクティビティです。
 */
public class PhotoReceiverConnectActivity extends Activity implements Handler.Callback, MemoryReleaseInterface {

    /**
     * Codes posted by the worker thread started on camera detection; handleMessage switches on
     * them in the same switch as the SDK's notification codes.
     */
    private final int EVENTTYPE_CONNECT_SUCCESS = 101;
    private final int EVENTTYPE_CONNECT_FAILED = 102;
    private final int EVENTTYPE_CONNECT_CANCEL = 103;
    private final int ERRORTYPE_NO_FILE = 1;
    /**
     * Three values for the receivable-image count: -1 means no count notification has arrived
     * since the last searching event, 0 means the camera reported zero images, and 1 means at
     * least one.
     */
    private final int NO_REQUEST_OBJECT_HANDLE = -1;
    private final int NO_FILE_REQUEST_OBJECT_HANDLE = 0;
    private final int REQUEST_OBJECT_HANDLE = 1;
    /**
     * True only between a connect-success message and the next error dialog or cancel; cancel()
     * uses it to choose closing the connection over cancelling detection.
     */
    private boolean m_IsConnected = false;
    /**
     * Set by cancel() and read on the UI thread and by the connect worker thread to abandon the
     * Open loop; the connect, cancel and detection handlers clear it when they re-enable the
     * button.
     */
    private boolean m_IsCancel = false;
    private int m_RequestObjectHandleValue = NO_REQUEST_OBJECT_HANDLE;
    private int m_CallBackStatus;
    private ImageView m_CameraConnectButton;
    private enum Status{
    	STANDBY,	//!< 待ち受け状態
    	SEARCHING,	//!< 検索中
    	SEARCH_COMPLETE,	//!< 検索完了
    	WAIT_RECEIVED	//!< 受信待ち
    };
    private TextView m_TextViewCameraSSID;
    private TextView m_TextViewStatus;
    private Status m_Status = Status.STANDBY;
    private ControlFFIR m_FFIRSDK;
    private Handler m_FFIRSDKHandler;
    // カメラモード不一致でクローズしたかどうか
    private boolean m_isDiffAppFlg = false;
    /**
     * Read by showErrorDialog() to choose which error trace event to send before the dialog;
     * isCameraDisconnect is cleared there after use.
     */
    private boolean isCameraDisconnect = false;
    private boolean isSearchFailed = false;

    /**
     * 本クラス内で使用する状態を設定します。<br>
     */
    private void setStatus(Status status) {
    	m_Status = status;
    	// Every state except SEARCH_COMPLETE sets its own label text; SEARCH_COMPLETE falls to the
    	// default and keeps the previous text, normally the searching text.
    	switch (m_Status) {
    	case STANDBY:
    		m_TextViewStatus.setText(R.string.COMMON_STANDBY);
    		break;
    	case SEARCHING:
    		m_TextViewStatus.setText(R.string.COMMON_SEARCHING);
    		break;
    	case WAIT_RECEIVED:
    		m_TextViewStatus.setText(R.string.COMMON_WAIT_RECEIVED);
    		break;
    	default: 
    		break;
    	}
    }

	/* (非 Javadoc)
	 * onCreate メソッドをオーバーライドします。
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
    		// パーミッション取得確認をします。
        	if(!PermissionUtil.permissionCheck(getApplicationContext())){
        		// Without the required permissions the activity finishes and kills its own
        		// process, so the views and the SDK handler below are never set up.
        		this.finish();
        		android.os.Process.killProcess(android.os.Process.myPid());
        		return;
    		}
        	
            setContentView(R.layout.photo_receiver_connect);

            m_TextViewCameraSSID = (TextView)findViewById(R.id.textViewCameraSSID);
            m_TextViewStatus = (TextView)findViewById(R.id.textViewStatus2);
            m_TextViewCameraSSID.setVisibility(TextView.INVISIBLE);

            // The handler is created on the UI thread, so SDK notifications and the worker
            // thread's messages are all processed in handleMessage on that thread; the SDK is
            // given this activity and handler before any search can start.
            m_FFIRSDKHandler = new Handler(this);
            m_FFIRSDK = ControlFFIR.GetInstance();
            m_FFIRSDK.SetActivity(this);
            m_FFIRSDK.SetHandler(m_FFIRSDKHandler);
            ImageView backTopPageButton = (ImageView) this.findViewById(R.id.backTopPageButton);
            backTopPageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					close();
				}
			});
            
            m_CameraConnectButton = (ImageView)findViewById(R.id.buttonConnect);
            m_CameraConnectButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	                // The same button starts a search from STANDBY and cancels in any other state,
	                // so its image switches to the cancel picture before the search begins.
	                if(Status.STANDBY == m_Status){ // 検索準備完了状態のとき
	                	m_CameraConnectButton.setImageResource(R.drawable.btn_cancel);
	                	setStatus(Status.SEARCHING); // 状態を検索中へ変更
	                	search(); // 検索開始
	                }else{ // 上記以外なら
	            		cancel(); // 検索処理をキャンセル
	                }
				}
			});
            
            TextView editTextName = (TextView)this.findViewById(R.id.textViewName);
            editTextName.setText(PhotoGateUtil.getName());
            
            PhotoGateUtil.writeNativeHeapLog("PhotoReceiverConnectActivity onCreate");
        }catch(Exception ex){
            PhotoGateUtil.writeLog("フォトレシーバー",ex);
        }
    }

    /*　(非 Javadoc)
     * onBackPressed メソッドをオーバーライドします。
     */
    @Override
    public void onBackPressed() {
		close();
    }

    /* (非 Javadoc)
     * handleMessage メソッドをオーバーライドします。
     */
	@Override
	public boolean handleMessage(Message msg) {
		PhotoGateUtil.callbackWriteLog("フォトレシーバー", msg.what);
		// 通知種類をチェックします。
		m_CallBackStatus = msg.what;
		switch (msg.what) {
		case EVENTTYPE_CONNECT_SUCCESS: // 接続成功通知
			try {
			    PhotoGateUtil.writeLog("フォトレシーバー", "カメラ接続成功");
			    m_IsCancel = false;
			    m_isDiffAppFlg = false;
			    m_CameraConnectButton.setEnabled(true);// ボタンを有効にする
			    // msg.obj is the SSID object the worker thread captured from the detection
			    // message, shown as the connected camera's name.
			    m_TextViewCameraSSID.setText(msg.obj.toString());//SSIDをテキストビューに表示
			    m_TextViewCameraSSID.setVisibility(TextView.VISIBLE);//SSIDを表示
			    m_IsConnected = true;
				setStatus(Status.WAIT_RECEIVED);
				
			    // ネットワーク状態をリセットする
			    m_FFIRSDK.resetNetWorkStatus(null);
			    
			    // google analytics：カメラに接続完了イベント
			    TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.CONNECT, TraceDefinition.GAAction.CONNECT_CONNECT, null);
			} catch (Exception ex) {
				PhotoGateUtil.writeLog("カメラ接続成功", ex);
			}
			break;

		case EVENTTYPE_CONNECT_FAILED: // 接続失敗通知
			try {
			    PhotoGateUtil.writeLog("フォトレシーバー", "【障害】カメラ接続失敗");
			    m_IsCancel = false;
			    m_CameraConnectButton.setEnabled(true);// ボタンを有効にする
			    m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
			    showErrorDialog();// エラーダイアログを表示
			} catch (Exception ex) {
				PhotoGateUtil.writeLog("カメラ接続失敗", ex);
			}
			break;
		case EVENTTYPE_CONNECT_CANCEL: // 接続キャンセル通知
			try {
			    PhotoGateUtil.writeLog("フォトレシーバー", "キャンセル後処理");
			    m_IsCancel = false;
			    m_CameraConnectButton.setEnabled(true);// ボタンを有効にする
			    m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
			} catch (Exception ex) {
				PhotoGateUtil.writeLog("キャンセル後処理", ex);
			}
			break;

		case 11: // カメラモード取得通知
			try {
			    PhotoGateUtil.writeLog("フォトレシーバー", "カメラモード取得");
				// ステータス確認
				if ( msg.arg1 == 6 ) {
					// The count notification is expected before this one; if none has arrived, the
					// value is still -1 from the searching event and the connection is dropped
					// with the generic error dialog.
					if (m_RequestObjectHandleValue == NO_REQUEST_OBJECT_HANDLE) {
					    PhotoGateUtil.writeLog("フォトレシーバー", "Handleが取得できない");
						// 受信可能枚数の取得に失敗している場合
						m_FFIRSDK.Close();
						//エラーダイアログを表示する
						showErrorDialog();
					} else if (m_RequestObjectHandleValue == NO_FILE_REQUEST_OBJECT_HANDLE) {
					    PhotoGateUtil.writeLog("フォトレシーバー", "カメラ内に画像がない");
						// 受信可能枚数が０（＝画像を受信できない＝画像が0枚）の場合
						// Close
						m_FFIRSDK.Close();
						//エラーメッセージを表示する(画像が0枚)
						showErrorDialog(ERRORTYPE_NO_FILE);
					} else {
				    	PhotoGateUtil.writeLog("フォトレシーバー", "カメラに\"１コマ送信／複数コマ送信\"を設定");
				    	// ret stays 0 unless SetFunctionMode is called, and a nonzero ret is
				    	// treated as a failure to set the mode.
				    	long ret = 0;
				    	if( msg.arg1 == 6 ) {//画像受信 Ver1.2以降に対応
				    		PhotoGateUtil.writeLog("フォトレシーバー", "画像受信Ver1.2モードをカメラに通知");
				    		ret = m_FFIRSDK.SetFunctionMode(8);
				    	} else if((msg.arg1 == 1 ) || (msg.arg1 == 2)){
				    		//msg.arg1の値==1 or 2 :カメラ側から互換モードで応答
				    	}
				    	else {//想定外の値を受け取った場合
				    		ret = 0;
						}
					    PhotoGateUtil.writeLog("フォトレシーバー", "カメラモードを設定 " + ret);
						if (0 != ret) { //カメラモード設定失敗
							// When the SDK reports it is already closed, no second Close or dialog
							// is issued.
							if (!ControlFFIR.isClosedFlg()) {
								PhotoGateUtil.writeLog("フォトレシーバー", "【障害】カメラモード設定失敗");
								m_FFIRSDK.Close();
								showErrorDialog();
							}
						} else if((msg.arg1 != 1) && (msg.arg1 != 2)){ //カメラモード設定成功
							//カメラのバージョンを取得、保持
							ArrayList<Long> verList = new ArrayList<Long>();
							// The list is read at index 0 for the software version and index 1 for
							// the hardware version; a software value of 0 sends the hardware value
							// as a hex string in a trace event.
							verList = m_FFIRSDK.GetFunctionVersion(57121);
							long verCameraSoft = verList.get(0); // カメラソフトウェアバージョン
							long verCameraHard = verList.get(1); // カメラハードウェアバージョン
							//ファームバージョンを0で取得した場合はバージョン情報を送信する
							if(verCameraSoft==0){
								TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.INFO, TraceDefinition.GAAction.INFO_PHOTOGATE_VER, PhotoGateUtil.getLongToHexStr(verCameraHard));
							}
							
							ret = m_FFIRSDK.SetFunctionVersion(57121, PhotoGateUtil.PHOTO_RECEIVER_VERSION);
		    			}
					}
				} else {
					// 想定外のカメラモードを受け取った場合
			    	PhotoGateUtil.writeLog("フォトレシーバー", "【障害】未知のカメラモードを受け取った");
					m_FFIRSDK.SetFunctionMode(7);
					//カメラモード不一致のエラーメッセージを表示する
				    PhotoGateUtil.writeLog("フォトレシーバー", "【障害】カメラモードに相違");
					m_FFIRSDK.Close();
					// Setting this before the dialog makes a later close request from the camera
					// skip the disconnect dialog, so only the mismatch dialog appears.
					m_isDiffAppFlg = true;
					showFunctionModeErrorDialog();
				}
			} catch (Exception ex) {
				PhotoGateUtil.writeLog("カメラ接続通知", ex);
			}
			break;

		case 15: // 受信可能枚数通知
			// For example, a count of 0 stores 0, so the next mode notification closes with the
			// no-file dialog; a count such as 12 stores 1 and lets the mode be set.
			if (msg.arg1 == 0) {
				PhotoGateUtil.writeLog("フォトレシーバー", "受信可能枚数0枚");
				m_RequestObjectHandleValue = NO_FILE_REQUEST_OBJECT_HANDLE;
			} else {
				m_RequestObjectHandleValue = REQUEST_OBJECT_HANDLE;
			}
			break;

		case 1: //画像受信開始通知
			PhotoGateUtil.writeLog("フォトレシーバー", "画像受信開始");
			try { // 次のActivityに変更
				// Starts the receive screen, then releases this screen's views and finishes it, so
				// going back from the receive screen does not return here.
				Intent intent = new Intent(this.getApplication(), PhotoReceiverReceiveActivity.class);
				startActivity(intent);
				
				finishActivity();
			} catch (Exception ex) {
				PhotoGateUtil.writeLog("カメラ画像送信", ex);
			}
			break;
			
		case 7: // カメラからのClose要求
		    try {
			    PhotoGateUtil.writeLog("フォトレシーバー", "カメラからのClose要求を受信");
			    // m_isDiffAppFlg is set at the mode mismatch and cleared on the next successful
			    // connection. Close requests in between are handled without a dialog.
			    if( !m_isDiffAppFlg ){ // カメラモード不一致ダイアログ表示中の切断では disconnect 表示しない
			    	isCameraDisconnect = true;
			    	showErrorDialog();// エラーメッセージ（※カメラとの接続が切れました）を表示する
			    }
			} catch (Exception ex) {
				PhotoGateUtil.writeLog("カメラからのClose要求を受信", ex);
			}
			break;
		case 8: // カメラ検索中
			PhotoGateUtil.writeLog("フォトレシーバー", "カメラ検索中のイベント受信");
			// A new search clears any earlier count, so a stale value cannot let a later mode
			// notification proceed.
			m_RequestObjectHandleValue =NO_REQUEST_OBJECT_HANDLE;//受信可能枚数をマイナスに
			break;
		case 9: // カメラ検出
			try{
				PhotoGateUtil.writeLog("フォトレシーバー", "カメラ検出のイベント受信");
				// 受信機を検索中のとき
				if ( m_Status == Status.SEARCHING ) {
					// 受信機を検索完了状態にする
					setStatus(Status.SEARCH_COMPLETE);
					
					if (m_IsCancel) {
						m_IsCancel = false;
					    m_CameraConnectButton.setEnabled(true);// ボタンを有効にする
					    m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
						setStatus(Status.STANDBY);
					} else {
						if (msg.arg1 == 0) {
							// カメラが見つからなかった場合
							PhotoGateUtil.writeLog("フォトレシーバー", "【障害】カメラが見つからない");
							isSearchFailed = true;
							showErrorDialog();
						} else {
							// カメラが見つかった場合: カメラのネットワーク制御

							PhotoGateUtil.writeLog("フォトレシーバー", "カメラが見つかった");
							PhotoGateUtil.writeLog("フォトレシーバー", msg.obj.toString()); // SSIDを出力

							// カメラへ接続処理
							final Object cameraSSID = msg.obj;
							new Thread(new Runnable() {

								private int openCount = 1;

								@Override
								public void run() {
									long ret;
									Message msgNext = Message.obtain();
									// カメラとの接続を試みる
									if (m_FFIRSDK.chgEnableNetwork()) {
										ret = 0;
										while ( openCount <= 7 ) {
										    PhotoGateUtil.writeLog("フォトレシーバー", "カメラ接続開始" +openCount);
											// 接続開始
											ret = m_FFIRSDK.Open(PhotoGateUtil.getName(), 5000);
											// Android機側のキャンセル
											if (m_IsCancel) {
												msgNext.what = EVENTTYPE_CONNECT_CANCEL;
												m_FFIRSDKHandler.sendMessage(msgNext);
												
												if (0 == ret) {
													m_FFIRSDK.Close();
												} else {
													m_FFIRSDK.resetNetWorkStatus(null);
												}
												return;
											// カメラ接続成功
											} else if (0 == ret) {
												msgNext.what = EVENTTYPE_CONNECT_SUCCESS;
												msgNext.obj = cameraSSID;
												m_FFIRSDKHandler.sendMessage(msgNext);
												return;
											}
											openCount++;
										}
										// 最後の接続結果に応じて失敗理由を送信
										if(ret == 59 || ret ==63 || ret==64){
									        TraceUtility.sendTraceCategoryWithEvent(PhotoReceiverConnectActivity.this, TraceDefinition.GACategory.DISCONNECT, TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON, TraceDefinition.GALabel.DISCONNECT_INIT_FAIL.getString());
										}else{
											TraceUtility.sendTraceCategoryWithEvent(PhotoReceiverConnectActivity.this, TraceDefinition.GACategory.ERROR, TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, "2");// カメラ接続失敗（その他）
										}
									}
									// Every path that reaches here, including a false
									// chgEnableNetwork, ends in the failure message, which shows
									// the error dialog on the UI thread.
									msgNext.what = EVENTTYPE_CONNECT_FAILED;
									m_FFIRSDKHandler.sendMessage(msgNext);
								}
							}).start();
							
						}
					}
				}else{
				    PhotoGateUtil.writeLog("カメラビューアー", "サーチ中以外から通知 Status = " + m_Status);
				}
			}catch(Exception ex){
				PhotoGateUtil.writeLog("カメラ検索終了", ex);
			}
			break;
		case -1: // エラー発生通知
			try {
			    PhotoGateUtil.writeLog("フォトレシーバー", String.format("%s%s%s", "カメラからエラー発生のイベント受信(errcode:",String.valueOf(m_FFIRSDK.GetErrorNumber()), ")"));
				m_FFIRSDK.Close();
				showErrorDialog();
			} catch (Exception ex) {
				PhotoGateUtil.writeLog("エラー発生", ex);
			}
			break;
		default:
		    PhotoGateUtil.writeLog(
					"フォトレシーバー",
					String.format("%s%s%s", "カメラから想定外のイベント受信(メッセージ番号:",
							String.valueOf(msg.what), ")"));
			break;
		}
		// Returning false lets Handler go on to its own handleMessage after this callback.
		return false;
	}

	/**
	 * エラーダイアログを表示するメソッドです。
	 */
	private void showErrorDialog() {
		// Search failure is checked first, so when both flags are set only that trace event is
		// sent.
		if(isSearchFailed == true ){
			//カメラが見つからなかった
			TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.ERROR, TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, "1");// 検索失敗イベント
		}else if(isCameraDisconnect == true ){
			//カメラが接続中の切断（カメラのネットワーク切断など）
			TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.ERROR, TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, TraceDefinition.GALabel.DISCONNECT_DISCONNECT.getString());// カメラとの接続が切れました（カメラのネットワークが切断されました。）イベント
			isCameraDisconnect  = false;
		}
		// After showing the dialog, closes the SDK connection and returns the flags, the button
		// image, the status text and the SSID label to the idle state, so the next tap starts a
		// fresh search.
		new CustomDialog(this, CustomDialog.DialogKey.ERROR1).show();
		m_FFIRSDK.Close();
		m_IsConnected = false;
		m_IsCancel = false;
		m_Status = Status.STANDBY;
		m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
		setStatus(Status.STANDBY);
		m_TextViewCameraSSID.setVisibility(TextView.INVISIBLE);
	}

	/**
	 * エラーダイアログを表示するメソッドです。
	 * @param arg1 エラー種
	 */
	private void showErrorDialog(int arg1) {
		// Only ERRORTYPE_NO_FILE has its own dialog; other codes fall back to the generic error
		// dialog, followed by the same reset.
		switch (arg1) {
		case ERRORTYPE_NO_FILE: // 画像なしエラー
			new CustomDialog(this, CustomDialog.DialogKey.NO_FILE).show();
			break;

		default: // その他エラー
			new CustomDialog(this, CustomDialog.DialogKey.ERROR1).show();
			break;
		}
		m_FFIRSDK.Close();
		m_IsConnected = false;
		m_IsCancel = false;
		m_Status = Status.STANDBY;
		m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
		setStatus(Status.STANDBY);
		m_TextViewCameraSSID.setVisibility(TextView.INVISIBLE);
	}

	/**
	 * カメラモードが一致しない場合のエラーダイアログを表示するメソッドです。
	 */
	private void showFunctionModeErrorDialog() {
		// Same reset as the error dialogs except that the SSID label's visibility is left as it
		// was.
		new CustomDialog(this, CustomDialog.DialogKey.DIFFERENT_APP).show();
		m_FFIRSDK.Close();
		m_IsConnected = false;
		m_IsCancel = false;
		m_Status = Status.STANDBY;
		m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
		setStatus(Status.STANDBY);
	}

	/**
	 * 接続先のFFIRカメラを検索するメソッドです。<br>
	 * 検索結果はハンドラへ通知されます。<br>
	 */
	private void search() {
		try{
		    // Detection has a three-minute limit and reports through the handler as the searching
		    // and detected events; only a nonzero start result is handled here.
		    long ret = m_FFIRSDK.Detect("FUJIFILM-", 3 * 60 * 1000L);//3分
			if (0 != ret) { // 戻り値が成功以外なら
			    PhotoGateUtil.writeLog("フォトレシーバー", "【障害】カメラ検索開始失敗");
				showErrorDialog(); // エラーダイアログ表示
			}
		}catch(Exception ex){
			PhotoGateUtil.writeLog("カメラ検索", ex);
		}
	}

	/**
	 * 状態変数からFFIR関数を呼び出す処理をキャンセルするメソッドです。
	 */
	private void cancel() {
		try {
            // After a connect, the connection is closed and the screen returns to STANDBY at once;
            // while the worker thread is opening, only m_IsCancel is raised and the button
            // disabled until a handler message re-enables it; while searching, detection is
            // cancelled and the detection message completes the reset.
            if (m_IsConnected) { // カメラ接続成功後のキャンセル
                m_FFIRSDK.Close();
                m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
                m_TextViewCameraSSID.setText("");
                m_TextViewCameraSSID.setVisibility(TextView.INVISIBLE);
                m_IsConnected = false;
                m_FFIRSDK.Close();
                setStatus(Status.STANDBY);
            } else if(m_Status != Status.SEARCHING){
            	m_IsCancel = true;
        	    m_CameraConnectButton.setEnabled(false);// ボタンを無効にする
        	    m_CameraConnectButton.setImageResource(R.drawable.btn_connect_disable);
            	setStatus(Status.STANDBY);
            } else{ // カメラ検索中のキャンセル
            	PhotoGateUtil.writeLog("フォトレシーバー", "カメラ検索をキャンセル");
            	m_FFIRSDK.CancelDetect();
            	m_IsCancel = true;
        	    m_CameraConnectButton.setEnabled(false);// ボタンを無効にする
        	    m_CameraConnectButton.setImageResource(R.drawable.btn_connect_disable);
            }
		} catch (Exception ex) {
			PhotoGateUtil.writeLog("カメラ検索処理をキャンセル", ex);
		}
	}

	/**
	 * この画面に来る前に選択していた画面に戻すメソッドです。<br>
	 */
	private void close() {
		try {
			// もし戻るを押すタイミングが検索中、または検索完了後なら
			switch (m_Status) {
			case STANDBY:
				finishActivity();
				break;
			default:
				cancel(); // 検索処理中の処理をキャンセルする
				break;
			}
		} catch (Exception ex) {
			PhotoGateUtil.writeLog("カメラ検索中の処理をキャンセルして前の画面に戻る", ex);
		}
	}
	
	/**
	 * 自Activityの終了時の処理を行う。<br>
	 */
	private void finishActivity(){
		// 画面リソースを開放します。
		PhotoGateUtil.cleanupView(this.findViewById(R.id.rootPhotoReceiverConnect));
	    finish();// 現在のアクティビティを閉じる
	}
	
	/* (非 Javadoc)
	 * memoryRelease メソッドをオーバーライドします。
	 */
	@Override
	public void memoryRelease(){
		finishActivity();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // google analytics：スクリーントラッキングを開始する
	    TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.PHOTORECEIVER_CONNECT_VIEW);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    // google analytics：スクリーントラッキングを終了する
	    TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.PHOTORECEIVER_CONNECT_VIEW);
	}
}
