/*
 * Shows a two-button dialog over a transparent window, and the Receiving extra chooses between a
 * detected-transfer prompt and a receiving-in-progress prompt. In the receiving case the activity
 * also asks BTManagerService to check for completion and posts a download notification.
 * CallDialogReceiver turns the registered broadcasts into a message for MyMessageHandler, which
 * restarts scanning and cancels the dialog. Any cancel runs the cancel listener, which restarts
 * MainActivity with a CloseActivity extra.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.syreria.app.remoteshooter.notification.NotificationUtils;

public class CallDialogActivity extends Activity {

	AlertDialog mDialog;
	CallDialogReceiver mReceiver;
	Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_dialog);
		View decorView = getWindow().getDecorView();
		// Color.alpha(0) is 0, a fully transparent background, so only the dialog shows.
		decorView.setBackgroundColor(Color.alpha(0));

		PhotoGateUtil.writeLog("CallDialogActivity", "onCreate");

		// Handler
		mHandler = new MyMessageHandler();
		mReceiver = new CallDialogReceiver();
		mReceiver.registerHandler(mHandler);

		// Both actions reach the same receiver, which ignores the action, so either one closes the
		// dialog.
		IntentFilter filter = new IntentFilter();
		filter.addAction("receiveCompleted");
		filter.addAction("reservedPhotoReceiverFinish");
		// The flags overload of registerReceiver exists from API 26, and RECEIVER_NOT_EXPORTED
		// keeps other apps from delivering these actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(this.mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.mReceiver, filter);
		}

		// Param
		boolean receiving = false;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Without extras, or without this key, the detected-transfer dialog is shown.
			receiving = bundle.getBoolean("Receiving", false);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (receiving == false) {

			// Dialog Build
			builder.setTitle(R.string.BLE_RECEIVED_DETECTED)
					.setMessage(R.string.BLE_DLG_TEXT_RECEIVED_DETECTED)
					.setNegativeButton(R.string.BLE_DLG_BTN_CLOSE,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// スキャン再開
									Intent Sintent = new Intent(
											CallDialogActivity.this,
											BTManagerService.class);
									// Scanning resumes in mode 1 before the cancel, and the cancel
									// then also runs the listener below.
									Sintent.setAction("startScan");
									Sintent.putExtra("ScanMode", 1);
									startService(Sintent);

									dialog.cancel();
								}
							})
					.setPositiveButton(R.string.BLE_DLG_BTN_CONTINUE,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											getApplication(),
											MainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
									Bundle bundle = new Bundle();
									// This activity is not finished here, unlike with the open
									// button of the receiving dialog.
									bundle.putBoolean("ReservedReceiveInService", true);
									intent.putExtras(bundle);
									startActivity(intent);
								}
							});
		} else {

			// Dialog Build
			builder.setTitle(R.string.BLE_DLG_TITLE_RECEIVING)
					.setMessage(R.string.BLE_DLG_TEXT_RECEIVING)
					.setNegativeButton(R.string.BLE_DLG_BTN_CLOSE,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							})
					.setPositiveButton(R.string.BLE_OPEN_APP,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Clears ReservedPhotoReceiver.m_doInBackground before
									// MainActivity starts with OpenApp, then finishes this
									// activity.
									ReservedPhotoReceiver.GetInstance();
									ReservedPhotoReceiver.m_doInBackground = false;
									Intent intent = new Intent(
											CallDialogActivity.this, MainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									Bundle bundle = new Bundle();
									bundle.putBoolean("OpenApp", true);
									intent.putExtras(bundle);
									startActivity(intent);
									finish();
								}
							});
		}
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Runs for both close buttons, for the handler's cancel and for a user cancel such
				// as Back. CLEAR_TASK replaces the task's activities with a new MainActivity.
				Intent intent = new Intent(CallDialogActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("CloseActivity", true);
				startActivity(intent);
			}
		});

		// Create Dialog
		mDialog = builder.create();
		mDialog.show();

		if (receiving) {
			// The check is requested only in the receiving case, after the dialog is shown.
			Intent intent = new Intent(this, BTManagerService.class);
			intent.setAction("checkAutoTransferCompleted");
			startService(intent);
			NotificationUtils.notifyReservedRecieveDownload(getApplicationContext());
		}
	}

	@Override
	protected void onDestroy() {
		PhotoGateUtil.writeLog("CallDialogActivity", "onDestroy");
		super.onDestroy();
		// Drops the receiver's handler and unregisters the receiver, undoing the registration made
		// in onCreate.
		mReceiver.unRegisterHandler();
		unregisterReceiver(this.mReceiver);
	}

	class MyMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CallDialogReceiver.NOTIFY_RECEIVE_COMPLETED:
				// 受信完了: スキャンを再開してダイアログを閉じる
				Intent intent = new Intent(CallDialogActivity.this, BTManagerService.class);
				intent.setAction("startScan");
				intent.putExtra("ScanMode", 1);
				startService(intent);

				if(mDialog != null)
				{
					mDialog.cancel();
				}
				break;
			}
		}
	}

}
