/*
 * Builds a fixed, non-cancelable AlertDialog for one DialogKey case and lets the owner show it,
 * hide it and ask whether it is showing. createDialog picks the message, button labels and click
 * and key listeners for the key, then applies only the ones that were set. There are two ways of
 * closing. One only closes the dialog. The other also sets RESULT_OK on the activity and calls its
 * memoryRelease, which requires the activity to implement MemoryReleaseInterface. The dialog is
 * built once in the constructor, so an instance always shows the same content.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;

public class CustomDialog {

    private Context m_Context = null;
    private Activity m_Activity = null;

    private AlertDialog m_Dlg = null;
	private static Handler m_Handler = null;

    private Object[] m_Obj = null;

	public CustomDialog(Activity activity, DialogKey key)
	{
		createDialog(activity, key, null);
	}

    protected CustomDialog(Activity activity, DialogKey key, Object[] obj) {
    	createDialog(activity, key, obj);
    }

    // ダイアログの生成
    private void createDialog(Activity activity, DialogKey key, Object[] obj)
    {
    	m_Activity = activity;
    	m_Context = activity;

    	m_Obj = obj;

    	AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
        // Zero means not set. The message is added to the builder only when its resource ID is
        // non-zero, and each button only when its ID is non-zero and it has a listener. Only
        // GPS_SERVICE_START sets a negative button.
        int msg = 0;

        int posBtn = 0;
        DialogInterface.OnClickListener posLisnter = null;

        int negBtn = 0;
        DialogInterface.OnClickListener negLisnter = null;

        DialogInterface.OnKeyListener keyListener = null;

        switch (key)
        {
            case ERROR1:
                msg = R.string.DIALOG_CAN_NOT_CONNECT;

                posBtn = R.string.COMMON_OK;
                posLisnter = new CloseDialogOnClickListener();

                keyListener = new CloseDialogOnKeyListener();
                break;

            // ERROR2 and ERROR2_2 both log a disconnect trace event and show the same message.
            // They differ only in whether closing also sets the activity result and calls
            // memoryRelease.
            case ERROR2:
                TraceUtility.sendTraceCategoryWithEvent(m_Activity,
                        TraceDefinition.GACategory.DISCONNECT,
                        TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
                        TraceDefinition.GALabel.DISCONNECT_DISCONNECT.getString());

                msg = R.string.M_MSG_WINDOW_CUTOFF;

                posBtn = R.string.COMMON_OK;
                posLisnter = new CloseDialogAndActivityOnClickListener();

                keyListener = new CloseDialogAndActivityOnKeyListener();
                break;

            case ERROR2_2:
                TraceUtility.sendTraceCategoryWithEvent(m_Activity,
                        TraceDefinition.GACategory.DISCONNECT,
                        TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
                        TraceDefinition.GALabel.DISCONNECT_DISCONNECT.getString());

                msg = R.string.M_MSG_WINDOW_CUTOFF;

                posBtn = R.string.COMMON_OK;
                posLisnter = new CloseDialogOnClickListener();

                keyListener = new CloseDialogOnKeyListener();
                break;

            // The Settings button opens the system location settings through the activity context;
            // Cancel or back only closes the dialog.
            case GPS_SERVICE_START:
                msg = R.string.DIALOG_GPS_SERVICE_START_MESSAGE;

                posBtn = R.string.SETTINGS_TITLE;
                posLisnter = new OpenGPSSettingsOnClickListener();

                negBtn = R.string.COMMON_CANCEL;
                negLisnter = new CloseDialogOnClickListener();

                keyListener = new CloseDialogOnKeyListener();
                break;

            // MEMORY_FULL, OUTOFMEMORY and NO_FILE end like ERROR2: closing sets RESULT_OK and
            // calls memoryRelease on the activity.
            case MEMORY_FULL:
                msg = R.string.DLG_TEXT_MEMORY_FULL;
                posBtn = R.string.COMMON_OK;
                posLisnter = new CloseDialogAndActivityOnClickListener();
                keyListener = new CloseDialogAndActivityOnKeyListener();
                break;

            case OUTOFMEMORY:
            	msg = R.string.COMMON_MEMORY_ERROR;
                posBtn = R.string.COMMON_OK;
                posLisnter = new CloseDialogAndActivityOnClickListener();
            	keyListener = new CloseDialogAndActivityOnKeyListener();
            	break;

            case NO_FILE :
                msg = R.string.DIALOG_CAMERA_NO_FILE;
                posBtn = R.string.COMMON_OK;
                posLisnter = new CloseDialogAndActivityOnClickListener();
                keyListener = new CloseDialogAndActivityOnKeyListener();
                break;

            case DIFFERENT_APP:
                msg = R.string.CR_REC_ERROR_DIFFERENT_APP;
                posBtn = R.string.COMMON_OK;
                posLisnter = new CloseDialogOnClickListener();
                keyListener = new CloseDialogOnKeyListener();
            	break;

            case DISABLED_ZOOM:
            	msg = R.string.CAMERAVIEWER_TOAST_NOT_ENLARGE;
                posBtn = R.string.COMMON_OK;
                posLisnter = new CloseDialogOnClickListener();
            	keyListener = new CloseDialogOnKeyListener();

            	break;
        }

        if (msg != 0) {
            builder.setMessage(msg);
        }

        if (posBtn != 0 && posLisnter != null) {
            builder.setPositiveButton(posBtn, posLisnter);
        }

        if (negBtn != 0 && negLisnter != null) {
            builder.setNegativeButton(negBtn, negLisnter);
        }

        if (keyListener != null) {
        	builder.setOnKeyListener(keyListener);
        }

        // With cancelable off, back does not close the dialog by itself and outside touches are
        // ignored; the key listeners chosen above handle back instead.
        builder.setCancelable(false);

        m_Dlg = builder.create();
    }

    public enum DialogKey {
    	ERROR1,
    	ERROR2,
        ERROR2_2,
        GPS_SERVICE_START,
    	MEMORY_FULL,
        OUTOFMEMORY,
        NO_FILE,
        DIFFERENT_APP,
        DISABLED_ZOOM
    }


    /**
     * m_Handler is static, so setting it through any instance replaces it for all CustomDialog
     * instances.
     */
    public void setHandler(Handler handler)
    {
    	m_Handler = handler;
    }

    // 表示
    public void show() {
        // Calling show while the dialog is already showing, or dismiss while it is hidden, does
        // nothing.
        if (!m_Dlg.isShowing()) {
        	m_Dlg.show();
        }
    }

    // ダイアログ非表示
    public void dismiss() {
    	if (m_Dlg.isShowing()) {
    		m_Dlg.dismiss();
    	}
    }

    public boolean isShowing() {
    	return m_Dlg.isShowing();
    }

    // OnClickListener
    private static class CloseDialogOnClickListener
    		implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Cancels only the dialog and leaves the activity untouched.
            dialog.cancel();
        }
    }

    private class CloseDialogAndActivityOnClickListener
    		implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
            // The result is set before memoryRelease is called. The cast throws ClassCastException
            // if the activity does not implement MemoryReleaseInterface.
            m_Activity.setResult(Activity.RESULT_OK, null);
            ((MemoryReleaseInterface)m_Activity).memoryRelease();
        }
    }

    private class OpenGPSSettingsOnClickListener
    		implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            m_Context.startActivity(intent);
        }
    }

    // onKeyListener
    private static class CloseDialogOnKeyListener
    		implements DialogInterface.OnKeyListener
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Only the back key closes the dialog; other keys pass through untouched.
            if(KeyEvent.KEYCODE_BACK == keyCode)
            {
                dialog.cancel();
            }

            return false;            // false:後続イベントにイベントを通知
        }
    }


    private class CloseDialogAndActivityOnKeyListener
    		implements DialogInterface.OnKeyListener
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Mirrors CloseDialogAndActivityOnClickListener for the back key, so back and OK end
            // the same way.
            if(KeyEvent.KEYCODE_BACK == keyCode)
            {
                dialog.dismiss();
                m_Activity.setResult(Activity.RESULT_OK, null);
                ((MemoryReleaseInterface)m_Activity).memoryRelease();
            }

            return false;            // false:後続イベントにイベントを通知
        }
    }

}
