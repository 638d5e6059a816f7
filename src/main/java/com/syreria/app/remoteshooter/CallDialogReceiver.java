/*
 * Forwards each registered broadcast, whatever its action, to one Handler as a
 * NOTIFY_RECEIVE_COMPLETED message.
 */
package com.syreria.app.remoteshooter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class CallDialogReceiver extends BroadcastReceiver {

	private static String LOG_TAG = CallDialogReceiver.class.getName();
	private Handler mHandler = null;

	// Handler
	public static final int NOTIFY_RECEIVE_COMPLETED = 100;

	@Override
	public void onReceive(Context context, Intent intent) {
		Message msg = Message.obtain();
		msg.what = NOTIFY_RECEIVE_COMPLETED;
		// The handler is used directly, so registerHandler must run before any broadcast arrives.
		mHandler.sendMessage(msg);
	}

	// Handlerの登録
	public void registerHandler(Handler handler) {
		mHandler = handler;
	}

	// Handlerの登録解除
	public void unRegisterHandler() {
		mHandler = null;
	}

}
