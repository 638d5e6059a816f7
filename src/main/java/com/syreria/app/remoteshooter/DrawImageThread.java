/*
 * Runs a looper thread that turns queued draw requests into thumbnail bitmaps and sends them back
 * to each request's handler. Other threads post DRAW_EVENTTYPE_RECEIVE_JOB messages, which go into
 * a DrawImageJobManager. A self-rescheduling tick every 50 ms pops the newest job, reads image
 * info and thumbnail from CacheImage, or from the camera SDK on a miss, checks the copy-history
 * database, and sends a rotation message followed by an image message. Camera event codes 40, -1
 * and 7 are forwarded to the main-thread handler. m_Handler exists only between run creating it
 * and end clearing it.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.ImageInformation;

import java.util.ArrayList;

/**
 * 画像の描画スレッドクラス
 * 
 */
public class DrawImageThread extends Thread {

    private final String LOG_TAG = DrawImageThread.class.getName();

    /**
     * Created inside run on this thread and null before then and after end. Other threads send
     * jobs and control codes through it.
     */
    public Handler m_Handler;

    private ControlFFIR m_CameraSDK;

    /**
     * Set by camera error (-1) or close (7) events. Nothing in this class clears it, so afterwards
     * every tick that would call the SDK returns first.
     */
    private boolean m_ErrFlg = false;

    private static final int REPEAT_INTERVAL = 50;
    /**
     * Static, so every instance of this class shares the same on/off switch for the tick loop.
     */
    private static boolean m_IsRepeat = true;
    private static final String TAG = "DrawImageThread";

    // メッセージ定義
    public static final int DRAW_EVENTTYPE_CREATE_REQUEST_JOB = 100;
    public static final int DRAW_EVENTTYPE_REQUEST_JOB = 101;
    public static final int DRAW_EVENTTYPE_RECEIVE_JOB = 102;

    public static final int DRAW_EVENTTYPE_REQUEST_IMAGE = 110;
    public static final int DRAW_EVENTTYPE_REQUEST_ROTATION = 111;

    public static final int DRAW_EVENTTYPE_THREAD_START = 200;
    public static final int DRAW_EVENTTYPE_THREAD_STOP = 201;

    public static final int DRAW_EVENTTYPE_SWITCH_SCOPE = 300;

    /**
     * Filled by DRAW_EVENTTYPE_RECEIVE_JOB and drained by the tick, both of which run on this
     * thread's looper.
     */
    private DrawImageJobManager m_DrawImageJobManager = new DrawImageJobManager();


    /**
     * Same numbers as the arg2 sent with DRAW_EVENTTYPE_REQUEST_IMAGE: 1 when the copy history has
     * the image, 0 otherwise.
     */
    public static final int IMAGE_NOT_RECEIVED = 0;// 画像未受信
    public static final int IMAGE_RECEIVED = 1;// 画像受信済み

    private Handler m_MainThreadHandler;

    private CacheView m_CacheView;

    /**
     * Only keeps the main-thread handler. The SDK instance and looper are set up in run.
     */
    public DrawImageThread(Handler handler) {
        m_MainThreadHandler = handler;
    }

    public void run() {
        super.run();
        m_CameraSDK = ControlFFIR.GetInstance(); // カメラ制御インスタンスの取得

        m_IsRepeat = true;

        // Must come before new Handler(), because a handler built with no looper argument binds to
        // the calling thread's looper and fails without one.
        Looper.prepare();

        m_Handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {// メッセージ要求ID

                    case 40: {// ポーリングによるイベント受信
                        // error_value1 is not used further.
                        int error_value1 = msg.arg1;
                        int error_value2 = msg.arg2;
                        String res = msg.getData().get("event").toString();
                        if ("Polling".equals(res)) {
                            PhotoGateUtil.writeLog(LOG_TAG, String.format("Receive CameraState %s", PhotoGateUtil
                                    .getLongToHexStr(error_value2)));
                            // イベント処理
                            // ポーリング処理(Activityへの送信)
                            Message di_msg = Message.obtain();
                            // A new Message copies arg1, arg2 and the bundle, because the message
                            // being handled is still in use by this looper and cannot be sent
                            // again.
                            di_msg.what = 40;
                            di_msg.arg1 = msg.arg1;
                            di_msg.arg2 = msg.arg2;
                            di_msg.setData(msg.getData());
                            m_MainThreadHandler.sendMessage(di_msg);
                        }
                    }
                        break;

                    case -1: {// ＭｓｇＩＤ＜カメラエラー発生
                        // From here on, ticks skip SDK reads.
                        m_ErrFlg = true;

                        m_MainThreadHandler.sendEmptyMessage(msg.what);

                        // Reads the SDK's stored error number for the log only.
                        long errorcode = m_CameraSDK.GetErrorNumber();
                        PhotoGateUtil.writeLog(TAG, "カメラからのエラー発生のイベント受信(errcoe:" + String.valueOf(msg.arg1)
                                + "," + errorcode + ")");
                    }

                        break;
                    case 7:// ＭｓｇＩＤ＜カメラ側からカメラをＣｌｏｓｅするときに飛んでくるメッセージ
                        // Handled like an error: the flag stops further SDK reads, and the main
                        // thread gets code 7.
                        m_ErrFlg = true;

                        m_MainThreadHandler.sendEmptyMessage(msg.what);

                        // Close要求
                        PhotoGateUtil.writeLog(TAG, "カメラからのClose要求を受信");
                        break;

                    case DRAW_EVENTTYPE_CREATE_REQUEST_JOB:
                        try {
                            if (m_IsRepeat) {
                                // The next tick is queued before any work, so the early returns
                                // below for an error flag or a failed read still leave the loop
                                // running. The job that was popped is not re-queued.
                                sendEmptyMessageDelayed(DRAW_EVENTTYPE_CREATE_REQUEST_JOB, REPEAT_INTERVAL); // リピート制御
                                // 画像を描画ジョブを取得する。
                                DrawImageJobManager.DrawImageJob job = m_DrawImageJobManager.getDrawImageJob();

                                // An empty stack gives no job, so an idle tick ends here without
                                // output.
                                if (job != null) {
                                    // Cache and SDK use a 1-based index, while messages back carry
                                    // job.position. For example, grid position 0 reads image 1.
                                    int pos = job.position + 1;
                                    try {
                                        // キャッシュから画像情報を取得
                                        ImageInformation imageInfo = CacheImage.getInstance().getImageInfo(pos);

                                        PhotoGateUtil.imageInformationWriteLog("DrawImageThread_キャッシュ取得",
                                                imageInfo);
                                        PhotoGateUtil.writeNativeHeapLog("DrawImageThread");
                                        boolean requestReadImageInfo = false;
                                        if (imageInfo == null) {
                                            requestReadImageInfo = true;
                                        }

                                        if (requestReadImageInfo) {
                                            imageInfo = new ImageInformation();

                                            long sdk_ret_value;
                                            // Checked just before the SDK call, since an error
                                            // event may have come in since the last tick.
                                            if (m_ErrFlg) {
                                                return;
                                            } // アプリ停止時
                                            PhotoGateUtil.writeLog(TAG, "ReadImageInfo Start");
                                            sdk_ret_value = m_CameraSDK.ReadImageInfo(pos, null, imageInfo);
                                            // 4161 is treated as busy, going by the comments here.
                                            // Only a result that is neither busy nor 0 gets one
                                            // retry.
                                            if (sdk_ret_value != 4161L
                                                    && sdk_ret_value != 0L) {
                                                // ビジーでも成功でもない場合リトライ
                                                sdk_ret_value = m_CameraSDK.ReadImageInfo(pos, null, imageInfo);
                                            }
                                            PhotoGateUtil
                                                    .writeLog(TAG, "imageInfo index=" + pos + " dataSize="
                                                            + imageInfo.dataSize);
                                            PhotoGateUtil.writeLog(TAG, "ReadImageInfo End");

                                            PhotoGateUtil.imageInformationWriteLog("DrawImageThread_SDK取得", imageInfo);
                                            boolean isNotDrawnImage = false;
                                            // Busy and failure both lead to the placeholder path
                                            // below. Only success stores the info in the cache.
                                            if (sdk_ret_value == 4161L) {// Busy時
                                                PhotoGateUtil.writeLog(TAG, "表示不可画像 index = " + pos);
                                                isNotDrawnImage = true;
                                            } else if (sdk_ret_value == 0L) {// 成功時
                                                CacheImage.getInstance().setImageInfo(pos, imageInfo);
                                                PhotoGateUtil.writeLog(TAG, "画像情報のキャッシュ index = " + pos);
                                            } else {// 失敗時
                                                PhotoGateUtil.writeLog(TAG, "画像情報の取得に失敗 index = " + pos);
                                                isNotDrawnImage = true;
                                            }

                                            if (isNotDrawnImage) {
                                                // Bitmapが取得できなければダミーを表示し、アクティビティ側に通知
                                                // 画像の持つ回転情報のみ先に通知
                                                Message msg_rotate;
                                                // imageInfo here may be the freshly created object
                                                // if the read filled nothing, so its orientation is
                                                // whatever that object holds.
                                                msg_rotate = job.handler.obtainMessage(DRAW_EVENTTYPE_REQUEST_ROTATION,
                                                        imageInfo.orientation, 0, null);
                                                job.handler.sendMessage(msg_rotate);

                                                Message msg_draw;
                                                // obj is null and arg2 is 0, so the receiver gets no
                                                // bitmap list for this position.
                                                msg_draw = job.handler.obtainMessage(DRAW_EVENTTYPE_REQUEST_IMAGE,
                                                        job.position, 0, null);
                                                job.handler.sendMessage(msg_draw);
                                                return;
                                            }
                                        }
                                        Context context = RemoteshooterApplication
                                                .getRemoteshooterApplicationContext();
                                        Bitmap image = CacheImage.getInstance().getImage(context, pos);
                                        if (image == null) {
                                            // Bitmapがキャッシュから取得できなかった場合、改めてRemoteshooterSDKから取得
                                            byte[] thumbnail = new byte[imageInfo.dataSizeThumbnail];

                                            long sdk_ret_value;
                                            if (m_ErrFlg) {
                                                return;
                                            } // アプリ停止時
                                            PhotoGateUtil.writeLog(TAG, "ReadThumbnail Start");
                                            sdk_ret_value = m_CameraSDK.ReadThumbnail(pos, thumbnail,
                                                    imageInfo.dataSizeThumbnail);
                                            // Any nonzero result gets exactly one retry.
                                            if (sdk_ret_value != 0L) {
                                                // 成功でない場合リトライ
                                                sdk_ret_value = m_CameraSDK.ReadThumbnail(pos, thumbnail,
                                                        imageInfo.dataSizeThumbnail);
                                            }
                                            PhotoGateUtil.writeLog(TAG, "ReadThumbnail End");

                                            // Same rotation-then-image pair with no bitmap list as
                                            // for a failed info read.
                                            if (sdk_ret_value != 0L) {// 失敗時
                                                Message msg_rotate;
                                                msg_rotate = job.handler.obtainMessage(DRAW_EVENTTYPE_REQUEST_ROTATION,
                                                        imageInfo.orientation, 0, null);
                                                job.handler.sendMessage(msg_rotate);

                                                Message msg_draw;
                                                msg_draw = job.handler.obtainMessage(DRAW_EVENTTYPE_REQUEST_IMAGE,
                                                        job.position, 0, null);
                                                job.handler.sendMessage(msg_draw);
                                                return;
                                            } else {// 成功時
                                                CacheImage.getInstance().setImage(context, pos, imageInfo, thumbnail,
                                                        imageInfo.dataSizeThumbnail);
                                                // Bitmap is read back from the cache after storing
                                                // the bytes, and can still be null, as the comment
                                                // below notes.
                                                image = CacheImage.getInstance().getImage(context, pos);
                                            }
                                        }
                                        // これより下はImageInformationとThumbnail問題なく取得できたが、キャッシュの削除でBitmapが生成できなかった場合も通る

                                        // ここで履歴のチェック
                                        CopyHistoryDB db = CopyHistoryDB.getInstance(context);

                                        // 同じファイル名だが、撮影日時が異なる場合、それらは異なる写真データなので、キーは撮影日時を考慮する必要がある
                                        String key = PhotoGateUtil.createKey(imageInfo.strInternalName,
                                                imageInfo.strCaptureDateTime);

                                        // moveToFirst is true when at least one history row
                                        // matches the key. The cursor is closed before any message
                                        // is sent.
                                        Cursor cursor = db.exists(key);
                                        PhotoGateUtil.writeLog("画像の受信履歴", "検索 key = " + key);
                                        boolean isExisits = false;
                                        if (cursor.moveToFirst()) {
                                            PhotoGateUtil.writeLog("画像の受信履歴", "検索 見つかった");
                                            isExisits = true;
                                        } else {
                                            PhotoGateUtil.writeLog("画像の受信履歴", "検索 見つからなかった");
                                            isExisits = false;
                                        }
                                        cursor.close();

                                        // アクティビティ側に画像描画要求メッセージを先に通知
                                        // 回転情報の送信
                                        Message msg_rotate;
                                        // Rotation is sent before the image on the same handler,
                                        // so the receiver gets the orientation first.
                                        msg_rotate = job.handler.obtainMessage(DRAW_EVENTTYPE_REQUEST_ROTATION,
                                                imageInfo.orientation, 0, null);
                                        job.handler.sendMessage(msg_rotate);

                                        // Raw list read by index: 0 is the bitmap (possibly null),
                                        // 1 is the format, and 2 is the data size.
                                        ArrayList list = new ArrayList();
                                        list.add(0, image);
                                        list.add(1, imageInfo.format);
                                        list.add(2, imageInfo.dataSize);

                                        Message msg_draw;

                                        // 画像描画要求位置の送信情報を拡張
                                        msg_draw = job.handler.obtainMessage(DRAW_EVENTTYPE_REQUEST_IMAGE,
                                                job.position, isExisits ? 1 : 0, list);

                                        job.handler.sendMessage(msg_draw);
                                    } catch (Exception e) {
                                        // Any other exception only drops this job. The tick
                                        // already queued keeps running.
                                        PhotoGateUtil.writeLog(TAG + "DRAW_EVENTTYPE_RECEIVE_JOB", e);
                                    } catch (OutOfMemoryError e) {
                                        PhotoGateUtil.writeLog(TAG + "DRAW_EVENTTYPE_RECEIVE_JOB", e);

                                        // フラグを立ててこれ以降の画像の表示をやめる
                                        CameraViewerThumbnailActivity.m_IsStopGridView = true;

                                        // The tick already queued still runs once but sees this
                                        // flag and does not reschedule, so only
                                        // DRAW_EVENTTYPE_THREAD_START restarts drawing.
                                        m_IsRepeat = false;

                                        CacheImage.getInstance().clear();

                                        // The cache view is cleared only if setCacheView was
                                        // called beforehand.
                                        if (m_CacheView != null) {
                                            m_CacheView.clear(true);
                                            System.gc();
                                            PhotoGateUtil.writeNativeHeapLog("CacheView 削除 After");
                                        }

                                        // Sends code 101 to the main thread to report that drawing
                                        // stopped.
                                        m_MainThreadHandler.sendEmptyMessage(DRAW_EVENTTYPE_REQUEST_JOB);
                                        return;
                                    }

                                }
                            }
                        } catch (Exception e) {
                        }
                        break;

                    case DRAW_EVENTTYPE_THREAD_START:
                        try {
                            // A new tick is scheduled only when the loop was off, so a call while
                            // it is running changes nothing.
                            if (m_IsRepeat == false) {
                                m_IsRepeat = true;
                                sendEmptyMessageDelayed(DRAW_EVENTTYPE_CREATE_REQUEST_JOB, REPEAT_INTERVAL);
                            }
                        } catch (Exception e) {
                            PhotoGateUtil.writeLog(TAG + "DRAW_EVENTTYPE_THREAD_START", e);
                        }
                        break;

                    case DRAW_EVENTTYPE_THREAD_STOP:
                        try {
                            // Only clears the flag. The pending tick runs once without
                            // rescheduling, and queued jobs stay in the stack.
                            m_IsRepeat = false;
                        } catch (Exception e) {
                            PhotoGateUtil.writeLog(TAG + "DRAW_EVENTTYPE_THREAD_STOP", e);
                        }

                        break;
                    case DRAW_EVENTTYPE_SWITCH_SCOPE:// 描画ジョブの最大保持数設定
                        int gridNum = msg.arg1;
                        int sideNum = msg.arg2;
                        // The limit is grid times side. For example, arg1 4 and arg2 5 give 20,
                        // which lets the stack hold up to 21 jobs.
                        m_DrawImageJobManager.setStackedJobNum(gridNum * sideNum);
                        break;

                    case DRAW_EVENTTYPE_RECEIVE_JOB:// 描画ジョブの追加
                        DrawImageJobManager.DrawImageJob job = (DrawImageJobManager.DrawImageJob) msg.obj;
                        if (job != null) {
                            // A null obj is ignored. A job for an already queued position replaces
                            // the older one.
                            m_DrawImageJobManager.addDrawImageJob(job);
                        }
                        break;
                }
            }

        };

        // First tick after 50 ms, the same as REPEAT_INTERVAL. Each tick then queues the next one.
        m_Handler.sendEmptyMessageDelayed(DRAW_EVENTTYPE_CREATE_REQUEST_JOB, 50); // 起動

        // Blocks here handling messages until end quits the looper.
        Looper.loop();

    }

    /**
     * 処理を終了する
     */
    public void end() {
        // A no-op when run has not yet created the handler or end has already run.
        if (m_Handler == null) {
            return;
        }
        // Drops a queued tick and any image-request codes waiting on this thread's own queue
        // before quitting.
        m_Handler.removeMessages(DRAW_EVENTTYPE_CREATE_REQUEST_JOB);
        m_Handler.removeMessages(DRAW_EVENTTYPE_REQUEST_IMAGE);
        m_IsRepeat = false;
        m_Handler.getLooper().quit();
        m_IsRepeat = false;
        m_Handler = null;
        if( m_DrawImageJobManager != null ){
            // Clears pending jobs so a later restart does not draw old requests.
            m_DrawImageJobManager.clearDrawJobStack();
        }
    }

    public void setCacheView(CacheView cache) {
        // Used only on the out-of-memory path to clear the view's cache.
        m_CacheView = cache;
    }

}
