/*
 * Holds pending thumbnail draw requests in a stack that a worker thread drains newest-first.
 * Producers call addDrawImageJob and the worker calls getDrawImageJob, and both go through the
 * same lock object. Adding a job for a position that is already queued replaces the older request,
 * and the oldest entry is dropped once the stack grows past the configured limit.
 */
package com.syreria.app.remoteshooter;

import android.os.Handler;

import java.util.Stack;

/**
 * 画像描画ジョブ制御
 *
 */
public class DrawImageJobManager {
    /**
     * Limit checked before each add. The drop happens only when size exceeds it, so with a limit
     * of 20 the stack settles at 21 entries, and with the default 0 it holds one.
     */
    private int m_MaxStackedJobNum = 0;
    private Stack<DrawImageJob> m_DrawImageJobStack;

    public DrawImageJobManager() {
        m_DrawImageJobStack = new Stack<DrawImageJob>();
    }

    /**
     * ジョブ追加
     */
    public void addDrawImageJob(DrawImageJob job) {
        synchronized (lock) {

            // Index 0 is the oldest entry because new jobs are appended at the end, which is also
            // where pop takes from.
            if( m_DrawImageJobStack.size() > m_MaxStackedJobNum ){
                m_DrawImageJobStack.remove(0);// 先頭(一番古いもの)を削除
            }

            // 同じ位置のジョブは置き換える
            for (DrawImageJob queuedJob : m_DrawImageJobStack) {
                if (queuedJob.position == job.position) {
                    // Removing inside the for-each is followed at once by break, so the iterator
                    // is never advanced after the change.
                    m_DrawImageJobStack.remove(queuedJob);
                    break;
                }
            }
            m_DrawImageJobStack.add(job);
            
        }
    }
    Object lock = new Object();

    /**
     * ジョブ取得
     */
    public DrawImageJob getDrawImageJob() {
        synchronized (lock) {
            int size = m_DrawImageJobStack.size();
            if (size == 0) {
                return null;
            }
            // LIFO, so the newest request is drawn first. An empty stack returns null.
            DrawImageJob job = m_DrawImageJobStack.pop();
            return job;
        }
    }

    /**
     * One request, holding the handler that receives the result messages and the list position,
     * which the thread turns into a 1-based index for cache and camera reads.
     */
    static class DrawImageJob {
        public Handler handler;
        public int position;// 画像の場所
        public boolean bNeedRetry;

        public DrawImageJob(Handler handler, int pos) {
            this.handler = handler;
            this.position = pos;
            bNeedRetry = false;
        }
    }

    /**
     * ジョブをすべてクリア。
     */
    public void clearDrawJobStack() {
        synchronized (lock) {

            m_DrawImageJobStack.removeAllElements();
        }
    }
    
    // 画像描画ジョブで処理するスタック数の設定
    public void setStackedJobNum( int MaxStackedJobNum ){
        m_MaxStackedJobNum = MaxStackedJobNum;
    }

}
