/*
 * Runs the remote-viewer connect screen: it searches for a camera, opens a connection and then
 * hands off to CameraControlActivity. The connect button calls search(), which starts
 * ControlFFIR.Detect. The SDK posts its results to handleMessage through m_FFIRSDKHandler. A
 * detection event (what 9) starts a worker thread that calls Open up to seven times and posts a
 * success, failure or cancel message back. A mode notification (what 11) with arg1 6 sets the
 * function mode and version, then moves on. m_Status, m_IsCancel, m_IsConnected and
 * m_SuccessSetFuncMode are shared by the UI-thread handlers and that thread.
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
 * リモートビューアー接続画面
 */
public class RemoteShooterConnectActivity extends Activity implements Handler.Callback, MemoryReleaseInterface {

	/** タグ */
	private static final String LOG_TAG = "リモートビューアー";

	/** カメラ接続/カメラとの接続切断を操作するボタン */
	private ImageView m_CameraConnectButton;

	/** カメラ側から通知されたデバイス名用（デバイス名表示領域） */
	private TextView m_TextViewCameraSSID;

	/** SDKからの通知を受け取るハンドラ */
	private Handler m_FFIRSDKHandler;

	/** 状態を表示するテキスト（状態表示領域） */
	private TextView m_TextViewStatus;

	/** メインコントロール */
	private ControlFFIR m_FFIRSDK;

	/** カメラ接続成功 */
	private final int EVENTTYPE_CONNECT_SUCCESS = 101;

	/** カメラ接続失敗 */
	private final int EVENTTYPE_CONNECT_FAILED = 102;

	/** 接続処理をキャンセル */
	private final int EVENTTYPE_CONNECT_CANCEL = 103;

	/** カメラとの接続状態。真:カメラ接続中 偽：切断中。 */
	private boolean m_IsConnected = false;

	/** 状態 */
	private Status m_Status = Status.STANDBY;

	/**
	 * 状態
	 */
	private enum Status {

		/** 待機中 */
		STANDBY,

		/** カメラ検索中 */
		SEARCHING,

		/** カメラ発見 */
		SEARCH_COMPLETE
	}


	/** モード変更成功可否 */
	private boolean m_SuccessSetFuncMode = false;

	/** SDKのカメラとの接続処理をキャンセルするためのフラグ（真：キャンセルする、偽：キャンセルしない） */
	private boolean m_IsCancel = false;

	/** カメラの機能モードが相違していた場合に真 */
	private boolean m_isDiffAppFlg = false;

	/** 状態を設定します。 */
	private void setStatus(Status status) {

		// The state is stored before the views change, because the button click, close() and the
		// detection handler all branch on m_Status.
		m_Status = status;

		switch (m_Status) {

		case STANDBY:

			// 検索中テキストをクリア
			m_TextViewStatus.setText(R.string.COMMON_STANDBY);

			// STANDBY re-reads the saved camera SSID each time; a null or empty value hides the
			// name view and blanks its text.
			String ssid = PhotoGateUtil.getCameraSSID();

			if ((ssid == null) || ssid.equals("")) {
				// カメラ名テキストを非表示
				// カメラ名テキストをクリア
				ssid = "";

				m_TextViewCameraSSID.setVisibility(View.INVISIBLE);

			} else {
				m_TextViewCameraSSID.setVisibility(View.VISIBLE);
			}

			m_TextViewCameraSSID.setText(ssid);
			break;

		case SEARCHING:

			m_TextViewStatus.setText(R.string.COMMON_SEARCHING);
			break;

		case SEARCH_COMPLETE:

			m_TextViewStatus.setText(R.string.COMMON_WAIT_RECEIVED);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {

			// Without permissions the screen finishes and kills its own process; the return skips
			// inflating the layout.
			if (!PermissionUtil.permissionCheck(getApplicationContext())) {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}

			setContentView(R.layout.remote_shooter_connect);

			// The handler is built in onCreate on the main thread, so messages that the worker
			// thread sends are handled in handleMessage on the UI thread.
			m_FFIRSDKHandler = new Handler(this);
			m_FFIRSDK = ControlFFIR.GetInstance();
			m_FFIRSDK.SetActivity(this);
			m_FFIRSDK.SetHandler(m_FFIRSDKHandler);

			// 状態
			m_TextViewStatus = ((TextView) this.findViewById(R.id.textViewStatus2));

			// 戻るボタン
			ImageView imageViewBackButton = ((ImageView) this.findViewById(R.id.backTopPageButton));
			imageViewBackButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// 検索時の処理をキャンセル後、前の画面に戻る
					close();
				}
			});

			// カメラ接続ボタン
			m_CameraConnectButton = ((ImageView) this.findViewById(R.id.buttonConnect));
			m_CameraConnectButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The button toggles: in STANDBY it re-initialises the SDK, clears the SDK's
					// cancel state, marks SEARCHING and starts detection; in any other state it
					// cancels.
					if (Status.STANDBY == m_Status) {
						m_FFIRSDK.initSDK();
						m_CameraConnectButton.setImageResource(R.drawable.btn_cancel);
						m_FFIRSDK.clearCancel();
						setStatus(Status.SEARCHING);
						search();

					} else {
						cancel();
					}
				}
			});

			// カメラ名
			m_TextViewCameraSSID = ((TextView) this.findViewById(R.id.textViewCameraSSID));
			String cameraSSID = PhotoGateUtil.getCameraSSID();

			// With no saved SSID the name stays hidden and nothing starts; with one, a search
			// starts at once without a button press.
			if (cameraSSID == null) {
				m_TextViewCameraSSID.setVisibility(View.INVISIBLE);

			} else {

				m_TextViewCameraSSID.setText(cameraSSID);

				// カメラ名が初期化されていたら、カメラ検索も開始します。
				if (Status.STANDBY == m_Status) {

					// On this path initSDK runs before the activity and handler are registered,
					// which is the reverse of the click path.
					m_FFIRSDKHandler = new Handler(this);
					m_FFIRSDK = ControlFFIR.GetInstance();

					m_FFIRSDK.initSDK();
					m_FFIRSDK.SetActivity(this);
					m_FFIRSDK.SetHandler(m_FFIRSDKHandler);

					m_CameraConnectButton.setImageResource(R.drawable.btn_cancel);
					m_FFIRSDK.clearCancel();
					setStatus(Status.SEARCHING);
					search();
				}
			}

			// デバイス名
			((TextView) this.findViewById(R.id.textViewName)).setText(PhotoGateUtil.getName());

		} catch (Exception e) {
			// Setup failures are only logged, so the screen can be left half initialised.
			PhotoGateUtil.writeLog(LOG_TAG, e);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Re-registering on every resume sends SDK callbacks to this instance again after another
		// screen has used the singleton.
		m_FFIRSDKHandler = new Handler(this);
		m_FFIRSDK = ControlFFIR.GetInstance();
		m_FFIRSDK.SetActivity(this);
		m_FFIRSDK.SetHandler(m_FFIRSDKHandler);
	}

	@Override
	public void onBackPressed() {

		// The back key behaves the same as the on-screen back button.
		close();
	}

	@Override
	public boolean handleMessage(Message message) {

		// Every callback is logged, and its code is kept in m_CallBackStatus before it is
		// dispatched.
		PhotoGateUtil.callbackWriteLog(LOG_TAG, message.what);

		// コールバックステータス
		m_CallBackStatus = message.what;

		switch (message.what) {

		// エラー発生のイベント受信
		case -1:

			try {
				if (m_FFIRSDK == null) {
					m_FFIRSDK = ControlFFIR.GetInstance();
				}

				// An error event logs the SDK error number, closes the SDK and then goes through
				// showErrorDialog.
				PhotoGateUtil.writeLog(LOG_TAG, String.format("%s%s%s", "カメラからエラー発生のイベント受信(errcoe:", String.valueOf(m_FFIRSDK.GetErrorNumber()), ")"));
				m_FFIRSDK.Close();
				showErrorDialog();

			} catch (Exception e) {
				PhotoGateUtil.writeLog("エラー発生", e);
			}

			break;

		// -------------------------------
		// ネットワークステータス
		// -------------------------------
		case 11: // カメラの機能モード通知

			// nullの場合のみ取得する
			if (m_FFIRSDK == null) {
				m_FFIRSDK = ControlFFIR.GetInstance();
			}

			// Only arg1 6 is accepted. Any other value sets mode 7, closes, and sets
			// m_isDiffAppFlg so that a later close request (what 7) does not open a second dialog.
			if (message.arg1 == 6) {

				PhotoGateUtil.writeLog(LOG_TAG, "MODE NEUTRAL20");

				// 機能モードの変更（ニュートラルモード→リモートモード）
				PhotoGateUtil.writeLog(LOG_TAG, "カメラに\"Remote Moode\"を設定");
				// If setting mode 5 fails, the error dialog appears only when ControlFFIR does not
				// already report itself closed.
				long iRet = m_FFIRSDK.SetFunctionMode(5);

				if (0L != iRet) {

					if (!ControlFFIR.isClosedFlg()) {
						PhotoGateUtil.writeLog(LOG_TAG, "【障害】カメラモード設定失敗");
						m_FFIRSDK.Close();
						showErrorDialog();
					}

				} else {

					// Function Modeのバージョン確認
					m_SuccessSetFuncMode = true;

					if (m_FFIRSDK == null) {
						m_FFIRSDK = ControlFFIR.GetInstance();
					}

					ArrayList<Long> versionList = new ArrayList<>();

					// The version is read from index 1 of the returned list; index 0 is read and
					// ignored.
					versionList = m_FFIRSDK.GetFunctionVersion(57124);

					// モード（未使用）
					versionList.get(0);

					/** バージョン */
					long photogateVer = versionList.get(1).longValue();

					PhotoGateUtil.setCameraRemoteVersion(photogateVer);
					PhotoGateUtil.writeLog(LOG_TAG, "リモートモードバージョン" + String.valueOf(photogateVer));

					if (iRet == 0L) {

						// フォトゲートバージョンのGA送信
						TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.INFO, TraceDefinition.GAAction.INFO_PHOTOGATE_VER, PhotoGateUtil.getLongToHexStr(photogateVer));
					}

					// The app's own REMOTE_MODE_VERSION is sent back; a non-zero result ends in
					// the error dialog instead of the screen change.
					long nRet = m_FFIRSDK.SetFunctionVersion(57124, PhotoGateUtil.REMOTE_MODE_VERSION);

					if (nRet != 0L) {
						PhotoGateUtil.writeLog(LOG_TAG, "バージョン通知でエラー発生");
						m_FFIRSDK.Close();
						showErrorDialog();

					} else {

						// The SSID captured at detection is saved, so later visits show it and
						// start the search automatically.
						PhotoGateUtil.setCameraSSID(m_CameraSSID);

						// カメラコントロール画面へ遷移
						isMove = true;
						Intent intent = new Intent(this, CameraControlActivity.class);
						startActivity(intent);
						finishActivity();
					}
				}

			} else {

				// 未対応のカメラモードが通知された
				PhotoGateUtil.writeLog(LOG_TAG, "【障害】未知のカメラモードを受け取った");

				// カメラの機能モードを設定
				m_FFIRSDK.SetFunctionMode(7);
				PhotoGateUtil.writeLog(LOG_TAG, "【障害】カメラモードに相違");
				m_FFIRSDK.Close();

				// モード相違の場合は設定される
				m_isDiffAppFlg = true;

				showFunctionModeErrorDialog();
			}

			break;

			// カメラ接続成功
		case EVENTTYPE_CONNECT_SUCCESS:

			try {
				PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続成功");

				// Success only records the connection and resets the SDK network status; the
				// screen changes only later, when the mode notification arrives.
				m_IsConnected = true; // カメラと接続した
				m_isDiffAppFlg = false;

				m_FFIRSDK.resetNetWorkStatus(null);

				// カメラと接続できた事をGA送信
				TraceUtility.sendTraceCategoryWithEvent(
						RemoteShooterConnectActivity.this, TraceDefinition.GACategory.CONNECT, TraceDefinition.GAAction.CONNECT_CONNECT, null);

			} catch (Exception e) {
				PhotoGateUtil.writeLog("カメラ接続成功", e);
			}

			break;

			// カメラ接続失敗
		case EVENTTYPE_CONNECT_FAILED:

			try {
				PhotoGateUtil.writeLog(LOG_TAG, "【障害】カメラ接続失敗");

				// エラーダイアログを表示
				showErrorDialog();

			} catch (Exception e) {
				PhotoGateUtil.writeLog("カメラ接続失敗", e);
			}

			break;

			// 接続処理をキャンセル
		case EVENTTYPE_CONNECT_CANCEL:

			try {
				PhotoGateUtil.writeLog(LOG_TAG, "キャンセル後処理");

				// This completes a cancel that was requested during connection: the cancel flag
				// clears and the disabled button is restored.
				m_IsCancel = false;
				m_CameraConnectButton.setEnabled(true);
				m_CameraConnectButton.setImageResource(R.drawable.btn_connect);

			} catch (Exception e) {
				PhotoGateUtil.writeLog("キャンセル後処理", e);
			}

			break;

			// カメラからのClose要求のイベント
		case 7:

			// 異常発生
			if (!m_isDiffAppFlg) {
				try {
					PhotoGateUtil.writeLog(LOG_TAG, "カメラからのClose要求を受信");

					showErrorDialog();

				} catch (Exception e) {
					PhotoGateUtil.writeLog("カメラからのClose要求を受信", e);
				}
			}

			break;

			// -------------------------------
			// カメラステータス
			// -------------------------------

			// カメラ検出のイベント受信
		case 9:

			try {
				PhotoGateUtil.writeLog(LOG_TAG, "カメラ検出のイベント受信");

				// Detection is handled only while SEARCHING, and it moves the state to
				// SEARCH_COMPLETE first.
				if (m_Status == Status.SEARCHING) {

					setStatus(Status.SEARCH_COMPLETE);

					// If a cancel came in while detection was running, this event finishes it: the
					// button is restored and the state returns to STANDBY.
					if (m_IsCancel) {
						m_IsCancel = false;
						m_CameraConnectButton.setEnabled(true);
						m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
						setStatus(Status.STANDBY);

					} else {

						// arg1 0 is logged as "camera not found"; isSearchFailed makes
						// showErrorDialog send the "1" failure trace.
						if (false == m_IsCancel
								&& 0 == message.arg1) {
							PhotoGateUtil.writeLog(LOG_TAG, "【障害】カメラが見つからない");

							isSearchFailed = true;
							showErrorDialog();

						} else {

							// カメラが見つかった

							PhotoGateUtil.writeLog(LOG_TAG, "カメラが見つかった");
							PhotoGateUtil.writeLog(LOG_TAG, message.obj.toString());

							// 見つかったカメラのSSIDを保存します。
							m_CameraSSID = message.obj.toString();
							m_TextViewCameraSSID.setText(m_CameraSSID);
							m_TextViewCameraSSID.setVisibility(View.VISIBLE);

							final Object objCameraSSID = message.obj;

							/* カメラとの接続を試みる */
							new Thread(new Runnable() {

								/** 接続回数 */
								int openCount = 1;

								@Override
								public void run() {

									Message message = Message.obtain();

									/* カメラとの接続に成功するまで処理を実行する */
									long result = 0L;

									// nullの場合のみ取得する
									if (m_FFIRSDK == null) {
										m_FFIRSDK = ControlFFIR.GetInstance();
									}

									// If chgEnableNetwork returns false, the loop and the traces
									// are skipped and a failure is posted at once.
									if (m_FFIRSDK.chgEnableNetwork()) {

										// After seven unsuccessful attempts the loop ends with
										// result holding the last Open return value.
										for (openCount = 1; openCount <= 7; ++openCount) { // カメラと接続できるまでの処理（7回）

											PhotoGateUtil.writeLog(LOG_TAG, "カメラ接続開始" + openCount);

											result = m_FFIRSDK.Open(PhotoGateUtil.getName(), 5000);

											// Cancel is checked after each Open. A successful open
											// is closed, otherwise the network status is reset,
											// and a CANCEL message is posted.
											if (m_IsCancel) {
												// キャンセル
												message.what = EVENTTYPE_CONNECT_CANCEL;
												m_FFIRSDKHandler.sendMessage(message);

												if (0L == result) {
													m_FFIRSDK.Close();
												} else {
													m_FFIRSDK.resetNetWorkStatus(null);
												}

												return;

											} else if (0L == result) { // カメラと連携が成功した場合
												message.what = EVENTTYPE_CONNECT_SUCCESS;
												message.obj = objCameraSSID;
												m_FFIRSDKHandler.sendMessage(message);
												return;
											}
										}

										// Last results 59, 63 and 64 are traced as an init-failure
										// disconnect; any other value is traced as connect-failure
										// reason "2".
										if (result == 59L
												|| result == 63L
												|| result == 64L) {

											TraceUtility.sendTraceCategoryWithEvent(RemoteShooterConnectActivity.this, TraceDefinition.GACategory.DISCONNECT, TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON, TraceDefinition.GALabel.DISCONNECT_INIT_FAIL.getString());

										} else {
											TraceUtility.sendTraceCategoryWithEvent(RemoteShooterConnectActivity.this, TraceDefinition.GACategory.ERROR, TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, "2");
										}
									}

									// The single Message is sent once, since every earlier send is
									// followed by return.
									message.what = EVENTTYPE_CONNECT_FAILED;
									m_FFIRSDKHandler.sendMessage(message);
								}
							}).start();
						}
					}

				} else {

					// サーチ中以外で呼ばれる場合
					PhotoGateUtil.writeLog(LOG_TAG, "サーチ中以外から通知 Status = " + m_Status);
				}

			} catch (Exception e) {
				PhotoGateUtil.writeLog("カメラ検索終了", e);
			}

			break;

		case 8:
			// カメラ検索中のイベント受信

			PhotoGateUtil.writeLog(LOG_TAG, "カメラ検索中のイベント受信");
			break;

		// A message without the current handler as obj is re-sent once with obj set to that
		// handler; the copy is not re-sent again.
		case 8194:
			// 同じイベントを再送する

			if (message.obj != m_FFIRSDKHandler) {
				Message message2 = Message.obtain();
				message2.what = 8194;
				message2.obj = m_FFIRSDKHandler;
				m_FFIRSDKHandler.sendMessage(message2);
			}
			break;
		}

		// Returning false after every case lets the Handler fall through to its own handleMessage.
		return false;
	}

	/** エラーダイアログを表示します。 */
	private void showErrorDialog() {

		// After a successful mode set, the SDK is closed and the ERROR2 dialog is shown unless the
		// screen is already moving away.
		if (m_SuccessSetFuncMode) {

			m_FFIRSDK.Close();

			if (isMove) {
				return;
			}

			new CustomDialog(RemoteShooterConnectActivity.this, CustomDialog.DialogKey.ERROR2).show();

		} else {

			if (isSearchFailed) {

				// カメラを検索したけど見つからなかった時
				TraceUtility.sendTraceCategoryWithEvent(RemoteShooterConnectActivity.this, TraceDefinition.GACategory.ERROR, TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, "1");
				isSearchFailed = false;
			}

			// Before the mode set, the ERROR1 dialog is shown and the connection, cancel and mode
			// flags are reset to STANDBY.
			new CustomDialog(RemoteShooterConnectActivity.this, CustomDialog.DialogKey.ERROR1).show();

			m_FFIRSDK.Close();
			m_IsConnected = false;

			m_IsCancel = false;
			m_Status = Status.STANDBY;
			m_SuccessSetFuncMode = false;

			m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
			setStatus(Status.STANDBY);
		}
	}

	/** 機能モード相違のエラーダイアログを表示します。 */
	private void showFunctionModeErrorDialog() {

		// The different-app dialog uses the same reset as the ERROR1 path, so the button returns
		// to connect.
		new CustomDialog(RemoteShooterConnectActivity.this, CustomDialog.DialogKey.DIFFERENT_APP).show();

		m_FFIRSDK.Close();
		m_IsConnected = false;

		m_IsCancel = false;
		m_Status = Status.STANDBY;
		m_SuccessSetFuncMode = false;

		m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
		setStatus(Status.STANDBY);
	}

	/**
	 * カメラ検索を開始します。
	 *
	 * カメラを検出するとカメラ検出のイベントが通知されます。
	 */
	private void search() {

		try {
			// Detection looks for the given name prefix with timeout 180000; progress and results
			// arrive as events 8 and 9.
			long result = m_FFIRSDK.Detect("FUJIFILM-", 180000L);

			// カメラ検索開始に失敗
			if (0L != result) {
				PhotoGateUtil.writeLog(LOG_TAG, "[search()] 【障害】カメラ検索開始失敗");
				showErrorDialog();
			}

		} catch (Exception e) {
			PhotoGateUtil.writeLog("カメラ検索", e);
		}
	}

	/**
	 * 検索時の処理をキャンセル後、前の画面に戻る
	 */
	private void close() {

		try {
			// Back in STANDBY leaves the screen; in either search state it only cancels, and the
			// screen stays open.
			switch (m_Status) {

			case STANDBY:
				finishActivity();
				break;

			case SEARCHING:
			case SEARCH_COMPLETE:
				cancel();
				break;
			}

		} catch (Exception e) {
			PhotoGateUtil.writeLog("カメラ検索中の処理をキャンセルして前の画面に戻る", e);
		}
	}

	/** Activityの終了処理 */
	private void finishActivity() {

		// The handler and activity are unregistered from the SDK singleton before finishing, so no
		// further callbacks reach this screen.
		if (m_FFIRSDK != null) {
			m_FFIRSDK.SetHandler(null);
			m_FFIRSDK.SetActivity(null);
		}

		RemoteShooterConnectActivity.this.finish(); // 現在のアクティビティ終了

		// 画面のViewを解放
		PhotoGateUtil.cleanupView(this.findViewById(R.id.rootRemoteViewerConnect));

		System.gc();
	}

	/**
	 * カメラ検索を処理にキャンセルをかけます。
	 *
	 * カメラとの接続を切ります。
	 */
	private void cancel() {

		try {
			// カメラ接続中の場合は切断する
			if (m_IsConnected) {
				m_FFIRSDK.Close();
				m_CameraConnectButton.setImageResource(R.drawable.btn_connect);

				// 接続を切断
				m_FFIRSDK.Close();

				m_IsConnected = false;

				m_SuccessSetFuncMode = false;
				setStatus(Status.STANDBY);

			} else if (m_Status != Status.SEARCHING) {

				m_IsCancel = true;
				m_SuccessSetFuncMode = false;

				// 現在処理中のカメラ接続を失敗したものとして処理
				m_CameraConnectButton.setEnabled(false);
				m_CameraConnectButton.setImageResource(R.drawable.btn_connect_disable);
				setStatus(Status.STANDBY);

			} else {
				// カメラ検索中の場合は検索をキャンセルする
				PhotoGateUtil.writeLog(LOG_TAG, "カメラ検索をキャンセル");
				// While searching, detection is cancelled; the following detection event sees
				// m_IsCancel and restores STANDBY.
				m_FFIRSDK.CancelDetect();
				m_IsCancel = true;
				m_SuccessSetFuncMode = false;

				m_CameraConnectButton.setEnabled(false);
				m_CameraConnectButton.setImageResource(R.drawable.btn_connect_disable);
			}

		} catch (Exception e) {
			PhotoGateUtil.writeLog("カメラ検索処理をキャンセル", e);
		}
	}

	// メモリリークに関するメソッド
	@Override
	public void memoryRelease() {
		// A memory-release request tears the screen down the same way as a normal exit.
		finishActivity();

	}

	// 今回のコールバックを保持
	private int m_CallBackStatus;

	/**
	 * Set just before starting CameraControlActivity, and checked by showErrorDialog.
	 */
	private boolean isMove = false;

	/** カメラ名 */
	private String m_CameraSSID = "";

	// カメラ検索失敗フラグ
	private boolean isSearchFailed = false;

	/** アクティビティ開始 */
	@Override
	protected void onStart() {

		// Analytics timing for this view starts in onStart and ends in onStop, so each visible
		// period is traced once.
		super.onStart();
		// アナリティクス：ビュー単位の計測を開始する
		TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.REMOTE_CONNECT_VIEW);
	}

	/** アクティビティ停止 */
	@Override
	protected void onStop() {

		super.onStop();
		// アナリティクス：ビュー単位の計測を停止する
		TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.REMOTE_CONNECT_VIEW);
	}
}
