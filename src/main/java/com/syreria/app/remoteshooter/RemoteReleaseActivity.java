/*
 * Runs the remote shutter screen. Commands go to BTManagerService as intent actions through
 * startLocalService, while BTManagerReceiver and the slide switch post events to
 * RemoteReleaseHandler, which re-posts them to handleMessage. The slide switch drives the press,
 * release and hold sequence, and m_IsHold remembers a held shutter so that leaving the screen can
 * release it. The screen closes through onBackPressed, which posts the finish message; handling
 * that message unregisters the receiver and finishes, and onDestroy tells the service the session
 * has ended.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;

public class RemoteReleaseActivity extends Activity implements Handler.Callback {
	private final static String LOG_TAG = "RemoteReleaseActivity";
	private RemoteReleaseHandler m_Handler;
	private BTManagerReceiver m_BTManagerReceiver;
	/**
	 * Result returned to the caller; it stays RESULT_OK unless a disconnect sets it to 0, which
	 * equals RESULT_CANCELED.
	 */
	private int m_ResultCode = RESULT_OK;

	private SlideVerticalSwitch m_SlideSwitch;
	/**
	 * True while the switch is in its hold position; tells the back path whether a release still
	 * has to be sent.
	 */
	private boolean m_IsHold = false;
	/**
	 * Makes onBackPressed act only once, so the finish message and the receiver unregistration
	 * happen a single time.
	 */
	private boolean m_IsBackPressed = false;

	private FontFitTextView m_TextViewConnectCameraName;

	private static final int EVENT_TYPE_REMOTE_RELEASE = 100;
	private static final int EVENT_TYPE_FINISH = 108;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_remote_release);

		m_Handler = new RemoteReleaseHandler(this);
		m_SlideSwitch = (SlideVerticalSwitch)findViewById(R.id.btnHold);
		m_SlideSwitch.setHandler(m_Handler);

		if(m_BTManagerReceiver == null) {
			m_BTManagerReceiver = new BTManagerReceiver();
		}
		m_BTManagerReceiver.registerHandler(m_Handler);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("receiveDisconnect");
		intentFilter.addAction("getCameraData");
		intentFilter.addAction("shooting_S1_S2");
		// From API 26 the flagged form is used so that the receiver is not exported to other apps.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(m_BTManagerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(m_BTManagerReceiver, intentFilter);
		}

		// Announces the session to the service first, then requests the camera data.
		startLocalService("remoteReleaseStart");
		startLocalService("getCameraData");

		ImageView status = (ImageView)findViewById(R.id.imageViewConnectStatus);
		status.setImageResource(R.drawable.ico_bluetooth);

		m_TextViewConnectCameraName = (FontFitTextView)findViewById(R.id.textConnectCameraName);
		FontFitTextView name = (FontFitTextView)findViewById(R.id.textConnectCameraStatus);
		name.setText(R.string.BLE_CONNECT_STATUS_CONNECT);

		name = (FontFitTextView)findViewById(R.id.textConnectPhoneName);
		name.setText(PhotoGateUtil.getName());

		ImageView headerTitle = (ImageView)findViewById(R.id.headerTitle);
		headerTitle.setOnClickListener(view -> {
			startActivity(new Intent(getApplication(), LoadWebPageActivity.class));
		});

		ImageView linkTopPage = (ImageView)findViewById(R.id.linkTopPageButton);
		linkTopPage.setOnClickListener(view -> {
			startActivity(new Intent(getApplication(), LoadWebPageActivity.class));
		});

		ImageView backTopPage = (ImageView)findViewById(R.id.backTopPageButton);
		backTopPage.setOnClickListener(view -> {
			onBackPressed();
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.REMOTE_RELEASE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.REMOTE_RELEASE);
	}

	@Override
	protected void onDestroy() {
		startLocalService("remoteReleaseEnd");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// A second call, for example a disconnect arriving after the user already pressed back, is
		// ignored.
		if (m_IsBackPressed) {
			return;
		}
		m_IsBackPressed = true;
		// A held shutter gets its release command before the screen closes.
		if (m_IsHold) {
			startLocalService("shooting_S1_S0");
		}
		this.setResult(m_ResultCode);
		// Finishing is posted through the handler instead of done inline, so it runs in
		// handleMessage after the current event completes.
		Message msg = Message.obtain();
		msg.what = EVENT_TYPE_FINISH;
		m_Handler.sendMessage(msg);
	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// アクティビティのメッセージ
		case 11:	/* BLE切断 */
			PhotoGateUtil.writeLog(LOG_TAG,"BLE切断");
			m_ResultCode = 0;
			onBackPressed();
			break;
		case 21:	/* カメラデータ取得 */
			PhotoGateUtil.writeLog(LOG_TAG,"BLE初期情報取得");
			// A null payload skips the update. A card state of 0 shows a dialog that can only be
			// closed with its OK button, which does nothing else.
			if (msg.obj != null) {
				BTCameraData btData=(BTCameraData)msg.obj;
				m_TextViewConnectCameraName.setText(btData.mCameraLocalName);

				if (btData.mCardState == 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setCancelable(false);
					dialog.setMessage(R.string.NO_MEMORY_CARD);
					dialog.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					dialog.show();
				}

			}
			break;
		case 200:	/* スライドボタン操作 */
			// arg1 selects the switch event: 1 sends the press and blocks further touch-down until
			// message 24 re-enables it, 0 sends the release, and 2 marks the hold.
			if (msg.arg1 == 1) {
				m_SlideSwitch.setmIsTouchDownEnabled(false);
				PhotoGateUtil.writeLog(LOG_TAG,"スライドボタン DOWN");
				m_IsHold = false;
				startLocalService("shooting_S1_S2");
			} else if (msg.arg1 == 0) {
				PhotoGateUtil.writeLog(LOG_TAG,"スライドボタン UP");
				// Tracing depends on the hold flag: down then up traces S2 here at release, while
				// down, hold, up traces S2 and S2_LOCK at the hold and nothing here.
				if(!m_IsHold){
					TraceUtility.sendTraceCategoryWithEvent(this,
						TraceDefinition.GACategory.REMOTE_RELEASE,
						TraceDefinition.GAAction.REMOTE_RELEASE_S2, null);
				}
				m_IsHold = false;
				startLocalService("shooting_S1_S0");
			} else if (msg.arg1 == 2) {
				PhotoGateUtil.writeLog(LOG_TAG,"スライドボタン HOLD");
				// Traced only on the first hold event, so repeated hold messages are counted once.
				if(!m_IsHold){
					TraceUtility.sendTraceCategoryWithEvent(this,
						TraceDefinition.GACategory.REMOTE_RELEASE,
						TraceDefinition.GAAction.REMOTE_RELEASE_S2, null);
					TraceUtility.sendTraceCategoryWithEvent(this,
						TraceDefinition.GACategory.REMOTE_RELEASE,
						TraceDefinition.GAAction.REMOTE_RELEASE_S2_LOCK, null);
				}
				m_IsHold = true;
			}
			break;
		case EVENT_TYPE_REMOTE_RELEASE:
			PhotoGateUtil.writeLog(LOG_TAG,"リモートリリーズボタン");
			TraceUtility.sendTraceCategoryWithEvent(this,
				TraceDefinition.GACategory.REMOTE_RELEASE,
				TraceDefinition.GAAction.REMOTE_RELEASE_MOVIE, null);
			startLocalService("movieRequest");
			break;
		case EVENT_TYPE_FINISH:
			PhotoGateUtil.writeLog(LOG_TAG,"リモートリリーズ終了");
			// The only place the receiver is released; the guard in onBackPressed keeps this from
			// running twice.
			if (m_BTManagerReceiver != null) {
				unregisterReceiver(m_BTManagerReceiver);
			}
			finish();
			break;
		case 24:	/* タッチ受付再開 */
			m_SlideSwitch.setmIsTouchDownEnabled(true);
			break;
		default:
			break;
		}
		return true;
	}

	static class RemoteReleaseHandler extends PauseHandler {
		Handler returnHandler;

		RemoteReleaseHandler(Handler.Callback callback) {
			// Handler(callback) binds to the looper of the creating thread, the main thread in
			// onCreate, so handleMessage runs there.
			returnHandler = new Handler(callback);
		}

		@Override
		protected final void processMessage(Message message) {
			if (returnHandler != null) {
				// A copy is sent in place of the incoming message, leaving that message with its
				// current owner.
				Message newMessage = new Message();
				newMessage.copyFrom(message);
				returnHandler.sendMessage(newMessage);
			}
		}

		@Override
		protected final boolean storeMessage(Message message) {
			return true;
		}
	}

	/**
	 * BTManagerServiceを介してカメラにコマンドを送信.
	 * API=21以上かつBLEに対応している端末のみ送信を行う
	 * @param message コマンドをあらわす文字列
	 */
	private void startLocalService(String message) {
	    // The command string travels as the intent action; when either check fails, the command is
	    // dropped without any notice.
	    if(PhotoGateUtil.isOverLollipop() && PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext())) {
            Intent serviceIntent = new Intent(this, BTManagerService.class);
            serviceIntent.setAction(message);
            startService(serviceIntent);
        }
    }
}
