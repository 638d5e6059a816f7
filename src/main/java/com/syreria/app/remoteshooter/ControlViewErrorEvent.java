/*
 * Process-wide holder of one Handler that a screen registers with setHandler. sendErrorMessage
 * posts a message with what = -1 to that handler, so setHandler must be called before any error is
 * sent.
 */
package com.syreria.app.remoteshooter;

import android.os.Handler;
import android.os.Message;

public class ControlViewErrorEvent {
    private static ControlViewErrorEvent s_ControlViewErrorEvent = new ControlViewErrorEvent();
    private Handler handler = null;

    /**
     * インスタンスを取得
     * @return インスタンス
     */
    public static ControlViewErrorEvent GetInstance()
    {
        return s_ControlViewErrorEvent;
    }

    /**
     * ハンドラを設定
     * @param handler
     */
    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    public Handler getHandler() { return this.handler; }

    public void sendErrorMessage()
    {
        Message msg = Message.obtain();
        msg.what = -1;
        handler.sendMessage(msg);
    }
}
