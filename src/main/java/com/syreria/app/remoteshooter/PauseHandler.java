/*
 * Subclasses decide through storeMessage which messages are kept during a pause, and they handle
 * normal traffic in processMessage. pause and resume only flip a flag; resume also empties the
 * buffer. The buffer is an unsynchronized list that handleMessage fills on the handler's looper
 * thread.
 */
package com.syreria.app.remoteshooter;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 一時停止中のメッセージを保持するHandler
 *
 * While paused, each message that storeMessage accepts is kept in arrival order; resume sends
 * the kept messages again, and every message that arrives while not paused goes to
 * processMessage.
 */
public abstract class PauseHandler extends Handler {

    private final List<Message> mMessageQueueBuffer = new ArrayList<>();

    private boolean mPaused;

    public final void resume() {
        mPaused = false;
        while (!mMessageQueueBuffer.isEmpty()) {
            // Resent messages join the end of the queue in their kept order. If pause is called
            // again before they are dispatched, storeMessage checks them again.
            sendMessage(mMessageQueueBuffer.remove(0));
        }
    }

    public final void pause() {
        mPaused = true;
    }

    /**
     * Tells whether a message that arrives while paused is kept for resume.
     */
    protected abstract boolean storeMessage(Message message);

    /**
     * Handles a message while not paused.
     */
    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message msg) {
        if (mPaused) {
            // A message that storeMessage rejects while paused is dropped and never reaches
            // processMessage.
            if (storeMessage(msg)) {
                // The dispatched message is recycled after this call, so a copy is kept.
                Message copy = new Message();
                copy.copyFrom(msg);
                mMessageQueueBuffer.add(copy);
            }
        } else {
            processMessage(msg);
        }
    }
}
