package com.syreria.app.remoteAPI;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.syreria.app.photo_receiver.ControlFFIR;

/**
 * @~English 
 * The Class of asynchronous Task for RemoteAPI.
 *
 * @~Japanese  RemoteAPIで使用するAsyncTaskクラス
 *
 */
public class RemoteAPICall extends AsyncTask<String, Object, Long> {

    /**
     * @~English 
     * The enumeration of API.
     *
     * @~Japanese  各APIメソッドの種類を定義
     *
     */
    public enum METHOD {
        /**
         * @~English get Exif information
         * @~Japanese Exif情報を取得するAsynchronousメソッド
         */
        GET_ALL_PROPERTY,

        /**
         * @~English step the zoom lens
         * @~Japanese 広角端からの移動回数を指定し、ズームレンズを動かす Asynchronousメソッド
         */
        STEP_ZOOM,
        /**
         * @~English start the zoom lens
         * @~Japanese ズームレンズを動かし始める Asynchronousメソッド
         */
        START_ZOOM,
        /**
         * @~English stop the zoom lens
         * @~Japanese ズームレンズを止める Asynchronousメソッド
         */
        STOP_ZOOM,

        /**
         * @~English step the shutter
         * @~Japanese シャッター速度を変える Asynchronousメソッド
         */
        STEP_SHUTTER,
        /**
         * @~English step the exposure
         * @~Japanese 露出を変える Asynchronousメソッド
         */
        STEP_EXPOSURE,
        /**
         * @~English step the exposure correction
         * @~Japanese 露出補正を変える Asynchronousメソッド
         */
        STEP_EXPOSURE_CORRECTION,

        /**
         * @~English capture the image
         * @~Japanese 静止画を撮影する Asynchronousメソッド
         */
        STILL_IMAGE,
        /**
         * @~English capture the image for preview
         * @~Japanese プレビュー用のスルー画像を取得する Asynchronousメソッド
         */
        STILL_PREVIEW,
        /**
         * @~English start shooting movie
         * @~Japanese 動画撮影を開始する Asynchronousメソッド
         */
        START_MOVE,
        /**
         * @~English stop shooting movie
         * @~Japanese 動画撮影を終了する Asynchronousメソッド
         */
        STOP_MOVE,

        /**
         * @~English set camera property
         * @~Japanese 設定のExifを変更する Asynchronousメソッド
         */
        SET_PROP,

        /**
         * @~English stop capture
         * @~Japanese 画像記録を動作させない端末時に設定 Asynchronousメソッド
         */
        STOP_CAPTUER,

        /**
         * @~English get device property
         * @~Japanese デバイスプロパティ取得 Asynchronousメソッド
         */
        GET_DEVICE_PROP,

        /**
         * @~English get device information
         * @~Japanese デバイスインフォ取得 Asynchronousメソッド
         */
        GET_DEVICE_INFO,

        /**
         * @~English stop timer
         * @~Japanese タイマー停止 Asynchronousメソッド
         */
        STOP_TIMER,

        /**
         * @~English stop polling
         * @~Japanese ポーリング停止 Asynchronousメソッド
         */
        STOP_POLLING,

        /**
         * @~English resume polling
         * @~Japanese ポーリング再開 Asynchronousメソッド
         */
        REDUME_POLLING,

        /**
         * @~English lock S1
         * @~Japanese S1状態をロック Asynchronousメソッド
         */
        LOCK_S1,

        /**
         * @~English unlock S1
         * @~Japanese S1状態を解除 Asynchronousメソッド
         */
        UNLOCK_S1,

        /**
         * @~English close
         * @~Japanese 切断、終了用 Asynchronousメソッド
         */
        CLOSE,

        /**
         * @~English send drive mode
         * @~Japanese ドライブモード送信 Asynchronousメソッド
         */
        SEND_DRIVE_MODE
    }

    /**
     * @~English 
     * The value indicating to get the Exif value.
     *
     * @~Japanese Exifの値取得を示す値
     *
     */
    public static final int EVENT_GET_ALL_PROPERTY = 1100;
    /**
     * @~English  
     * The value indicating to step the zoom lens .
     *
     * @~Japanese 広角端からの移動回数を指定し、ズームレンズを動かす を示す値
     *
     */
    public static final int EVENT_START_STEP_ZOOM = 1101;
    /**
     * @~English  
     * The value indicating to start the zoom lens.
     *
     * @~Japanese ズームレンズを動かし始める を示す値
     *
     */
    public static final int EVENT_START_ZOOM = 1102;
    /**
     * @~English  
     * The value indicating to stop teh zoom lens.
     *
     * @~Japanese ズームレンズを止める を示す値
     *
     */
    public static final int EVENT_STOP_ZOOM = 1103;

    /**
     * @~English 
     * The value indicating to capture the image.
     *
     * @~Japanese 静止画を撮影する を示す値
     *
     */
    public static final int EVENT_GET_STILL_IMAGE = 1104;
    /**
     * @~English  
     * The value indicating to capture the image for previewing.
     *
     * @~Japanese プレビュー用のスルー画像を取得する を示す値
     *
     */
    public static final int EVENT_GET_STILL_PREVIEW = 1105;
    /**
     * @~English  
     * The value indicating to strart the moving shooting.
     *
     * @~Japanese 動画撮影を開始する を示す値
     *
     */
    public static final int EVENT_START_MOVE = 1106;
    /**
     * @~English  
     * The value indicating to stop the moving shooting.
     *
     * @~Japanese 動画撮影を終了する を示す値
     *
     */
    public static final int EVENT_STOP_MOVE = 1107;

    /**
     * @~English  
     * The value indicating to set the exposure data.
     *
     * @~Japanese 露出に関するExif情報を設定する を示す値
     *
     */
    public static final int EVENT_SET_PROP_VALUE = 1108;

    /**
     * @~English  
     * The value indicating to stop catuering.
     *
     * @~Japanese 画像記録を動作させない端末時に設定 を示す値
     *
     */
    public static final int EVENT_STOP_CAPTUER = 1109;

    /**
     * @~English  
     * The value indicating to get device property.
     *
     * @~Japanese デバイスプロパティ取得 を示す値
     *
     */
    public static final int EVENT_GET_DEVICE_PROP = 1110;

    /**
     * @~English 
     * The value indicating to step the shutter speed.
     *
     * @~Japanese シャッター速度を変える を示す値
     *
     */
    public static final int EVENT_START_SHUTTER = 1111;
    /**
     * @~English 
     * The value indicating to step the exposure.
     *
     * @~Japanese 露出を変える を示す値
     *
     */
    public static final int EVENT_START_EXPOSURE = 1112;
    /**
     * @~English 
     * The value indicating to step the exposure correction.
     *
     * @~Japanese 露出補正を変える を示す値
     *
     */
    public static final int EVENT_START_EXPOSURE_COR = 1113;

    /**
     * @~English 
     * The value indicating to get the device information.
     *
     * @~Japanese デバイスインフォ取得 を示す値
     *
     */
    public static final int EVENT_GET_DEVICE_INFO = 1114;

    /**
     * @~English 
     * The value indicating to stop the timer.
     *
     * @~Japanese タイマー停止 を示す値
     *
     */
    public static final int EVENT_STOP_TIMER = 1115;

    /**
     * @~English 
     * The value indicating to stop polling.
     *
     * @~Japanese ポーリング停止 を示す値
     *
     */
    public static final int EVENT_STOP_POLLING = 1116;

    /**
     * @~English 
     * The value indicating to resume polling.
     *
     * @~Japanese ポーリング再開 を示す値
     *
     */
    public static final int EVENT_REDUME_POLLING = 1117;

    /**
     * @~English 
     * The value indicating to unlock S1.
     *
     * @~Japanese S1状態を解除 を示す値
     *
     */
    public static final int EVENT_UNLOCK_S1 = 1118;

    /**
     * @~English 
     * The value indicating to lock S1.
     *
     * @~Japanese S1状態をロック を示す値
     *
     */
    public static final int EVENT_LOCK_S1 = 1119;

    /**
     * @~English  
     * The value indicating to close.
     *
     * @~Japanese 切断、終了用 を示す値
     *
     */
    public static final int EVENT_CLOSE = 1120;

    /**
     * @~English 
     * The value indicating to send drive mode.
     *
     * @~Japanese ドライブモード送信 を示す値
     *
     */
    public static final int EVENT_SEND_DRIVE_MODE = 1121;

    /**
     * The method selects both the camera call made in the background and the event code of the
     * reply sent to the handler.
     */
    private METHOD mMethod;
    /**
     * Null until onPreExecute runs; doInBackground uses it without a null check.
     */
    private ControlFFIR mFFIR = null;
    private Handler mHandler;
    /**
     * Filled only for STILL_PREVIEW and then handed to the reply bundle.
     */
    private byte[] mPostImgData = null;

    /**
     * Defaults to true. It is read in onPostExecute, so turning it off while the task runs still
     * suppresses the reply.
     */
    private boolean isCallBack = true;

    public boolean isCallBack() {
        return this.isCallBack;
    }

    public void setCallBack(boolean isCallBack) {
        this.isCallBack = isCallBack;
    }

    /**
     * @~English 
     * The constructor. set parameters 
     * 
     *
     * @param method the method
     * @param h the handler
     *
     * @~Japanese コンストラクタでパラメータを設定する
     *
     */
    public RemoteAPICall(METHOD method, Handler h) {
        // An AsyncTask instance can be executed only once, so each request needs a new
        // RemoteAPICall.
        this.mMethod = method;
        this.mHandler = h;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the instance is set before any
        // background camera call.
        mFFIR = ControlFFIR.GetInstance();
    }

    @Override
    protected Long doInBackground(String... params) {
        // Stays 0 only for a METHOD with no case below; each listed method returns what its
        // ControlFFIR call returns.
        long result = 0L;

        // Parameters arrive as strings and are parsed per method. A missing entry throws
        // ArrayIndexOutOfBoundsException and a non-numeric one throws NumberFormatException on the
        // background thread.
        switch (mMethod) {
            case GET_ALL_PROPERTY:
                result = mFFIR.GetDevicePropDescAll();
                break;
            case STEP_ZOOM:
                // selecting between near and far 
                int zoomNear = Integer.valueOf(params[0]);
                // zoom step amount
                int zoomCount = Integer.valueOf(params[1]);
                // Expects params[0] as the near/far selector and params[1] as the step count.
                result = mFFIR.StepZoom(zoomNear, zoomCount);
                break;
            case START_ZOOM:
                int zoomDirect = Integer.valueOf(params[0]);
                int zoomSpeed = Integer.valueOf(params[1]);
                // Expects params[0] as the direction and params[1] as the speed.
                result = mFFIR.StartZoom(zoomDirect, zoomSpeed);
                break;
            case STOP_ZOOM:
                result = mFFIR.StopZoom();
                break;
            case STEP_SHUTTER:
                int shutterData = Integer.valueOf(params[0]);
                result = mFFIR.StepShutterSpeed(shutterData);
                break;
            case STEP_EXPOSURE:
                int fNumData = Integer.valueOf(params[0]);
                result = mFFIR.StepFnumber(fNumData);
                break;
            case STEP_EXPOSURE_CORRECTION:
                int exposureCorrectionData = Integer.valueOf(params[0]);
                result = mFFIR.StepExposureBias(exposureCorrectionData);
                break;
            case STILL_IMAGE:
                result = mFFIR.InitiateCapture();
                break;
            case STILL_PREVIEW:
                // A new buffer of about 12 MB is allocated on every preview request, and its full
                // length is offered to GetPostview.
                mPostImgData = new byte[12582880]; // 12M image buffer
                result = mFFIR.GetPostview(mPostImgData, mPostImgData.length);
                break;
            case START_MOVE:
                result = mFFIR.InitiateMovieCapture();
                break;
            case STOP_MOVE:
                result = mFFIR.TerminateMovieCapture();
                break;
            case SET_PROP:
                int pcCode = Integer.valueOf(params[0]);
                int strData = Integer.valueOf(params[1]);
                // The value is parsed as a long, so it may exceed the int range, unlike the first
                // two arguments.
                long passData = Long.valueOf(params[2]);
                result = mFFIR.SetDevicePropValue(pcCode, strData, passData);
                break;
            case STOP_CAPTUER:
                result = mFFIR.TerminateOpenCapture();
                break;
            case GET_DEVICE_PROP:
                result = mFFIR.GetDeviceProp();
                break;
            case GET_DEVICE_INFO:
                result = mFFIR.GetDeviceInfo();
                break;
            case STOP_POLLING:
                result = mFFIR.PausePolling();
                break;
            case REDUME_POLLING:
                result = mFFIR.ResumePolling();
                break;
            case STOP_TIMER:
                // STOP_TIMER is carried out by cancelling the capture that was started.
                result = mFFIR.CancelInitiateCapture();
                break;
            case LOCK_S1:
                int data = Integer.valueOf(params[0]);
                result = mFFIR.LockS1Lock(data);
                break;
            case UNLOCK_S1:
                result = mFFIR.UnlockS1Lock();
                break;
            case CLOSE:
                result = mFFIR.Close();
                break;
            case SEND_DRIVE_MODE:
                // params[0] is the drive mode, passed on as an int.
                result = mFFIR.SetDriveMode(Integer.valueOf(params[0]));
                break;
            default:
                // Reached only by a METHOD constant added without a case here; the task then
                // reports 0.
                result = 0;
                break;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Long result) {
        Message msg = Message.obtain();
        // Checked on the UI thread after the camera call has already run, so suppressing the reply
        // does not undo the call.
        if (!isCallBack) {
            return;
        }
        // Every reply carries the return value under the key "result".
        switch (mMethod) {
            case GET_ALL_PROPERTY:// exif info
                msg.what = EVENT_GET_ALL_PROPERTY;
                Bundle exifInfoBundle = new Bundle();
                exifInfoBundle.putLong("result", result);
                // Read on the UI thread after the background call returns. The value must be
                // Serializable to go into the bundle.
                exifInfoBundle.putSerializable("data", mFFIR.getDevicePropAll());
                msg.setData(exifInfoBundle);
                break;
            case STEP_ZOOM:
                msg.what = EVENT_START_STEP_ZOOM;
                Bundle zoomStepBundle = new Bundle();
                zoomStepBundle.putLong("result", result);
                msg.setData(zoomStepBundle);
                break;
            case START_ZOOM:
                msg.what = EVENT_START_ZOOM;
                Bundle zoomStartBundle = new Bundle();
                zoomStartBundle.putLong("result", result);
                msg.setData(zoomStartBundle);
                break;
            case STOP_ZOOM:
                msg.what = EVENT_STOP_ZOOM;
                Bundle zoomStopBundle = new Bundle();
                zoomStopBundle.putLong("result", result);
                msg.setData(zoomStopBundle);
                break;
            case STEP_SHUTTER:
                msg.what = EVENT_START_SHUTTER;
                Bundle exposureShutterBundle = new Bundle();
                exposureShutterBundle.putLong("result", result);
                msg.setData(exposureShutterBundle);
                break;
            case STEP_EXPOSURE:
                msg.what = EVENT_START_EXPOSURE;
                Bundle exposureBundle = new Bundle();
                exposureBundle.putLong("result", result);
                msg.setData(exposureBundle);
                break;
            case STEP_EXPOSURE_CORRECTION:
                msg.what = EVENT_START_EXPOSURE_COR;
                Bundle exposureCorrectionBundle = new Bundle();
                exposureCorrectionBundle.putLong("result", result);
                msg.setData(exposureCorrectionBundle);
                break;
            case STOP_CAPTUER:
                msg.what = EVENT_STOP_CAPTUER;
                Bundle stopCaptureBundle = new Bundle();
                stopCaptureBundle.putLong("result", result);
                msg.setData(stopCaptureBundle);
                break;
            case GET_DEVICE_PROP:
                msg.what = EVENT_GET_DEVICE_PROP;
                Bundle devicePropBundle = new Bundle();
                devicePropBundle.putLong("result", result);
                msg.setData(devicePropBundle);
                break;
            case STILL_IMAGE:// capture
                msg.what = EVENT_GET_STILL_IMAGE;
                Bundle captureBundle = new Bundle();
                captureBundle.putLong("result", result);
                msg.setData(captureBundle);
                break;
            case STILL_PREVIEW:
                msg.what = EVENT_GET_STILL_PREVIEW;
                Bundle previewBundle = new Bundle();
                previewBundle.putLong("result", result);
                // The whole buffer goes into the bundle no matter how many bytes GetPostview
                // wrote.
                previewBundle.putSerializable("data", mPostImgData);
                msg.setData(previewBundle);
                break;
            case STOP_POLLING:
                msg.what = EVENT_STOP_POLLING;
                Bundle stopPollBundle = new Bundle();
                stopPollBundle.putLong("result", result);
                msg.setData(stopPollBundle);
                break;
            case REDUME_POLLING:
                msg.what = EVENT_REDUME_POLLING;
                Bundle reduPollBundle = new Bundle();
                reduPollBundle.putLong("result", result);
                msg.setData(reduPollBundle);
                break;
            case STOP_TIMER:
                msg.what = EVENT_STOP_TIMER;
                Bundle stopTimer = new Bundle();
                stopTimer.putLong("result", result);
                msg.setData(stopTimer);
                break;
            case LOCK_S1:
                msg.what = EVENT_LOCK_S1;
                Bundle lockBundle = new Bundle();
                lockBundle.putLong("result", result);
                msg.setData(lockBundle);
                break;
            case UNLOCK_S1:
                msg.what = EVENT_UNLOCK_S1;
                Bundle releaseBundle = new Bundle();
                releaseBundle.putLong("result", result);
                msg.setData(releaseBundle);
                break;
            case START_MOVE:
                msg.what = EVENT_START_MOVE;
                Bundle movieStartBundle = new Bundle();
                movieStartBundle.putLong("result", result);
                msg.setData(movieStartBundle);
                break;
            case STOP_MOVE:
                msg.what = EVENT_STOP_MOVE;
                Bundle movieStopBundle = new Bundle();
                movieStopBundle.putLong("result", result);
                msg.setData(movieStopBundle);
                break;
            case CLOSE:
                msg.what = EVENT_CLOSE;
                Bundle closeBundle = new Bundle();
                closeBundle.putLong("result", result);
                msg.setData(closeBundle);
                break;
            case SEND_DRIVE_MODE:
                msg.what = EVENT_SEND_DRIVE_MODE;
                Bundle driveModeBundle = new Bundle();
                driveModeBundle.putLong("result", result);
                msg.setData(driveModeBundle);
                break;
            case SET_PROP:
                msg.what = EVENT_SET_PROP_VALUE;
                Bundle setPropBundle = new Bundle();
                setPropBundle.putLong("result", result);
                msg.setData(setPropBundle);
                break;
            case GET_DEVICE_INFO:
                msg.what = EVENT_GET_DEVICE_INFO;
                Bundle deviceInfoBundle = new Bundle();
                deviceInfoBundle.putLong("result", result);
                msg.setData(deviceInfoBundle);
                break;
        }
        // Jumps ahead of pending messages, so the reply is handled before work queued earlier.
        // Replies from two tasks sent this way before either is handled arrive in reverse order.
        mHandler.sendMessageAtFrontOfQueue(msg);
    }

    /**
     * Left empty: a cancelled task skips onPostExecute, so it sends no reply at all.
     */
    @Override
    protected void onCancelled() {

    }

}
