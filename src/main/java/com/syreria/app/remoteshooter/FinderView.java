/*
 * Shows a remote camera's live view on a SurfaceView and turns taps into focus-lock (S1) requests
 * on a grid of autofocus cells. startThrough starts one static background thread that fetches a
 * frame into a buffer through ControlFFIR, finds the JPEG in it from header fields, decodes it and
 * draws it scaled to fit, with a border, the chosen cell outline and an optional battery image.
 * setS1Value unpacks the aspect ratio and grid size from packed ints; the first frame drawn after
 * that builds the touchable grid (mValidateRect) from the on-screen image rectangle. onTouch
 * checks a tap against that grid and the cells allowed by getValidatePosition, then sends LOCK_S1
 * or UNLOCK_S1, and setForcusColor later reports the outcome. The UI thread and the fetch thread
 * share plain fields; stopThrough runs its wait on a thread of its own.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteAPI.RemoteAPICall;

import java.util.Arrays;

public class FinderView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
	/**
	 * Stroke width for the focus cell outline and the view border.
	 */
	private final float FOCUS_FRAME_LINE_WIDTH = 2.0f;
	private final String TAG = "FinderView";
	private ControlFFIR m_FFIRSDK;
	private Handler m_FFIRSDKHandler;
	/**
	 * Static, so shared by every instance. startThrough sets it true and the stop thread sets it
	 * false, so a second stopThrough before the next startThrough returns at once. It is also
	 * passed as the third argument of every GetThroughPicture call.
	 */
	public static boolean sTarminate = true;
	/**
	 * Loop condition of the fetch thread. surfaceDestroyed, stopThrough and a fetch result of 25
	 * clear it.
	 */
	private boolean mGetFlg = true;
	/**
	 * The fetch thread sets this false when it starts and true in its finally block; stopThrough's
	 * thread polls it before treating the fetch thread as finished.
	 */
	public boolean mGetEndFlg = false;
	private boolean mPreViewFlg = true;
	public boolean mPreViewEndFlg = false;
	/**
	 * True between surfaceCreated and onDetachedFromWindow; while false the fetch thread decodes
	 * frames but throws them away.
	 */
	private boolean mStartDrow = false;
	/**
	 * On touch down this picks lock (false) or unlock (true); setForcusColor also sets it from the
	 * camera's answer.
	 */
	public boolean isForcus = false;
	PointF mFramePoint = new PointF();
	/**
	 * Stays 0 until setForcusColor runs, and no focus outline is drawn while it is 0.
	 */
	private int mFrameColor = 0;
	private boolean isS1Lock = false; // 同サービスS1のロックを行うか否か
	/**
	 * Set once setS1Value has unpacked the aspect ratio and grid size; after that those four
	 * fields stay fixed.
	 */
	private boolean isS1LockReady = false;
	private int mS1Value = 0;
	private int mMaxValue = 0;
	/**
	 * Aspect width and height, then grid columns and rows, all unpacked by setS1Value; zero means
	 * not received yet.
	 */
	private int mAspWidth = 0;
	private int mAspHeight = 0;
	private int mSplitWidth = 0;
	private int mSplitHeight = 0;
	private int mCanvasWidth = 0;
	private int mCanvasHeight = 0;
	/**
	 * Destination rectangle of the last frame drawn, in view pixels; createForcusArea measures
	 * from it.
	 */
	private Rect mBitmapRect = null;
	/**
	 * Outline of the chosen cell, built by createRect from a tap or by createForcusArea from the
	 * cell packed in mS1Value.
	 */
	private RectF mForcusRect = null;
	public boolean isMovie = false;
	/**
	 * Touchable grid area in view pixels, split into mSplitWidth by mSplitHeight cells.
	 */
	private RectF mValidateRect = null;
	private Bitmap mThroughBitmap = null;
	/**
	 * Canvas currently locked from the holder, kept in a field so init and detach can post or drop
	 * it.
	 */
	private Canvas mCanvas = null;
	private boolean isBatteryEnd = false;
	/**
	 * Only ever set to true, so the grid area is built once; a later change of mAreaSelectMode or
	 * aspect does not rebuild it.
	 */
	private boolean isValidateFocusRect = false;
	// S1ロックを可能とするフラグ。ロック要求を送ったらFalseとなる
	public boolean isExecS1Lock = true;
	private boolean isThroughPause = false;

	// 画面フォーカス枠のStateフラグ
	public enum S1_STATE {
		/**
		 * PREPA_LOCK covers the time from a tap until setForcusColor reports back, and onTouch
		 * ignores taps in that state; setForcusColor with 1 or 2 sets LOCK and with 0 sets UNLOCK.
		 */
		UNLOCK, PREPA_LOCK, LOCK
	}

	public S1_STATE mS1LockState = S1_STATE.UNLOCK;
	/**
	 * Also picks the margins in createForcusArea and the allowed cells in getValidatePosition,
	 * which handles values up to 5.
	 */
	public int mAreaSelectMode = 0; //0:画像中央、1:シネマスコープエリア、2:撮りたい枠、3:位置合わせ表示用

	// コンストラクタ
	public FinderView(final Context context) {
		super(context);
		// Each constructor registers the view as its own holder callback so the surface lifecycle
		// methods below are called.
		getHolder().addCallback(this);
	}

	public FinderView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public FinderView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}

	/**
	 * Paints the new surface black, starts taking touches, then lets the fetch thread draw.
	 */
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {

		setBlackOut();
		setOnTouchListener(this);
		mStartDrow = true;
	}

	/**
	 * カメラフレーム形状（撮りたい枠）セット処理 画面にカメラフレームの形状をセットする
	 * 
	 * @param x
	 *            タッチX座標位置
	 * @param y
	 *            タッチY座標位置
	 * @param frameColor
	 *            枠の色
	 * @param canvas
	 *            描画先
	 * @return 描画したCanvas。canvasがnullの場合はnull
	 */
	private Canvas setFinder(final float x, final float y, final int frameColor, final Canvas canvas) {

		final Paint paint = new Paint();
		paint.setDither(true);
		paint.setColor(frameColor);
		paint.setStrokeWidth(FOCUS_FRAME_LINE_WIDTH);
		// The paint is built before this check, so a null canvas only costs an unused Paint.
		if (canvas == null) {
			return null;
		}

		// Draws the four edges of mForcusRect, inset 2 px at the left and top and 1 px at the
		// bottom so the stroke stays inside the cell. The caller must make sure mForcusRect is not
		// null.
		canvas.drawLine(mForcusRect.left + 2, mForcusRect.top + 2, mForcusRect.right, mForcusRect.top + 2, paint);
		canvas.drawLine(mForcusRect.right, mForcusRect.top + 2, mForcusRect.right, mForcusRect.bottom - 1, paint);
		canvas.drawLine(mForcusRect.right, mForcusRect.bottom - 1, mForcusRect.left + 2, mForcusRect.bottom - 1, paint);
		canvas.drawLine(mForcusRect.left + 2, mForcusRect.bottom - 1, mForcusRect.left + 2, mForcusRect.top + 2, paint);
		return canvas;
	}

	/**
	 * Stores the handler that RemoteAPICall requests are sent through and fetches the shared
	 * ControlFFIR instance; it must run before any tap, since onTouch passes m_FFIRSDKHandler on.
	 */
	public void init(final Handler controlHandle) {
		m_FFIRSDKHandler = controlHandle;
		m_FFIRSDK = ControlFFIR.GetInstance();
		// ロックされたままのCanvasがあれば解放する
		if (mCanvas != null) {
			// Exceptions are ignored because the canvas may already have been posted or the
			// surface may be gone.
			try {
				getHolder().unlockCanvasAndPost(mCanvas);
				mCanvas = null;
			} catch (final Exception e) {

			}
		}

	}

	/**
	 * Assumes the view lives inside CameraControlActivity; the cast throws otherwise.
	 */
	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {

		// Only when the activity is in none of the five listed view modes does it build message
		// 105 and pass it straight to handleMessage on this thread.
		if (CameraControlActivity.VIEW_MODE.LONG_SHOOT != ((CameraControlActivity) getContext()).mViewMode && CameraControlActivity.VIEW_MODE.TIMER_ON != ((CameraControlActivity) getContext()).mViewMode
				&& CameraControlActivity.VIEW_MODE.AF_EXEC != ((CameraControlActivity) getContext()).mViewMode && CameraControlActivity.VIEW_MODE.STILL_PREVIEW != ((CameraControlActivity) getContext()).mViewMode
				&& CameraControlActivity.VIEW_MODE.IMAGE_VIEW != ((CameraControlActivity) getContext()).mViewMode) {
			// Lview通信開始処理メッセージ
			final Message msg = Message.obtain();
			msg.what = 105;
			((CameraControlActivity) getContext()).handleMessage(msg);
		}
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// Cleared before stopThrough so the fetch loop leaves at its next check even before the
		// stop thread runs.
		mGetFlg = false;

		stopThrough();

	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregisters first so no further surface callbacks reach a detached view.
		getHolder().removeCallback(this);

		final Bitmap drawCach = getDrawingCache();
		if (drawCach != null && !drawCach.isRecycled()) {
			drawCach.recycle();
		}

		if (getBackground() != null) {

			// The background must be a BitmapDrawable for this cast to work.
			final Bitmap backgroundB = ((BitmapDrawable) getBackground()).getBitmap();
			if (backgroundB != null && !backgroundB.isRecycled()) {
				backgroundB.recycle();
			}
		}

		getHolder().getSurface().release();

		// With this false, frames the fetch thread still decodes are recycled rather than drawn,
		// and mCanvas is dropped.
		mStartDrow = false;
		mCanvas = null;
	}

	/**
	 * Static, so at most one fetch thread runs across all FinderView instances until the stop
	 * thread resets it.
	 */
	private static boolean isStart = false;
	private static Thread mGetThread;

	/**
	 * Re-arms both flags and starts a fetch thread only if none is marked as running, then clears
	 * the screen to black.
	 */
	public void startThrough() {

		mGetFlg = true;
		sTarminate = true;
		try {
			if (!isStart) {
				mGetThread = createStackThread();
				mGetThread.start();
				isStart = true;
			}
		} catch (final Exception e) {

		}

		setBlackOut();
	}

	/**
	 * Returns at once; a separate thread clears mGetFlg, polls mGetEndFlg every 500 ms until the
	 * fetch thread has left its loop, then clears the thread fields and paints black. Callers
	 * cannot assume the thread has stopped when this returns.
	 */
	public void stopThrough() {

		// A false value means a stop has already started, so no second stop thread is created.
		if (!sTarminate) {
			return;
		}

		final Thread stopThread = new Thread() {
			@Override
			public void run() {
				// 同期確認
				sTarminate = false;
				mGetFlg = false;
				if (mGetThread != null) {
					while (!mGetEndFlg) {
						try {
							Thread.sleep(500);
						} catch (final Exception e) {

						}
					}
					mGetThread = null;
				}

				isStart = false;
				setBlackOut();
			}
		};

		stopThread.start();

	}

	/**
	 * lockCanvas gives null when the surface is not ready, and then nothing is drawn.
	 */
	private void setBlackOut() {
		final SurfaceHolder hd = getHolder();
		if (hd != null) {
			mCanvas = hd.lockCanvas();
			if (mCanvas != null) {
				mCanvas.drawColor(Color.BLACK);
				hd.unlockCanvasAndPost(mCanvas);
				mCanvas = null;
			}
		}
	}

	/**
	 * Nothing here clears this, so every later frame carries the battery image.
	 */
	public void setBatteryEnd() {
		isBatteryEnd = true;
	}

	private Thread createStackThread() {
		return new Thread() {
			@Override
			public void run() {
				PhotoGateUtil.writeLog(TAG, "スルー画取得・描画スレッド開始");

				long getPictureResult = 0;

				try {
					mGetEndFlg = false;
					// Each pass fetches one frame, decodes it, draws it and recycles it; any
					// exception or OutOfMemoryError that escapes the inner catches ends the loop.
					while (mGetFlg) {

						// 一時停止中は取得しない
						if (isThroughPause) {
							// The continue goes back to the mGetFlg check, so a stop still ends
							// the loop while paused.
							continue;
						}

						// A fresh buffer is allocated for each frame, and its length must match
						// the capacity passed to GetThroughPicture.
						byte[] rawPicture = new byte[204800];

						if (m_FFIRSDK == null) {
							m_FFIRSDK = ControlFFIR.GetInstance();
						}

						// Checked again because a stop may have come in while this pass was
						// running.
						if (!mGetFlg) {
							continue;
						}
						// 画像取得
						try {

							// When ControlFFIR reports the connection closed, no fetch is made and
							// the result is set to 0.
							if (!ControlFFIR.isClosedFlg()) {
								getPictureResult = m_FFIRSDK.GetThroughPicture(rawPicture, 204800, sTarminate);
							} else {
								getPictureResult = 0;
							}

						} catch (final Exception e) {
							PhotoGateUtil.writeLog(TAG, "画像取得失敗");

							Message msgException = Message.obtain();
							msgException.what = 104;
							getPictureResult = 0;
						}

						if (!mGetFlg) {
							continue;
						}

						// 接続エラー
						if (getPictureResult == 25) {
							PhotoGateUtil.writeLog(TAG, "切断により画像取得失敗");
							mGetFlg = false;

						} else if (getPictureResult != 0) {
							PhotoGateUtil.writeLog(TAG, "画像取得失敗:" + String.valueOf(getPictureResult));
						} else {

							// Cut down to the size ControlFFIR reports as received; a reported
							// size above the buffer length is padded with zeros by copyOf.
							byte[] imageData = Arrays.copyOf(rawPicture, (int) m_FFIRSDK.getReceiveRemoteImageDataSize());
							// ヘッダからJPEG開始位置を算出
							long receiveImageSize = PhotoGateUtil.getInteger(imageData, 0);
							long jpegImageOffset = 18;
							long jpegImageSize = PhotoGateUtil.getInteger(imageData, 12);

							// Together with the next step this gives startIndex = jpegImageSize +
							// 18 whatever receiveImageSize is; for example receiveImageSize 50000
							// and jpegImageSize 40000 give jpegStartPosition 9982 and startIndex
							// 40018.
							long jpegStartPosition = receiveImageSize - jpegImageSize - jpegImageOffset;

							int startIndex = (int) (receiveImageSize - jpegStartPosition);
							int endIndex = imageData.length;

							// A start index of zero or less, or one past the end of the data,
							// skips this frame.
							if (startIndex <= imageData.length && startIndex > 0) {

								BitmapFactory.Options opts = new BitmapFactory.Options();
								// Full-size, mutable decode with no reuse of an earlier bitmap.
								opts.inSampleSize = 1;
								opts.inBitmap = null;
								opts.inMutable = true;

								// Both branches decode a new bitmap, and the second first recycles
								// a live one. Because each frame is recycled after drawing, the
								// first branch is the usual one; decodeByteArray returns null for
								// bad data, which is checked further down.
								if (mThroughBitmap == null || mThroughBitmap.isRecycled()) {
									mThroughBitmap = BitmapFactory.decodeByteArray(imageData, startIndex, endIndex - startIndex, opts);

								} else if (!mThroughBitmap.isRecycled()) {
									mThroughBitmap.recycle();
									mThroughBitmap = BitmapFactory.decodeByteArray(imageData, startIndex, endIndex - startIndex, opts);
								}
							} else {
								continue;
							}

							// With no surface the frame is dropped and the loop keeps running.
							if (!mStartDrow) {
								PhotoGateUtil.writeLog(TAG, "スレッド終了");
								if (mThroughBitmap != null && !mThroughBitmap.isRecycled()) {
									mThroughBitmap.recycle();
									mThroughBitmap = null;
								}
								continue;
							}

							SurfaceHolder hd = null;

							try {
								if (mThroughBitmap == null) {
									PhotoGateUtil.writeLog(TAG, "Bitmap作成失敗");
									continue;
								}

								// カメラ画像をbitmap描画処理
								final Paint paint = new Paint();
								paint.setDither(true);
								final Rect src = new Rect(0, 0, mThroughBitmap.getWidth(), mThroughBitmap.getHeight());
								// Fits the frame inside the view and centres it. For a 1080x1920
								// view and a 640x480 frame, scale = min(1.6875, 4) = 1.6875, the
								// scaled size is 1080x810, dx = 0, dy = 555 and dst =
								// (0,555,1080,1365).
								final float scale = Math.min(getWidth() / (float) mThroughBitmap.getWidth(), getHeight() / (float) mThroughBitmap.getHeight());
								final int dx = (getWidth() - (int) (mThroughBitmap.getWidth() * scale)) / 2;
								final int dy = (getHeight() - (int) (mThroughBitmap.getHeight() * scale)) / 2;
								final Rect dst = new Rect(dx, dy, getWidth() - dx, getHeight() - dy);

								hd = getHolder();
								// A null canvas means the surface is not usable; the frame is
								// skipped and mCanvas stays null.
								mCanvas = hd.lockCanvas();
								if (mCanvas == null) {
									PhotoGateUtil.writeLog(TAG, "Canvasロック失敗");
									continue;
								}

								// Saved for createForcusArea and the debug drawing, which run from
								// these values rather than the canvas.
								mCanvasWidth = mCanvas.getWidth();
								mCanvasHeight = mCanvas.getHeight();
								mBitmapRect = dst;

								// バリデートエリア作成
								if (!isValidateFocusRect && mAspWidth != 0 && mAspHeight != 0) {
									isValidateFocusRect = true;
									mValidateRect = createForcusArea();
								}

								try {

									mCanvas.drawBitmap(mThroughBitmap, src, dst, paint);

									// カメラ画像フレーム描画
									if (mBitmapRect != null) {
										// Outlines the whole view, not just the image rectangle.
										paint.setColor(0x333333);
										paint.setStrokeWidth(FOCUS_FRAME_LINE_WIDTH);
										mCanvas.drawLine(0, 0, getWidth() - 2, 0, paint);
										mCanvas.drawLine(getWidth() - 2, 0, getWidth() - 2, getHeight() - 2, paint);
										mCanvas.drawLine(getWidth() - 2, getHeight() - 2, 0, getHeight() - 2, paint);
										mCanvas.drawLine(0, 0, 0, getHeight() - 2, paint);
									}

									// ロックONの場合、フォーカス設定画像をセット
									if (isExecS1Lock() && mForcusRect != null && mFrameColor != 0 && isS1LockReady) {
										final Canvas tmpCanvas = setFinder(mFramePoint.x, mFramePoint.y, mFrameColor, mCanvas);
										if (tmpCanvas != null) {
											mCanvas = tmpCanvas;
										}
									}

									// バッテリ終了画像表示
									if (isBatteryEnd) {
										// The image is decoded on every frame and placed in the
										// middle third of the view width, centred vertically, with
										// its height taken from its width-to-height ratio. For a
										// 300x100 image in a 1080x1920 view, w = 360, w2 = 720, h
										// = 120, h2 = 900 and bdst = (360,900,720,1020).
										final Bitmap battBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_batt_end);
										final Rect bsrc = new Rect(0, 0, battBitmap.getWidth(), battBitmap.getHeight());
										final float w_h = battBitmap.getWidth() / battBitmap.getHeight();
										final int w = getWidth() / 3;
										final int w2 = (getWidth() / 3) * 2;
										final int h = (int) ((w2 - w) / w_h);
										final int h2 = (getHeight() - h) / 2;
										final Rect bdst = new Rect(w, h2, w2, h + h2);
										final Paint bpaint = new Paint();
										bpaint.setDither(true);
										mCanvas.drawBitmap(battBitmap, bsrc, bdst, bpaint);
									}

									hd.unlockCanvasAndPost(mCanvas);
									// Set to null after posting so the outer catch does not post
									// the same canvas a second time.
									mCanvas = null;

								} catch (final Exception e) {
									PhotoGateUtil.writeLog(TAG, "スルー画表示失敗");
								}

								// Recycled after every draw, so the next pass always decodes into
								// a new bitmap.
								if (mThroughBitmap != null && !mThroughBitmap.isRecycled()) {
									mThroughBitmap.recycle();
									mThroughBitmap = null;
								}
							} catch (final Exception ex) {
								// Posts a canvas that is still locked so the surface is not left
								// locked after a failure.
								if (mCanvas != null) {
									hd.unlockCanvasAndPost(mCanvas);
									mCanvas = null;
								}
								PhotoGateUtil.writeLog(TAG, "描画処理失敗", ex, true);
							}

						}
					}
				} catch (final Exception ex) {
					PhotoGateUtil.writeLog(TAG, "スルー画取得・表示処理で例外発生");
					PhotoGateUtil.writeLog(TAG, ex);
					// 接続が閉じられていればスレッドを作り直す
					if (ControlFFIR.isClosedFlg()) {
						// Starts a new fetch thread only when the connection is closed; isStart
						// and mGetThread still refer to the thread that is ending.
						createStackThread().start();
					}
				} catch (final OutOfMemoryError ex) {
					PhotoGateUtil.writeLog(TAG, "スルー画取得・表示処理でOutOfMemory発生");
					PhotoGateUtil.writeLog(TAG, ex);
					// 接続が閉じられていればスレッドを作り直す
					if (ControlFFIR.isClosedFlg()) {
						createStackThread().start();
					}
				} finally {
					// Runs however the loop ends, so stopThrough's wait can finish.
					mGetEndFlg = true;
					PhotoGateUtil.writeLog(TAG, "GetThread:" + "End");
				}

			}
		};
	}

	/**
	 * デバック用フレームレート測定
	 * 
	 * @param nowTime
	 *            前回の描画時刻
	 * @return 今回の描画時刻
	 */
	private Double showDebugFrameRate(Double nowTime) {
		final Paint paintFr = new Paint();
		paintFr.setTextSize(20);
		paintFr.setColor(Color.WHITE);
		// Frames per second from the elapsed milliseconds, for example 40 ms gives 1000 / 40 =
		// 25.0; mCanvas must be locked when this is called.
		Double nextTime = Double.valueOf(System.currentTimeMillis());
		if (nowTime != null) {
			Double progress = nextTime - nowTime;
			mCanvas.drawText(Double.toString(1000 / progress), 100, 50, paintFr);
		}
		return nextTime;
	}

	/**
	 * デバック用AFエリア＆ガイド描画作成
	 * 
	 * @param paintFr
	 *            描画に使うPaint
	 */
	private void showDebugArea(Paint paintFr) {
		// タッチ可能範囲外を塗りつぶし
		if (mSplitHeight > 0 && mSplitWidth > 0 && mValidateRect != null) {
			// Greys out rows and columns whose 1-based index falls outside the range that
			// getValidatePosition returns for the current mode.
			paintFr.setColor(Color.DKGRAY);
			paintFr.setAlpha(128);
			Rect rect = getValidatePosition(mAreaSelectMode);
			float rectHeight = (mValidateRect.bottom - mValidateRect.top) / mSplitHeight;
			float rectWidth = (mValidateRect.right - mValidateRect.left) / mSplitWidth;
			float moveH = mValidateRect.bottom - mValidateRect.top;
			float moveW = mValidateRect.right - mValidateRect.left;

			// Walks rows from the last (setUpHeight = mSplitHeight) back to the first. After each
			// subtraction moveH is the top offset of row setUpHeight, which is (setUpHeight - 1) *
			// rectHeight, and a row outside rect.top..rect.bottom is shaded.
			int setUpHeight = mSplitHeight;
			while (setUpHeight > 0) {
				moveH -= rectHeight;
				if (moveH <= mValidateRect.top) {
					moveH = 0;
				}

				if (rect.bottom < setUpHeight || setUpHeight < rect.top) {
					mCanvas.drawRect(mValidateRect.left, mValidateRect.top + moveH, mValidateRect.right, mValidateRect.top + moveH + rectHeight, paintFr);
				}

				setUpHeight -= 1;
			}

			// Same walk over columns, shading each column whose index lies outside
			// rect.left..rect.right.
			int setUpWidth = mSplitWidth;
			while (setUpWidth > 0) {
				moveW -= rectWidth;
				float offset_W = mValidateRect.left;
				if (rect.right < setUpWidth || setUpWidth < rect.left) {
					mCanvas.drawRect(offset_W + moveW, mValidateRect.top, offset_W + moveW + rectWidth, mValidateRect.bottom, paintFr);
				}
				setUpWidth -= 1;
			}
		}

		// 分割線
		paintFr.setColor(Color.LTGRAY);
		paintFr.setAlpha(255);
		if (mSplitHeight > 0 && mSplitWidth > 0 && mValidateRect != null) {
			float rectHeight = (mValidateRect.bottom - mValidateRect.top) / mSplitHeight;
			float rectWidth = (mValidateRect.right - mValidateRect.left) / mSplitWidth;
			float moveH = mValidateRect.bottom - mValidateRect.top;
			float moveW = mValidateRect.right - mValidateRect.left;
			float offset_W = mValidateRect.left;
			int setUpHeight = mSplitHeight;
			while (setUpHeight > 0) {
				moveH -= rectHeight;
				mCanvas.drawLine(mValidateRect.left, mValidateRect.top + moveH, mValidateRect.right, mValidateRect.top + moveH, paintFr);
				setUpHeight -= 1;
			}

			int setUpWidth = mSplitWidth;
			while (setUpWidth > 0) {
				moveW -= rectWidth;
				mCanvas.drawLine(offset_W + moveW, mValidateRect.top, offset_W + moveW, mValidateRect.bottom, paintFr);
				setUpWidth -= 1;
			}
		}

		// Blue outlines the drawn image rectangle and green outlines the touchable grid area.
		paintFr.setColor(Color.BLUE);
		if (mBitmapRect != null) {
			mCanvas.drawLine(mBitmapRect.left, mBitmapRect.top, mBitmapRect.right, mBitmapRect.top, paintFr);
			mCanvas.drawLine(mBitmapRect.right, mBitmapRect.top, mBitmapRect.right, mBitmapRect.bottom, paintFr);
			mCanvas.drawLine(mBitmapRect.right, mBitmapRect.bottom, mBitmapRect.left, mBitmapRect.bottom, paintFr);
			mCanvas.drawLine(mBitmapRect.left, mBitmapRect.bottom, mBitmapRect.left, mBitmapRect.top, paintFr);
		}
		paintFr.setColor(Color.GREEN);
		if (mValidateRect != null) {
			mCanvas.drawLine(mValidateRect.left, mValidateRect.top, mValidateRect.right, mValidateRect.top, paintFr);
			mCanvas.drawLine(mValidateRect.right, mValidateRect.top, mValidateRect.right, mValidateRect.bottom, paintFr);
			mCanvas.drawLine(mValidateRect.right, mValidateRect.bottom, mValidateRect.left, mValidateRect.bottom, paintFr);
			mCanvas.drawLine(mValidateRect.left, mValidateRect.bottom, mValidateRect.left, mValidateRect.top, paintFr);
		}
	}

	/**
	 * 0 gives white and UNLOCK, 1 gives green and LOCK, 2 gives red and LOCK; any other code
	 * changes nothing, which leaves PREPA_LOCK in place.
	 */
	public void setForcusColor(final int color) {
		switch (color) {
		case 0:
			mFrameColor = Color.WHITE;
			mS1LockState = S1_STATE.UNLOCK;
			isForcus = false;
			break;
		case 1:
			mFrameColor = Color.GREEN;
			mS1LockState = S1_STATE.LOCK;
			isForcus = true;
			break;
		case 2:
			mFrameColor = Color.RED;
			mS1LockState = S1_STATE.LOCK;
			isForcus = true;
			break;
		}
	}

	/**
	 * Locking needs every one of these: the service allows S1 lock, the aspect ratio is known,
	 * movie mode is off, and the public isExecS1Lock field is true.
	 */
	private boolean isExecS1Lock() {
		// S1ロック可能はS1タッチ可能なときのみ
		boolean ret = isS1Lock;

		// アスペクト比が取られていない場合は不可
		if (mAspHeight == 0 || mAspWidth == 0) {
			ret = false;
		}

		// 動画モード中は不可
		if (isMovie) {
			ret = false;
		}

		// ロック実行不可フラグが立っている場合は不可
		if (!isExecS1Lock) {
			ret = false;
		}

		return ret;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {

		// S1ロック不可な場合そのままreturnする
		if (!isExecS1Lock()) {
			// Returning false leaves the event unhandled by this view.
			return false;
		}

		boolean isExec = false;

		// 準備中(start ～ 結果返信まで)
		if (mS1LockState == S1_STATE.PREPA_LOCK) {
			PhotoGateUtil.writeLog(TAG, "ロック準備中のためreturn");
			return false;
		}

		// タッチダウン
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Only ACTION_DOWN acts, and it toggles on isForcus: no focus means a lock request, an
			// existing focus means an unlock request.
			if (!isForcus) {
				// カメラフレーム表示＆XY座標取得・保持
				PhotoGateUtil.writeLog(TAG, "ロック開始");
				// State and focus are set before the request; execS1Lock puts both back on any
				// rejection.
				mS1LockState = S1_STATE.PREPA_LOCK;
				isForcus = true;
				mFramePoint.set(event.getX(), event.getY());
				if (!execS1Lock(mFramePoint)) {
					isForcus = false;
					mS1LockState = S1_STATE.UNLOCK;
				} else {
					// After a lock request is sent this turns isExecS1Lock() false, so every later
					// tap is ignored until other code sets the public field back to true.
					isExecS1Lock = false;
				}
				isExec = true;
			} else {
				// カメラフレーム非表示
				PhotoGateUtil.writeLog(TAG, "アンロック開始");
				mS1LockState = S1_STATE.PREPA_LOCK;
				isForcus = false;
				// S1ロック中ならアンロックを要求する
				if (isS1Lock) {
					PhotoGateUtil.writeLog(TAG, "アンロック決定");
					((CameraControlActivity) getContext()).setViewMode(CameraControlActivity.VIEW_MODE.AF_EXEC, 0);
					// isExecS1Lock() already required isS1Lock, so this always sends UNLOCK_S1;
					// the state stays PREPA_LOCK until setForcusColor reports back.
					RemoteAPICall api = new RemoteAPICall(RemoteAPICall.METHOD.UNLOCK_S1, m_FFIRSDKHandler);
					api.execute();

				}
				isExec = true;
			}
		}

		return isExec;
	}

	public boolean isS1Lock() {
		return isS1Lock;
	}

	public void setS1Lock(boolean isS1Lock) {
		this.isS1Lock = isS1Lock;
	}

	public int getS1Value() {
		return mS1Value;
	}

	/**
	 * mS1Value and mMaxValue are updated on every call; the grid fields are unpacked only on the
	 * first call where the split is still 0 and max is not -1.
	 */
	public void setS1Value(final int value, final int max) {
		mS1Value = value;
		mMaxValue = max;

		if (isS1LockReady) {
			return;
		}

		if ((mSplitWidth == 0 || mSplitHeight == 0) && max != -1) {
			// The top byte of value is the aspect width and the next byte the aspect height; byte
			// 1 of max is the column count and its low byte the row count. For example value
			// 0x10090000 with max 0x00000907 gives 16:9 with 9 columns and 7 rows.
			mAspWidth = (value & 0xff000000) >> 24;
			mAspHeight = (value & 0x00ff0000) >> 16;

			mSplitWidth = (max & 0x0000ff00) >> 8;
			mSplitHeight = (max & 0x000000ff);

			isS1LockReady = true;
		}
	}

	// フォーカスエリア作成
	private RectF createForcusArea() {
		// Returns the touchable grid area and, when mS1Value is nonzero, also sets mForcusRect as
		// a side effect.
		float BitmapRectwidth = mBitmapRect.right - mBitmapRect.left;
		float BitmapRectheight = mBitmapRect.bottom - mBitmapRect.top;

		float image_margin_x = 0;
		float image_margin_y = 0;

		// 画像中央モード
		if (mAreaSelectMode == 0) {
			// Mode 0 fits the aspect ratio inside the image rectangle. For a 1080x810 image at
			// 16:9, tmpHeight = 1080 / 16 * 9 = 607.5 and image_margin_y = 101.25.
			if (mAspWidth <= mAspHeight) {
				float tmpWidth = BitmapRectheight / mAspHeight * mAspWidth;
				image_margin_x = (BitmapRectwidth - tmpWidth) / 2;
			} else {
				float tmpHeight = BitmapRectwidth / mAspWidth * mAspHeight;
				image_margin_y = (BitmapRectheight - tmpHeight) / 2;
			}
		} else if (mAreaSelectMode == 1 || mAreaSelectMode == 2) {
			// Modes 1 and 2 keep 0.8833333 of the height and split the rest equally between top
			// and bottom margins.
			float tmpHeight = 0.8833333f * BitmapRectheight;
			image_margin_y = (BitmapRectheight - tmpHeight) / 2;
		}

		float maxValidatW = 0;
		float maxValidatH = 0;

		// Insets per side as a share of the image inside the margins: 10% for mode 0, 11.5% for
		// mode 1, and 4.5% across with 11.5% down for mode 2; other modes get no inset here. In
		// the 16:9 example above, mode 0 gives 108 and 60.75.
		if (mAreaSelectMode == 0) {
			maxValidatW = (BitmapRectwidth - (image_margin_x * 2)) / 100 * 10;
			maxValidatH = (BitmapRectheight - (image_margin_y * 2)) / 100 * 10;
		} else if (mAreaSelectMode == 1) {
			maxValidatW = (BitmapRectwidth - (image_margin_x * 2)) / 100 * 11.5f;
			maxValidatH = (BitmapRectheight - (image_margin_y * 2)) / 100 * 11.5f;
		} else if (mAreaSelectMode == 2) {
			maxValidatW = (BitmapRectwidth - (image_margin_x * 2)) / 100 * 4.5f;
			maxValidatH = (BitmapRectheight - (image_margin_y * 2)) / 100 * 11.5f;
		}

		RectF maxValidateRect = new RectF(mBitmapRect.left + maxValidatW + image_margin_x, mBitmapRect.top + maxValidatH + image_margin_y, mBitmapRect.right - maxValidatW - image_margin_x, mBitmapRect.bottom
				- maxValidatH - image_margin_y);

		if (mS1Value != 0) {
			float calcWidth = 0;
			float calcHeight = 0;

			if (mAreaSelectMode == 0 || mAreaSelectMode == 1 || mAreaSelectMode == 2) {
				// 画像中央、バリデートエリア指定での処理

				calcWidth = (float) (maxValidateRect.right - maxValidateRect.left) / mSplitWidth;
				calcHeight = (float) (maxValidateRect.bottom - maxValidateRect.top) / mSplitHeight;
			} else {
				// その他のモード：AFセルを画像幅の7%の正方形とし、画像中央に配置する
				float width_per = 0.07f;
				float calc_per = 100;
				float calc_width = BitmapRectwidth * width_per * calc_per;
				float calc_height = calc_width;

				float tmp_calcWidth = calc_width / 100f;
				float tmp_calcHeight = calc_height / 100f;
				calcWidth = Math.round(tmp_calcWidth);
				calcHeight = Math.round(tmp_calcHeight);

				maxValidatW = Math.round(((BitmapRectwidth * 100) - calc_width * mSplitWidth) * 0.5f / 100f);
				maxValidatH = Math.round(((BitmapRectheight * 100) - calc_height * mSplitHeight) * 0.5f / 100f);

				// 有効枠を上書き
				maxValidateRect = new RectF(mBitmapRect.left + maxValidatW, mBitmapRect.top + maxValidatH, mBitmapRect.right - maxValidatW, mBitmapRect.bottom - maxValidatH);

				// 画角枠サイズを100%表示用に変更する
				image_margin_x = 0;
				image_margin_y = 0;
			}

			PhotoGateUtil.writeLog(TAG, String.format("[AFInfo]AreaSelectMode 0x%04d", mAreaSelectMode));
			PhotoGateUtil.writeLog(TAG, String.format("[AFInfo]AF Area Num  (horizontal, vertical)=(%d, %d)", mSplitWidth, mSplitHeight));
			PhotoGateUtil.writeLog(TAG, String.format("[AFInfo]aspect Ratio (aspectX, aspectX)=(%d, %d)", mAspWidth, mAspHeight));
			PhotoGateUtil.writeLog(TAG, String.format("[AFInfo]Image Rect   (width, height)=(%d, %d)", mBitmapRect.right - mBitmapRect.left, mBitmapRect.bottom - mBitmapRect.top));

			if (mAreaSelectMode == 0 || mAreaSelectMode == 1 || mAreaSelectMode == 2) {
				PhotoGateUtil.writeLog(TAG, String.format("[AFInfo]Image Validate Rect (width, height)=(%f, %f)",
						mBitmapRect.right - mBitmapRect.left - image_margin_x * 2, mBitmapRect.bottom - mBitmapRect.top - image_margin_y * 2));
			}

			PhotoGateUtil.writeLog(TAG, String.format("[AFInfo]AF Cell Size (width, height)=(%f, %f)", calcWidth, calcHeight));
			PhotoGateUtil.writeLog(TAG,
					String.format("[AFInfo]AF Rect      (startX, startY)=(%f, %f)", maxValidateRect.left - mBitmapRect.left, maxValidateRect.top - mBitmapRect.top));
			PhotoGateUtil.writeLog(TAG,
					String.format("[AFInfo]             (width , height)=(%f, %f)", maxValidateRect.right - maxValidateRect.left, maxValidateRect.bottom - maxValidateRect.top));
			PhotoGateUtil.writeLog(TAG, String.format("[AFInfo](offsetWidth , offsetHeight)=(%f, %f)", maxValidatW, maxValidatH));
			PhotoGateUtil.writeLog(TAG, String.format("[AFInfo](blackBeltWidth , blackBeltHeight)=(%f, %f)", image_margin_x, image_margin_y));

			for (int ix = 0; ix < mSplitWidth; ix++) {
				for (int iy = 0; iy < mSplitHeight; iy++) {
					float rectPosX = (maxValidateRect.left - mBitmapRect.left) + ix * calcWidth;
					float rectPosY = (maxValidateRect.top - mBitmapRect.top) + iy * calcHeight;
					PhotoGateUtil.writeLog(TAG, String.format("[AFInfo]AF cell (%d, %d) = (%f, %f)", ix, iy, rectPosX, rectPosY));
				}
			}

			float start_x = maxValidateRect.left;
			float start_y = maxValidateRect.top;

			// The low two bytes of mS1Value are the 1-based column and row, so cell (5,4) spans
			// columns 4 to 5 and rows 3 to 4 in cell units from the grid's top-left corner.
			int xi = (mS1Value & 0x0000ff00) >> 8;
			int yi = (mS1Value & 0x000000ff);

			mForcusRect = new RectF(start_x + (xi - 1) * calcWidth, start_y + (yi - 1) * calcHeight, start_x + xi * calcWidth, start_y + yi * calcHeight);
		}

		return maxValidateRect;
	}

	private void createRect(float framePointX, float framePointY) {
		// 0-based cell index by floor division. With left 108, width 864 and 9 columns the cell is
		// 96 px, so x = 500 gives (392 / 96) = 4 and a rectangle from 492 to 588.
		int limitX = (int) ((framePointX - mValidateRect.left) / ((mValidateRect.right - mValidateRect.left) / mSplitWidth));
		int limitY = (int) ((framePointY - mValidateRect.top) / ((mValidateRect.bottom - mValidateRect.top) / mSplitHeight));

		float start_x = mValidateRect.left;
		float start_y = mValidateRect.top;
		float forcusRectLeft = start_x + (mValidateRect.right - mValidateRect.left) / mSplitWidth * limitX;
		float forcusRectRight = start_x + (mValidateRect.right - mValidateRect.left) / mSplitWidth * (limitX + 1);
		float foricusRectTop = start_y + (mValidateRect.bottom - mValidateRect.top) / mSplitHeight * limitY;
		float forcusRectBottom = start_y + (mValidateRect.bottom - mValidateRect.top) / mSplitHeight * (limitY + 1);
		mForcusRect = new RectF(forcusRectLeft, foricusRectTop, forcusRectRight, forcusRectBottom);
	}

	private boolean execS1Lock(PointF framePoint) {
		if (mValidateRect == null) {
			PhotoGateUtil.writeLog(TAG, "ロックエリア未設定");
			mS1LockState = S1_STATE.UNLOCK;
			isForcus = false;
			return false;
		}

		// The bounds are inclusive: a tap exactly on the right or bottom edge passes here, gets
		// index mSplitWidth + 1 (or mSplitHeight + 1) below, and is rejected by the cell checks.
		if (framePoint.x < mValidateRect.left) {
			PhotoGateUtil.writeLog(TAG, "S1ロック範囲外");
			mS1LockState = S1_STATE.UNLOCK;
			isForcus = false;
			return false;
		}

		if (framePoint.x > mValidateRect.right) {
			PhotoGateUtil.writeLog(TAG, "S1ロック範囲外");
			mS1LockState = S1_STATE.UNLOCK;
			isForcus = false;
			return false;
		}

		if (framePoint.y < mValidateRect.top) {
			PhotoGateUtil.writeLog(TAG, "S1ロック範囲外");
			mS1LockState = S1_STATE.UNLOCK;
			isForcus = false;
			return false;
		}

		if (framePoint.y > mValidateRect.bottom) {
			PhotoGateUtil.writeLog(TAG, "S1ロック範囲外");
			mS1LockState = S1_STATE.UNLOCK;
			isForcus = false;
			return false;
		}

		int limitX = (int) ((framePoint.x - mValidateRect.left) / ((mValidateRect.right - mValidateRect.left) / mSplitWidth));
		int limitY = (int) ((framePoint.y - mValidateRect.top) / ((mValidateRect.bottom - mValidateRect.top) / mSplitHeight));
		// Converted to 1-based indices to match getValidatePosition and the request parameter.
		limitX += 1;
		limitY += 1;

		// タッチポイント計算
		Rect rect = getValidatePosition(mAreaSelectMode);
		int pLimitWidth = rect.left;
		int uLimitWidth = rect.right;
		int pLimitHeight = rect.top;
		int uLimitHeight = rect.bottom;

		if (limitX > uLimitWidth) {
			PhotoGateUtil.writeLog(TAG, "タップ可能エリア外");
			mS1LockState = S1_STATE.UNLOCK;
			isForcus = false;
			return false;
		}

		if (limitX < pLimitWidth) {
			PhotoGateUtil.writeLog(TAG, "タップ可能エリア外");
			mS1LockState = S1_STATE.UNLOCK;
			isForcus = false;
			return false;
		}

		if (limitY > uLimitHeight) {
			PhotoGateUtil.writeLog(TAG, "タップ可能エリア外");
			mS1LockState = S1_STATE.UNLOCK;
			isForcus = false;
			return false;
		}

		if (limitY < pLimitHeight) {
			PhotoGateUtil.writeLog(TAG, "タップ可能エリア外");
			mS1LockState = S1_STATE.UNLOCK;
			isForcus = false;
			return false;
		}

		((CameraControlActivity) getContext()).setViewMode(CameraControlActivity.VIEW_MODE.AF_EXEC, 0);
		// The outline is placed on the tapped cell right away, before the camera answers.
		createRect(framePoint.x, framePoint.y);

		// コマンド送信
		String aspectRatio = String.format("%1$02x", mAspWidth) + String.format("%1$02x", mAspHeight);
		String point = String.format("%1$02x", limitX) + String.format("%1$02x", limitY);
		// Packs the aspect ratio and cell into one int in the same byte layout setS1Value reads.
		// For 16:9 and cell (5,4) the string is "10090504", which gives 269026564. An aspect width
		// of 0x80 or more overflows int and parseInt throws.
		int param = Integer.parseInt(aspectRatio + point, 16);

		RemoteAPICall api = new RemoteAPICall(RemoteAPICall.METHOD.LOCK_S1, m_FFIRSDKHandler);
		api.execute(String.valueOf(param));
		return true;
	}

	// タッチ誘引可能範囲
	private Rect getValidatePosition(int areaSelectMode) {
		// The returned Rect holds 1-based inclusive cell bounds rather than pixels: left and right
		// are the first and last column, top and bottom the first and last row. The default is the
		// full grid; modes 1 to 5 narrow it only for the listed aspect ratios, so mode 2 at 1:1
		// with 9 columns allows columns 3 to 7.
		int pLimitWidth = 1;
		int uLimitWidth = mSplitWidth;
		int pLimitHeight = 1;
		int uLimitHeight = mSplitHeight;

		// バリデート枠タッチ可能エリア算出
		switch (areaSelectMode) {
		case 1:
			if (mAspWidth == 1 && mAspHeight == 1) {
				pLimitWidth = 2;
				uLimitWidth = mSplitWidth - 1;
				pLimitHeight = 1;
				uLimitHeight = mSplitHeight;
			}
			break;

		case 2:
			if (mAspWidth == 1 && mAspHeight == 1) {
				pLimitWidth = 3;
				uLimitWidth = mSplitWidth - 2;
				pLimitHeight = 1;
				uLimitHeight = mSplitHeight;
			}
			break;

		case 3:
			if (mAspWidth == 3 && mAspHeight == 2) {
				pLimitWidth = 1;
				uLimitWidth = mSplitWidth;
				pLimitHeight = 2;
				uLimitHeight = mSplitHeight - 1;
			} else if (mAspWidth == 16 && mAspHeight == 9) {
				pLimitWidth = 1;
				uLimitWidth = mSplitWidth;
				pLimitHeight = 2;
				uLimitHeight = mSplitHeight - 1;
			} else if (mAspWidth == 1 && mAspHeight == 1) {
				pLimitWidth = 3;
				uLimitWidth = mSplitWidth - 2;
				pLimitHeight = 1;
				uLimitHeight = mSplitHeight;
			} else if (mAspWidth == 65 && mAspHeight == 24) {
				pLimitWidth = 1;
				uLimitWidth = mSplitWidth;
				pLimitHeight = 3;
				uLimitHeight = mSplitHeight - 2;
			} else if (mAspWidth == 5 && mAspHeight == 4) {
				pLimitWidth = 2;
				uLimitWidth = mSplitWidth - 1;
				pLimitHeight = 1;
				uLimitHeight = mSplitHeight;
			} else if (mAspWidth == 7 && mAspHeight == 6) {
				pLimitWidth = 2;
				uLimitWidth = mSplitWidth - 1;
				pLimitHeight = 1;
				uLimitHeight = mSplitHeight;
			}
			break;
		case 4:
			if (mAspWidth == 16 && mAspHeight == 9) {
				pLimitWidth = 1;
				uLimitWidth = mSplitWidth;
				pLimitHeight = 2;
				uLimitHeight = mSplitHeight - 1;
			} else if (mAspWidth == 1 && mAspHeight == 1) {
				pLimitWidth = 3;
				uLimitWidth = mSplitWidth - 2;
				pLimitHeight = 1;
				uLimitHeight = mSplitHeight;
			}
			break;
		case 5:
			if (mAspWidth == 16 && mAspHeight == 9) {
				pLimitWidth = 1;
				uLimitWidth = mSplitWidth;
				pLimitHeight = 2;
				uLimitHeight = mSplitHeight - 1;
			} else if (mAspWidth == 1 && mAspHeight == 1) {
				pLimitWidth = 3;
				uLimitWidth = mSplitWidth - 2;
				pLimitHeight = 1;
				uLimitHeight = mSplitHeight;
			} else if (mAspWidth == 65 && mAspHeight == 24) {
				pLimitWidth = 1;
				uLimitWidth = mSplitWidth;
				pLimitHeight = 3;
				uLimitHeight = mSplitHeight - 2;
			} else if (mAspWidth == 5 && mAspHeight == 4) {
				pLimitWidth = 2;
				uLimitWidth = mSplitWidth - 1;
				pLimitHeight = 1;
				uLimitHeight = mSplitHeight;
			} else if (mAspWidth == 7 && mAspHeight == 6) {
				pLimitWidth = 2;
				uLimitWidth = mSplitWidth - 1;
				pLimitHeight = 1;
				uLimitHeight = mSplitHeight;
			}
			break;

		default:
			break;
		}
		return new Rect(pLimitWidth, pLimitHeight, uLimitWidth, uLimitHeight);
	}

	public void pauseThrough() {
		// While paused the fetch loop keeps running but fetches and draws nothing.
		isThroughPause = true;
	}

	public void resumeThrough() {
		isThroughPause = false;
	}
}
