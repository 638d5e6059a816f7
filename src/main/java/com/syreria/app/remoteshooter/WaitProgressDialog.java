/*
 * Inflates the progress dialog layout into this FrameLayout and lets callers replace the message
 * text shown in it.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 進捗率ダイアログ.
 */
public class WaitProgressDialog extends FrameLayout {
    private TextView mMessage = null;
    private Context mContext = null;

    public WaitProgressDialog(Context context) {
        super(context);

        mContext = context;

        LayoutInflater li = (LayoutInflater)mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this frame.
        View dlgView = li.inflate(R.layout.progress_dialog,this,true);
        mMessage = (TextView)dlgView.findViewById(R.id.message);
    }

    public void setText(String message) {
        mMessage.setText(message);
    }
}
