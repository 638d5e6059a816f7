/*
 * Runs a screen that searches for a camera, opens a connection to it and, once the camera reports
 * the expected mode and accepts the version exchange, hands control to GPSInfoSenderActivity. The
 * connect button calls search(), and the SDK then posts numbered events to handleMessage through
 * m_FFIRSDKHandler. A background thread retries Open and reports the result back as success,
 * failure or cancel messages. m_Status, m_IsCancel and m_IsConnected are shared by the button
 * handlers, the event switch and that thread. Error paths end in showErrorDialog, which closes the
 * SDK and returns to STANDBY; leaving the screen goes through finishActivity, which waits while an
 * error dialog is showing.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;

import java.util.ArrayList;

/** 位置情報アシスト接続画面のActivityクラス。
 * 
 */
public class GPSInfoAssistConnectActivity extends Activity implements Handler.Callback, MemoryReleaseInterface {
	
	/** ステータス種別の列挙型。
	 * 
	 */
	private enum Status {
		/** 検索待機状態 */
		STANDBY,
		/** 検索中状態 */
		SEARCHING,
		/** 検索完了状態 */
		SEARCH_COMPLETE,
	}
	
	/** コールバックハンドラからの呼出しのイベント番号(カメラ接続成功)。 */
	private final int EVENTTYPE_CONNECT_SUCCESS = 101;
	/** コールバックハンドラからの呼出しのイベント番号(カメラ接続失敗)。 */
	private final int EVENTTYPE_CONNECT_FAILED = 102;
	/** コールバックハンドラからの呼出しのイベント番号(キャンセル処理)。 */
	private final int EVENTTYPE_CONNECT_CANCEL = 103;
	/** 画面終了要求のイベント番号。 */
	private final int EVENTTYPE_FINISH_ACTIVITY = 104;
	/**
	 * Delay in milliseconds before postFinishActivity re-sends EVENTTYPE_FINISH_ACTIVITY, so a
	 * pending finish is retried every 300 ms while the error dialog stays visible.
	 */
	private final long EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME = 300;
	
	/** GPS情報受信ステータス:無効通番 */
	private final int NO_REQUEST_GPS = -1;
	/** GPS情報受信ステータス:送受信要求通番 */
	private final int REQUEST_GPS = 1;
	/** GPS情報受信ステータス */
	private static int m_GPSInfoValue = -1;
	/** カメラ接続完了フラグ。 */
	private boolean m_IsConnected = false;
	/** カメラ接続処理を中断されたか否かのフラグ。 */
	private boolean m_IsCancel = false;
	/** カメラ接続ステータスを表すオブジェクト。 */
	private GPSInfoAssistConnectActivity.Status m_Status = GPSInfoAssistConnectActivity.Status.STANDBY;
	/** SDKインスタンス。*/
	private ControlFFIR m_FFIRSDK;
	/** SDKインスタンスに登録するコールバックハンドラ。 */
	private Handler m_FFIRSDKHandler;
	/** 通知ステータス。 */
	private int m_CallBackStatus;
	/** カメラ接続ボタン。 */
	private Button m_CameraConnectButton;
	/** エラーダイアログ。 */
	private CustomDialog m_ErrorDlg = null;
	/** 状態テキスト */
	private TextView m_TextViewStatus;
	/** 背景画像 */
	private Bitmap m_BgBmp;
	/** 処理済みか */
	private boolean m_IsFinished = false;
	/** 接続カメラSSID */
	private String m_CameraSSID;
	/** サーチ失敗フラグ */
	private boolean isSearchFailed = false;
	
    /**
     * The permission check comes before any view or SDK setup. After it the method registers this
     * activity and a Handler bound to handleMessage with the shared ControlFFIR instance, so SDK
     * events arrive on the main thread. Any exception here is only logged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        try {
        	if (PermissionUtil.permissionCheck(getApplicationContext()) == false) {
            	// 終了します。
        		finish();
        	    // killProcess ends the whole app process, not just this screen.
        	    android.os.Process.killProcess(android.os.Process.myPid());
            	return;
            }
        	
            // カメラ接続ボタンの状態を通常表示で画面表示
            setContentView(R.layout.gps_info_connect);
            // 状態テキストの取得
            m_TextViewStatus = (TextView) findViewById(R.id.textViewStatus2);
            
            //イベント通知用オブジェクトを取得
    		m_FFIRSDK = ControlFFIR.GetInstance();
    		// このアクティビティを通知用メソッドを持つという意味でセット
    		m_FFIRSDK.SetActivity(this);
    		// 通知を受けるハンドラは、このクラスのハンドラとする
    		m_FFIRSDKHandler = new Handler(this);
    		// From here on, camera notifications from the SDK and this class's own internal events
    		// all come in through handleMessage.
    		m_FFIRSDK.SetHandler(m_FFIRSDKHandler);
            
            // 戻るボタンにイベントリスナーをセット
            ImageView imgView = (ImageView)findViewById(R.id.backTopPageButton);
            imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// キー押下時の処理
					close();
				}
			});
            
            // カメラ接続ボタンにイベントリスナーをセット
            m_CameraConnectButton = (Button)findViewById(R.id.buttonConnect);        
            // One button both starts and cancels: in STANDBY it begins a search, and in any other
            // status it cancels.
            m_CameraConnectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (GPSInfoAssistConnectActivity.Status.STANDBY == m_Status) {
						// The status must be SEARCHING before search() starts, because
						// handleMessage only acts on event 9 in that status.
						m_CameraConnectButton.setText(R.string.COMMON_CANCEL);
						setStatus(GPSInfoAssistConnectActivity.Status.SEARCHING);
						// カメラ検索と接続
						search();
					} else {
						// キャンセル処理
						cancel();
					}
				}
			});
            
            // ユーザ名をテキストに設定
            ((TextView)findViewById(R.id.textViewName)).setText(PhotoGateUtil.getName());            
            
        } catch (Exception e) {
            PhotoGateUtil.writeLog("位置情報アシスト", e);
        }
    }

    /**
	 * バックキーを押された際の処理。
	 */
	@Override
	public void onBackPressed() {		
		// Same behaviour as the on-screen back arrow: in STANDBY the screen finishes, otherwise
		// the running search or connection is cancelled and the screen stays.
		close();
	}
    
    
	/**
	 * Dispatches each event by msg.what and stores the code in m_CallBackStatus. Each case catches
	 * and logs its own exceptions. Returning false lets the Handler also run its own
	 * handleMessage, which does nothing for a plain Handler.
	 */
	@Override
    public boolean handleMessage(Message msg)
	{
    	PhotoGateUtil.callbackWriteLog("位置情報アシスト", msg.what);
    	// ダイアログが閉じられている場合は「null」をセット
    	if (null != m_ErrorDlg) {
			// A dialog the user has already dismissed is dropped, so finishActivity does not keep
			// deferring on it.
			if (!m_ErrorDlg.isShowing()) {
				m_ErrorDlg = null;
			}
		}
    	
    	//コールバック処理を振り分ける。        	
	 	switch (m_CallBackStatus = msg.what){
	 	// Error event: logs the SDK error number, closes the connection and then goes through the
	 	// shared error dialog and reset.
	 	case -1://エラー通知
	 		try {
	 			PhotoGateUtil.writeLog("位置情報アシスト", String.format("%s%s%s", "カメラからエラー発生のイベント受信(errcoe:", String.valueOf(m_FFIRSDK.GetErrorNumber()), ")"));
	 			// 強制Close要求と共通扱う 
	 			m_FFIRSDK.Close();
				showErrorDialog();
	 		} catch (Exception e) {
				PhotoGateUtil.writeLog("エラー発生", e);
			}
	 		break;
	 		
	 	/////////////////////////////////////////////////////////
	 	//カメラモード取得	
	 	/////////////////////////////////////////////////////////
	 	case 11:
			try {
				// イベント受信後のカメラモードを確認
			 	PhotoGateUtil.writeLog("位置情報アシスト", "カメラモード取得");
			 	// Only mode value 6 is accepted. Any other value goes to the else branch, which
			 	// sets function mode 7, closes and shows the mode-mismatch dialog.
			 	if (msg.arg1 == 6) {
	 				//GPS情報設定要求通知を受けていない場合はエラー
			 		if(m_GPSInfoValue != REQUEST_GPS){ 
		 				// m_GPSInfoValue becomes REQUEST_GPS only on event 13 and is reset on
		 				// event 8. So event 11 gets past this check only when an event 13 arrived
		 				// after the latest event 8.
		 				PhotoGateUtil.writeLog("位置情報アシスト", "GPS情報設定要求通知がない");
			 			// 強制Close要求と共通扱う
			 			m_FFIRSDK.Close();
		 				showErrorDialog();	 				
	 				}else{
			 			PhotoGateUtil.writeLog("位置情報アシスト", "カメラに位置情報アシストモードを設定のイベント受信");
		 				// 位置情報アシストモード設定 
		 				long ret = 0;
		 				long camFunctionVer = 0;
		 				
		 				// This test always passes, because the outer branch already requires arg1
		 				// == 6; ret therefore always comes from SetFunctionMode(10).
		 				if(msg.arg1 == 6){ //カメラモード位置情報アシスト系
			 				PhotoGateUtil.writeLog("位置情報アシスト", "位置情報アシストVer1.2モードをカメラに通知");
			 				ret = m_FFIRSDK.SetFunctionMode(10);
		 				}
		 				
		 				// A non-zero return means the mode was not set. If the SDK already reports
		 				// itself closed, no further close or dialog is raised.
		 				if(0 != ret){
		 					// 既にCloseされている場合は何もしない
		 					if (!ControlFFIR.isClosedFlg()) {
		 						PhotoGateUtil.writeLog("位置情報アシスト", "【障害】カメラモード設定失敗");
		 						m_FFIRSDK.Close();	 					
		 						showErrorDialog();
		 					}
		 				}else{
		 					ArrayList<Long> returnValue = new ArrayList<Long>();
		 					// Index 0 of the returned list is read as the camera's function
		 					// version and index 1 as its GPS-setting version; the GPS-setting
		 					// version is stored through PhotoGateUtil.
		 					returnValue = m_FFIRSDK.GetFunctionVersion(57137);
				 			camFunctionVer = returnValue.get(0).longValue();
				 			long camGPSSetVer = returnValue.get(1).longValue();
				 			PhotoGateUtil.setCameraGPSSetVersion(camGPSSetVer);				 			
				 			// カメラ機能バージョン通知が取得できない場合にトレース送信
				 			if (camFunctionVer == 0) {
				 				// A zero function version sends an info trace that carries the
				 				// GPS-setting version as a hex string.
				 				TraceUtility.sendTraceCategoryWithEvent(this, 
					 				TraceDefinition.GACategory.INFO, 
					 				TraceDefinition.GAAction.INFO_PHOTOGATE_VER, 
					 				PhotoGateUtil.getLongToHexStr(camGPSSetVer));
				 			}
				 			
				 			long setFunctionVersionRet = 0;
				 			// Sends the app's own GPS_SET_VERSION for the same function number; a
				 			// return of zero means the call succeeded and the flow continues.
				 			setFunctionVersionRet = m_FFIRSDK.SetFunctionVersion(57137, PhotoGateUtil.GPS_SET_VERSION);
				 			//GPS情報設定のfunction_ver通知に失敗した場合
				 			if(0 != setFunctionVersionRet){
				 				PhotoGateUtil.writeLog("位置情報アシスト", "バージョン通知でエラー発生");
				 				// 強制Close要求と共通扱う 
				 				m_FFIRSDK.Close();
				 				showErrorDialog();
			 				}else{
			 					// 接続カメラSSIDを保存
			 					PhotoGateUtil.setCameraSSID(m_CameraSSID);
		 						// wait解除して位置情報転送
			 					PhotoGateUtil.writeLog("位置情報アシスト", "wait解除して位置情報転送");
			 					// Called before the sender activity starts, with the SSID already
			 					// saved; the log text describes it as releasing a wait so that
			 					// location transfer proceeds.
			 					m_FFIRSDK.releseGPSRoop(1);
			 					
					 			// 位置情報送信画面に遷移
					   			Intent gpsInfoSenderIntent = new Intent(this.getApplication(), GPSInfoSenderActivity.class);
				 				// カメラのSSIDパラメータを保持
				 				gpsInfoSenderIntent.putExtra(PhotoGateUtil.IntentKey.CAMERA_SSID.toString(), m_CameraSSID);
					 			// Passes on the SSID saved at connect success. The following
					 			// finishActivity may defer itself if an error dialog is still
					 			// showing.
					 			startActivity(gpsInfoSenderIntent);
								// この画面は終了する。
								finishActivity();
			 				}
		 				}
	 				}
			 	}else{
		 			// 未知のカメラモードの場合
			 		PhotoGateUtil.writeLog("位置情報アシスト", "【障害】未知のカメラモードを受け取った");
			 		// For an unknown mode, function mode 7 is set before Close, and then the
			 		// mode-mismatch dialog is shown instead of the general error dialog.
			 		m_FFIRSDK.SetFunctionMode(7);
			 		PhotoGateUtil.writeLog("位置情報アシスト", "【障害】カメラモードに相違");
			 		m_FFIRSDK.Close();
					showFunctionModeErrorDialog();
			 	} 	
			} catch (Exception e) {
				PhotoGateUtil.writeLog("カメラモード取得", e);
			}
	 		break;
   		 			 		
   		 	/////////////////////////////////////////////////////////
   		 	//カメラ接続完了
   		 	/////////////////////////////////////////////////////////
   		 	case EVENTTYPE_CONNECT_SUCCESS:
   		 		// Sent by the open thread with the SSID in msg.obj. Setting m_IsConnected makes a
   		 		// later cancel close the connection instead of only setting a flag. The flow then
   		 		// waits for events 13 and 11.
   		 		try {
	   		 		PhotoGateUtil.writeLog("位置情報アシスト", "カメラ接続成功");
	   		 		m_IsConnected = true;
	   		 		m_CameraSSID = msg.obj.toString();
	   		 		// ネットワーク切断処理
	   		 		m_FFIRSDK.resetNetWorkStatus(null);
	   		 		TraceUtility.sendTraceCategoryWithEvent(this, 
	   		 				TraceDefinition.GACategory.CONNECT, 
	   		 				TraceDefinition.GAAction.CONNECT_CONNECT, null);
		 		} catch (Exception e) {
					PhotoGateUtil.writeLog("カメラ接続成功", e);
		 		}
	 			break;   
	 			
		 	/////////////////////////////////////////////////////////
	 		//カメラ接続失敗
	 		/////////////////////////////////////////////////////////
	 		case EVENTTYPE_CONNECT_FAILED:
	 			// Sent when the network switch failed or when all seven Open attempts failed. The
	 			// error dialog resets to STANDBY so the user can search again.
	 			try {
					//カメラOpen失敗
					PhotoGateUtil.writeLog("位置情報アシスト", "【障害】カメラ接続失敗");
					
					// エラーダイアログを表示し、再度カメラ接続を促す
					showErrorDialog();								
				} catch (Exception e) {
					PhotoGateUtil.writeLog("カメラ接続失敗", e);				
				}
	 			break; 
	 			
		 	/////////////////////////////////////////////////////////
	 		//カメラ接続のキャンセル
	 		/////////////////////////////////////////////////////////
	 		case EVENTTYPE_CONNECT_CANCEL:
				try {
					PhotoGateUtil.writeLog("フォトレシーバー", "キャンセル後処理");
					// 通知ステータスをクリア(再度カメラ検索に対応する為)
	   		 		m_IsCancel = false;
	   		 		// cancel() disabled the button. Enabling it only here means a new search
	   		 		// cannot start until the open thread has stopped and cleaned up.
	   		 		m_CameraConnectButton.setEnabled(true);
	   		 		m_CameraConnectButton.setText(R.string.COMMON_CONNECT);
				} catch (Exception e) {
					PhotoGateUtil.writeLog("キャンセル後処理", e);				
				}
	 			break; 
			
			/////////////////////////////////////////////////////////
            // 処理の停止要求通知を受け取った場合
            /////////////////////////////////////////////////////////
	 		case EVENTTYPE_FINISH_ACTIVITY:
	 			// Posted by postFinishActivity. finishActivity checks again and reposts while the
	 			// error dialog is visible, so this repeats every 300 ms until the dialog closes.
	 			finishActivity();
	 			break;
	 			
		 	/////////////////////////////////////////////////////////
	 		//カメラ検出のイベント受信
	 		/////////////////////////////////////////////////////////
	 		case 9:
	 			// カメラ検出の処理を終了
	 			// ここから新スレッドを立ち上げ「カメラとの接続処理(Open)」を開始する
	 			// Openに成功/失敗した場合に上記の接続完了/接続失敗イベントを受信する				
				try {
					PhotoGateUtil.writeLog("位置情報アシスト", "カメラ検出のイベント受信");				
					
					// サーチ中ステータスの場合
					if (m_Status == GPSInfoAssistConnectActivity.Status.SEARCHING) {
						// setStatus shows no text for SEARCH_COMPLETE, so the status label keeps
						// the searching text while the connection is being opened.
						setStatus(GPSInfoAssistConnectActivity.Status.SEARCH_COMPLETE);
						// A cancel during the search still ends with event 9; this branch returns
						// to STANDBY instead of opening a connection.
						if (m_IsCancel) {
							// キャンセル処理
	   		 				m_IsCancel = false;
	   		 				m_CameraConnectButton.setEnabled(true);
	   		 				m_CameraConnectButton.setText(R.string.COMMON_CONNECT);
	   		 				
	   		 				// 待機状態へ
							setStatus(GPSInfoAssistConnectActivity.Status.STANDBY);
							
						} else if (!m_IsCancel && msg.arg1 == 0) {
							// カメラを発見できなかった場合
							PhotoGateUtil.writeLog("位置情報アシスト", "【障害】カメラが見つからない");
							//アラーム表示
							isSearchFailed = true;
							// Setting isSearchFailed makes showErrorDialog send the search-failure
							// trace with label 1.
							showErrorDialog();

						} else {
							PhotoGateUtil.writeLog("位置情報アシスト", "カメラが見つかった");
							// カメラが発見できた場合
							PhotoGateUtil.writeLog("位置情報アシスト", msg.obj.toString());
							
							// The found SSID is captured here because inside the thread the name
							// msg refers to the thread's own new message.
							final Object objCameraSSID = msg.obj; 							
							// Open blocks, so it runs off the main thread. The thread reports only
							// through m_FFIRSDKHandler and reads m_IsCancel, which cancel() sets
							// on the main thread.
							new Thread(new Runnable() {
								int openCount = 1;
								
								@Override
								public void run() {
									// Every path through run sends this one message exactly once:
									// cancel and success return right after sending, and all other
									// paths fall through to the failure send at the end.
									Message msg = Message.obtain();
									long ret = 0;
									
									// ネットワークを切り替える
									boolean chgNetWorkFlg = m_FFIRSDK.chgEnableNetwork();
									// ネットワーク切り替えに成功した場合
									if (chgNetWorkFlg) {
										// カメラとの接続(最大7回)
										while (openCount <= 7) {
											PhotoGateUtil.writeLog("フォトレシーバー", "カメラ接続開始" + openCount);
											// Each attempt passes the user name and 5000 to Open;
											// a return of 0 means connected.
											ret = m_FFIRSDK.Open(PhotoGateUtil.getName(), 5000);
											
											// Open処理の途中でキャンセルが選択された場合
											if (m_IsCancel) {
												// m_IsCancel is checked only after Open returns, so
												// a cancel takes effect at the end of the current
												// attempt. A connection that did open is then
												// closed; otherwise the network is reset.
												msg.what = EVENTTYPE_CONNECT_CANCEL;
												m_FFIRSDKHandler.sendMessage(msg);
												
												// 接続済みの場合はClose
												if (0 == ret) {
													m_FFIRSDK.Close();
												} else {
													// ネットワーク切断
													m_FFIRSDK.resetNetWorkStatus(null);
												}
													
												//キャンセル処理
												return;
											}
												
											// カメラ接続成功の場合
											if (0 == ret) {
												msg.what = EVENTTYPE_CONNECT_SUCCESS;
												msg.obj = objCameraSSID; 
												m_FFIRSDKHandler.sendMessage(msg);
												// 終了
												return;
											}
											openCount++;
										}
										// すべてのOpen処理に失敗した場合
										if (ret == 59 || 
												ret == 63 || 
												ret == 64) {
											// After the seventh failure, the last return code
											// picks the trace: 59, 63 or 64 are reported as an
											// init-fail disconnect, and any other code as
											// connect-failure reason 2.
											TraceUtility.sendTraceCategoryWithEvent(GPSInfoAssistConnectActivity.this, 
													TraceDefinition.GACategory.DISCONNECT, 
													TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON, 
													TraceDefinition.GALabel.DISCONNECT_INIT_FAIL.getString());
										} else {
											TraceUtility.sendTraceCategoryWithEvent(GPSInfoAssistConnectActivity.this, 
													TraceDefinition.GACategory.ERROR, 
													TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON,
													"2");
										}
									}
									 
									// カメラとの接続に失敗した場合、検索画面に戻す									
									msg.what = EVENTTYPE_CONNECT_FAILED;
									// Also reached when chgEnableNetwork fails, in which case no
									// Open is attempted.
									m_FFIRSDKHandler.sendMessage(msg);
								}
							}).start();
						}
					} else {
						PhotoGateUtil.writeLog("位置情報アシスト", "サーチ中以外から通知 Status = " + m_Status);
					}
				} catch (Exception e) {
					PhotoGateUtil.writeLog("カメラ検索終了", e);
				}
	 			break;
			
		 	/////////////////////////////////////////////////////////
	 		//カメラ検索中のイベント受信
	 		/////////////////////////////////////////////////////////
	 		case 8:
	 			PhotoGateUtil.writeLog("位置情報アシスト", "カメラ検索中のイベント受信");
	 			// Resetting here stops an event 13 from an earlier search from passing the check
	 			// in event 11.
	 			m_GPSInfoValue = NO_REQUEST_GPS;
	 			break;
	 			
		 	/////////////////////////////////////////////////////////
            // 位置情報アシスト設定要求通知
            /////////////////////////////////////////////////////////
            case 13:
            	//送受信準備完了処理(GPS設定要求通知)     	
            	m_GPSInfoValue = REQUEST_GPS;
    	 		break;
			 		 		
		 	/////////////////////////////////////////////////////////
	 		//カメラの強制close要求通知
	 		/////////////////////////////////////////////////////////
	 		case 7:
				try {
					PhotoGateUtil.writeLog("位置情報アシスト", "カメラからのClose要求を受信");
					// A close request from the camera is handled like an error: the dialog is
					// shown and the screen resets to STANDBY.
					showErrorDialog();
				} catch (Exception e) {
					PhotoGateUtil.writeLog("カメラからのClose要求を受信", e);			
				}
	 			break;
	 			 			
		 	/////////////////////////////////////////////////////////
	 		//想定外のイベント
	 		/////////////////////////////////////////////////////////
	 		default:
	 			// Unknown codes are only logged; state is unchanged.
	 			PhotoGateUtil.writeLog("位置情報アシスト",String.format("%s%s%s","カメラから想定外のイベント受信(メッセージ番号:",String.valueOf(msg.what),")"));			
	    		break;
		}
    	return false;
	}
	
	/**
     * アラートダイアログ表示
     */
	private void showErrorDialog(){

		// Error paths in this class end here. The method stores the dialog in m_ErrorDlg, closes
		// the SDK, clears the connect and cancel flags and resets the button label and status to
		// STANDBY.
		if (isSearchFailed) {
			// カメラ検索異常終了トレース送信
			TraceUtility.sendTraceCategoryWithEvent(this, 
					TraceDefinition.GACategory.ERROR, 
					TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, 
					"1");
		}
		
		// 注意ダイアログの表示
		m_ErrorDlg = new CustomDialog(this, CustomDialog.DialogKey.ERROR1);
		// The reference is kept so that handleMessage and finishActivity can check isShowing; the
		// mode-mismatch dialog is not stored this way.
		m_ErrorDlg.show();	
		
		//Close処理
		m_FFIRSDK.Close();
		//状態を初期化する
		m_IsConnected = false;
		m_IsCancel = false;
		m_Status = GPSInfoAssistConnectActivity.Status.STANDBY;
		m_CameraConnectButton.setText(R.string.COMMON_CONNECT);
		setStatus(GPSInfoAssistConnectActivity.Status.STANDBY);
	}
	
	/**
     * モードエラーのアラートダイアログ表示
     */
	private void showFunctionModeErrorDialog(){
		// 注意ダイアログの表示
		new CustomDialog(this, CustomDialog.DialogKey.DIFFERENT_APP).show();
		
		//Close処理
		m_FFIRSDK.Close();
		
		//状態を初期化する
		m_IsConnected = false;
		// Same reset as showErrorDialog, but finishActivity does not wait for this dialog because
		// it is not stored in m_ErrorDlg.
		m_IsCancel = false;
		m_Status = GPSInfoAssistConnectActivity.Status.STANDBY;		
		m_CameraConnectButton.setText(R.string.COMMON_CONNECT);
		setStatus(GPSInfoAssistConnectActivity.Status.STANDBY);
	}
	
	 /**
     * カメラ検索中の処理
     */
    private void search(){
    	// Detect only starts the search; the result arrives later as event 9, and event 8 may
    	// arrive while it runs. A non-zero return means the search did not start.
    	try{
			//検出処理(検索時間：180秒)
    		if(0 != m_FFIRSDK.Detect("FUJIFILM-", 180000)){
				//戻り値がエラーの場合
    			PhotoGateUtil.writeLog("位置情報アシスト", "【障害】カメラ検索開始失敗");
    			showErrorDialog();
			}
    	}catch (Exception e) {
			PhotoGateUtil.writeLog("カメラ検索", e);						
		}
    }
    
    /***
     * キャンセル時の処理
     */
    private void cancel(){
    	// When a connection is already open, it is closed and the screen returns to STANDBY at
    	// once. Otherwise the button stays disabled until event 9 or EVENTTYPE_CONNECT_CANCEL
    	// enables it again.
    	try{
    		// カメラが接続完了している場合
    		if (m_IsConnected){
    			m_FFIRSDK.Close();							    					
				//接続ボタンの表示を変更
    			m_CameraConnectButton.setText(R.string.COMMON_CONNECT);
    			
    			// Close処理
    			m_FFIRSDK.Close();
    			m_IsConnected = false;
    			setStatus(GPSInfoAssistConnectActivity.Status.STANDBY);
    		}else{
    			// While the status is SEARCHING, detection is running, so it is cancelled and the
    			// status stays SEARCHING; event 9 then sees m_IsCancel and
    			// returns to STANDBY. In any other case only the flag is set, and the open thread
    			// reports EVENTTYPE_CONNECT_CANCEL, which re-enables the button.
    			if (m_Status != GPSInfoAssistConnectActivity.Status.SEARCHING) {// カメラ検索中以外の場合
        			m_IsCancel = true;
    				// The status is set to STANDBY at once while the open thread may still be
    				// inside Open; the disabled button is what keeps a new search from starting in
    				// the meantime.
    				m_CameraConnectButton.setEnabled(false);
    				m_CameraConnectButton.setText(R.string.COMMON_CONNECT);
    				setStatus(GPSInfoAssistConnectActivity.Status.STANDBY);
    			}else{
    				PhotoGateUtil.writeLog("カメラビューアー", "カメラ検索をキャンセル");
    				//カメラ検索をキャンセル
        			m_FFIRSDK.CancelDetect();
        			m_IsCancel = true;
    				//接続ボタンの表示を変更
    				m_CameraConnectButton.setEnabled(false);
    				m_CameraConnectButton.setText(R.string.COMMON_CONNECT);
    			}
    		}    		
    	}catch (Exception e) {
			PhotoGateUtil.writeLog("カメラ検索処理をキャンセル", e);					
    	}
    }
        
    /**
     * 検索中の処理をキャンセルして前の画面に戻る
     */
    private void close() {
    	// In SEARCHING or SEARCH_COMPLETE this only cancels, so once STANDBY is reached a second
    	// back press is needed to leave.
    	try {
    		// 現在のステータスを確認
    		switch (m_Status) {
    		// 検索待機状態の場合
    		case STANDBY:
    			// 画面終了
    			finishActivity();
    			break;
    		default:
    			// キャンセル処理
    			cancel();
    		}
    	} catch (Exception e){
    		PhotoGateUtil.writeLog("カメラ検索中の処理をキャンセルして前の画面に戻る", e);
    	}
    }
    
    /**
     * この画面を終了する。
     */
    private void finishActivity() {
    	// 念のためトレース出力
    	PhotoGateUtil.writeLog("GPSInfoAssistConnectActivity", "finishActivity:処理開始");
    	
    	// 処理済か
    	if (m_IsFinished) {
    		// Guards against finishing twice, since this method is reached from the back key,
    		// event 11, memoryRelease and the delayed finish event.
    		PhotoGateUtil.writeLog("GPSInfoAssistConnectActivity", "finishActivity:処理中止(finish済み)");
    		return;
    	}
    	
    	// エラーダイアログが表示されているか
    	if (null != m_ErrorDlg) {
    		// While the error dialog is visible, finishing is postponed through
    		// postFinishActivity; a dismissed dialog is cleared and finishing continues.
    		if (m_ErrorDlg.isShowing()) {
    			PhotoGateUtil.writeLog("GPSInfoAssistConnectActivity", "finishActivity:エラーダイアログが閉じられるまで、finishActivityの呼び出し要求イベントをポストする");
    			// 遅延発行
    			postFinishActivity();    			
        		PhotoGateUtil.writeLog("GPSInfoAssistConnectActivity", "finishActivity:処理中止");
    			return;
    		} else {
    			m_ErrorDlg = null;
    		}
    	}
    	
    	// 背景画像が設定されているか
    	if (null != m_BgBmp) {
    		// 未解放の場合
    		if (m_BgBmp.isRecycled() == false) {
    			// Recycled at most once; clearing the field keeps a later call from touching the
    			// recycled bitmap.
    			m_BgBmp.recycle();
    			m_BgBmp = null;
    		}
    	}
    	
    	// View・Drawableに設定されている画像を開放する
    	PhotoGateUtil.cleanupView(findViewById(R.id.rootGPSInfoAssistConnect));
    	
    	// この画面は終了する。
		finish();

		// 処理済に設定
		this.m_IsFinished = true;
		// 念のためトレース出力
		PhotoGateUtil.writeLog("GPSInfoAssistConnectActivity", "finishActivity:処理終了");
    }
    
    /**
     * 終了処理のオーダを出す
     */
    private void postFinishActivity() {
    	// 遅延発行
    	new Handler().post(new Runnable(){

			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = EVENTTYPE_FINISH_ACTIVITY;
				// 念のためトレース出力
				PhotoGateUtil.writeLog("GPSInfoAssistConnectActivity", "postFinishActivity");
				// postFinishActivity runs on the main thread, so this Handler posts to the main
				// looper. The finish event then reaches handleMessage through m_FFIRSDKHandler at
				// least 300 ms after the runnable runs.
				m_FFIRSDKHandler.sendMessageDelayed(msg, EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME);
			}
    	});
    }

	/**
	 * Uses the same guarded finish path, so it has no effect once the screen has already finished.
	 */
	@Override
	public void memoryRelease() {
		// アクティビティを終了する
		finishActivity();
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop use the same view ID, so each trace started here is ended in onStop.
		TraceUtility.startTraceActivity(this, 
				TraceDefinition.GAViewID.GPS_ASSIST_CONNECT_VIEW);
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		TraceUtility.stopTraceActivity(this, 
				TraceDefinition.GAViewID.GPS_ASSIST_CONNECT_VIEW);
	}
	
	/**
	 * Stores the status and updates the label only for STANDBY and SEARCHING; SEARCH_COMPLETE
	 * leaves the label unchanged.
	 */
	private void setStatus(GPSInfoAssistConnectActivity.Status status) {
		this.m_Status = status;
		
		switch (status) {
			case STANDBY:
				m_TextViewStatus.setText(R.string.COMMON_STANDBY);
				break;
			case SEARCHING:
				m_TextViewStatus.setText(R.string.COMMON_SEARCHING);
				break;
			default:
				break;
		}
	}
}
