/*
 * An ImageView that handles its own touches, panning the image with one finger and pinch-zooming
 * it with two, all through the shared transform held in matrix. initialize sets the starting
 * translation and scale, the zoom limits, the bitmap size and the handler used for error reports.
 * At the start of a gesture onTouch copies matrix into moveMatrix, and each move event rebuilds
 * matrix from that copy plus the total offset or distance ratio, so changes do not pile up per
 * event; filterZoom clamps the scale and getLength and getMiddle measure the two fingers. Any
 * throwable is logged and reported through showErrorDialog, which also stops all later touch
 * handling.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 画像拡縮機能を持ったImageViewクラスです
 * @brif タッチイベントで画像を拡縮します
 */
public class ScalableView extends ImageView implements View.OnTouchListener {
	// ドラッグ用
	private static final int NONE = 0;			// ノーマル
	/**
	 * mode moves to DRAG on first touch, to ZOOM when a second finger lands far enough away, and
	 * back to NONE when either finger lifts.
	 */
	private static final int DRAG = 1;			// ドラッグ
	private static final int ZOOM = 2;			// 拡縮
	
	/**
	 * Shared scratch array: filterZoom refills it from the matrix it is given, so onTouch re-reads
	 * it after calling filterZoom.
	 */
	private float values[] = new float[9];		// 行列の値の取得用
	/**
	 * Snapshot taken at gesture start; every move restarts from it so the offset or scale is
	 * measured against the gesture's start.
	 */
	private Matrix moveMatrix = new Matrix();	// 移動用行列
	private Matrix matrix = new Matrix();		// 変形用行列
	
	private PointF point = new PointF();		// タッチ開始時のX,Y座標
	private PointF middle = new PointF();		// 拡縮時の中心
	
	private int mode = NONE;					// 現在のモード
	
	/**
	 * Finger spacing when the second finger landed; currentLength / initLength gives the pinch
	 * factor, e.g. 150 / 100 scales by 1.5.
	 */
	private float initLength = 1f;				// 指と指の距離
	/**
	 * Both limits are replaced in initialize; these are only the values before it runs.
	 */
	private float maxScale = 1.0f;				// 最大の倍率
	private float minScale = 0.3f;				// 最小の倍率
	
	private static final float MAX_SCALE = 1.0f;// 最大値
	private static final float MIN_SCALE = 0.3f;// 最小値
	/**
	 * A zoom gesture only starts above 30 px of spacing, so the divisor of the pinch ratio is
	 * never below 30.
	 */
	private static final float MIN_LENGTH = 30f;// 中心点が定まらないのでガード
	/**
	 * maxScale is capped so the larger bitmap side times the scale stays within 10000 px, e.g. a
	 * 4000 px side allows at most 2.5.
	 */
	private static final float MAX_LENGTH = 10000f;// bitmapが描画できなくなるサイズ
	/**
	 * Translation right after initialize; the zoom branch snaps the image back to it when a pinch
	 * leaves it out of bounds.
	 */
	private PointF startPoint = new PointF();	// 初期表示位置の左上座標(縮小時の祖壕場所を留める用)
	/**
	 * Once set by showErrorDialog it is never cleared, so the view ignores touches for the rest of
	 * its life.
	 */
	private boolean m_IsEnd = false;			// 無限エラー防止用 trueにした後は、無視する。
	
	/**
	 * コンストラクタです
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ScalableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 初期化
		matrix = new Matrix();
		// Starts as the identity transform, so initialize's translate and scale define the first
		// display.
		matrix.setScale(1f, 1f);
		// ドラッグレスナー
		setOnTouchListener(this);
	}

    /**
     * Unscaled bitmap width and height from initialize, multiplied by the current scale to get the
     * drawn size.
     */
    private Point bmpPoint = new Point();
    private Handler m_Handler;

	/**
	 * コンストラクタです
	 * @param context
	 */
	public ScalableView(Context context) {
		this(context, null);
	}

	/**
	 * コンストラクタです
	 * @param context
	 * @param attrs
	 */
	public ScalableView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    /**
     * The translation is applied before the scale, so it is scaled too, e.g. x1 = 100 with scale
     * 0.5 gives a translation of 50. minScale always becomes the initial scale, so the user can
     * never zoom out past the first fit; maxScale only rises when scale exceeds 1, so scale 2
     * gives min and max both 2 and pinching changes nothing. If x2 and y2 are both 0 the float
     * division yields infinity and no cap applies.
     */
    public void initialize(int x1, int y1, float scale, int x2, int y2, Handler handler)
	{
		try{
			// 原点移動
			matrix.postTranslate(x1, y1);
			// 縮小
			matrix.postScale( scale, scale );

			// 最大最小表示倍率
			if ( scale > MAX_SCALE )
			{
				maxScale = scale;
			}
			minScale = scale;

			// Bitmapの拡縮範囲算出用
			bmpPoint.x = x2;
			bmpPoint.y = y2;

			// 初期画像表示位置
			matrix.getValues(values);

			startPoint.x = values[Matrix.MTRANS_X];
			startPoint.y = values[Matrix.MTRANS_Y];

			// bitmapが画面領域に対して無限に描画される問題への対処
            float maxScaleTime = MAX_LENGTH / Math.max(x2 , y2);
            if(maxScale > maxScaleTime)
                maxScale = maxScaleTime;

			m_Handler = handler;
		}catch (Exception e) {
			PhotoGateUtil.writeLog("ScalableView initialize", e);
			showErrorDialog(103);
		}catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("ScalableView initialize", e);
			showErrorDialog(104);
		}catch (Throwable ex) {
			PhotoGateUtil.writeLog("ScalableView initialize", ex);
			showErrorDialog(103);
		}
	}
    
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		try{
			// After an error has been reported, touches fall through without being consumed.
			if (m_IsEnd)
			{
				return false;
			}
			PhotoGateUtil.writeNativeHeapLog("ScalableView");
			ImageView view = (ImageView) v;
			
			// The raw action is compared, so only the second pointer's down and up match their
			// cases; a third finger's events match none.
			switch (event.getAction()) 
			{
				case MotionEvent.ACTION_DOWN:
					mode = DRAG;
					point.set(event.getX(), event.getY());
					moveMatrix.set(matrix);
					break;
					// 二箇所目が押された
				case MotionEvent.ACTION_POINTER_2_DOWN:
					// If the fingers are 30 px apart or closer, mode stays DRAG and the pinch is
					// ignored.
					initLength = getLength(event);
					if (initLength > MIN_LENGTH) {	// 拡縮モードに変更
						moveMatrix.set(matrix);
						mode = ZOOM;
					}
					break;
				// ACTION_UP falls through to the second-pointer-up case; lifting the second finger
				// also ends dragging until a fresh ACTION_DOWN.
				case MotionEvent.ACTION_UP:
					// 二箇所目が離された
				case MotionEvent.ACTION_POINTER_2_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					switch (mode) {
						//--------------------------------------------
						//ドラッグ
						//--------------------------------------------
						case DRAG:
							PhotoGateUtil.writeLog("イメージ操作", "DRAG event.getX()=" + event.getX() + ", event.getY()=" + event.getY());
							PhotoGateUtil.writeLog("イメージ操作", "DRAG values[" + Matrix.MTRANS_X + "]=" + values[Matrix.MTRANS_X] + ", values[" + Matrix.MTRANS_Y + "]=" + values[Matrix.MTRANS_Y]);
							// The local point declared below shadows the field; this.point stays
							// the touch start, and the local one is the total offset since then.
							matrix.set(moveMatrix);
							matrix.getValues(values);

							PointF pointStart = new PointF();
							pointStart.x = event.getX() - point.x;
							pointStart.y = event.getY() - point.y;
							PointF point =new PointF();
							point.x = event.getX() - this.point.x;
							point.y = event.getY() - this.point.y;
							PointF window =new PointF();
							window.x = view.getWidth();
							window.y = view.getHeight();
							PointF bitmap =new PointF();
							// Scaling is uniform, so MSCALE_X serves for both the drawn width and
							// height.
							bitmap.x = bmpPoint.x * values[Matrix.MSCALE_X];
							bitmap.y = bmpPoint.y * values[Matrix.MSCALE_X];
							PointF end = new PointF();
							end.x = values[Matrix.MTRANS_X] + point.x;
							end.y = values[Matrix.MTRANS_Y] + point.y;
							PointF bottom =new PointF();
							// bottom is the lowest translation that still fills the window when
							// the image is larger, e.g. window 1000 and bitmap 1500 give -500.
							bottom.x = window.x - bitmap.x;
							bottom.y = window.y - bitmap.y;

							// Bitmap領域とWindow領域が同じ
							if (bitmap.x == window .x)
							{
								point.x = 0;
							}
							// Bitmap領域がWindow領域より大きい
							else if (bitmap.x > window .x)
							{
								// 画像の左側がWindowの左端にきたとき、右側に動かさない
								if (end.x > 0)
								{
									point.x = point.x - end.x;
								}
								// 画像の右側がWindowの右端に来たとき、左側に動かさない
								if (end.x < bottom.x)
								{
									point.x = point.x - (end.x - bottom.x);
								}
							}
							// 現在画像表示領域が原点より右下の位置の時のみ機能させる
							else
							{
								// 画像の左側がWindowの左端にきたとき、右側に動かさない
								if ((values[Matrix.MTRANS_X] > 0) && (point.x < -values[Matrix.MTRANS_X]))
								{
									point.x = -values[Matrix.MTRANS_X];
								}
								// 画像の右側がWindowの右端に来たとき、左側に動かさない
								if ( (values[Matrix.MTRANS_X] > 0) && (point.x > (window.x - values[Matrix.MTRANS_X] - bitmap.x)))
								{
									point.x = window.x - values[Matrix.MTRANS_X] - bitmap.x;
								}
								if (((values[Matrix.MTRANS_X] <= 0) && (point.x < 0)))
								{
									point.x = 0;
								}
							}

							if (bitmap.y == window .y)		// Bitmap領域とWindow領域が同じ
							{
								point.y = 0;
							}
							else if (bitmap.y > window .y)		// Bitmap領域がWindow領域より大きい
							{
								if (end.y > 0)		// 画像の上側がWindowの上端にきたとき、下側に動かさない
								{
									point.y = point.y - end.y;
								}
								if (end.y < bottom.y)		// 画像の下側がWindowの下端に来たとき、上側に動かさない
								{
									point.y = point.y - (end.y - bottom.y);
								}
							}
							else		// 現在画像表示領域が原点より右下の位置の時のみ機能させる
							{
								if ((values[Matrix.MTRANS_Y] > 0) && (point.y < -values[Matrix.MTRANS_Y]))		// 画像の上側がWindowの上端にきたとき、下側に動かさない
								{
									point.y = -values[Matrix.MTRANS_Y];
								}
								if ((values[Matrix.MTRANS_Y] > 0) && (point.y > (window.y - values[Matrix.MTRANS_Y] - bitmap.y)))		// 画像の下側がWindowの下端に来たとき、上側に動かさない
								{
									point.y = window.y - values[Matrix.MTRANS_Y] - bitmap.y;
								}
								if (((values[Matrix.MTRANS_Y] <= 0) && (point.y < 0)))
								{
									point.y = 0;
								}
							}
							// The trimmed offset is applied on top of the restored snapshot, not
							// on top of the previous move.
							matrix.postTranslate(point.x, point.y);
							PhotoGateUtil.writeLog("イメージ操作", "DRAG move.x=" + point.x + ", move.y=" + point.y);
							view.setImageMatrix(matrix);
							break;
						//--------------------------------------------
						//拡縮
						//--------------------------------------------
						case ZOOM:
							if (mode == ZOOM) 
							{
								PhotoGateUtil.writeLog("イメージ操作", "ZOOM event.getX()=" + event.getX() + ", event.getY()=" + event.getY());
								PhotoGateUtil.writeLog("イメージ操作", "ZOOM values[" + Matrix.MTRANS_X + "]=" + values[Matrix.MTRANS_X] + ", values[" + Matrix.MTRANS_Y + "]=" + values[Matrix.MTRANS_Y]);
								float currentLength = getLength(event);
								// getMiddle updates the field in place and keeps the old midpoint
								// if fewer than two pointers are reported.
								middle = getMiddle(event, middle);
								if (currentLength > MIN_LENGTH) 
								{
									matrix.set(moveMatrix);
									// filterZoom reads the snapshot's scale, so the limits apply
									// to the resulting total scale rather than to the per-event
									// ratio.
									float scale = filterZoom(matrix, currentLength / initLength);
									matrix.postScale(scale, scale, middle.x, middle.y);

									view.setImageMatrix(matrix);

									matrix.getValues(values);
									PhotoGateUtil.writeLog("イメージ操作", "ZOOM scale=" + scale + ", middle.x=" + middle.x + ", middle.y=" + middle.y);
									// The pinch result is kept only when, on each axis, startPoint
									// is nonzero or the translation lies between 0 and view size
									// minus the scaled bitmap size; otherwise the translation is
									// reset to startPoint. With startPoint at 0, a view 1000 wide
									// and a scaled bitmap 1500 wide, -200 is kept but 50 is reset;
									// a scaled bitmap narrower than the view always resets that
									// axis.
									if ((startPoint.x != 0) || !((values[Matrix.MTRANS_X] > 0) || (values[Matrix.MTRANS_X] < view.getWidth() - bmpPoint.x * values[Matrix.MSCALE_X])))
									{
										if ((startPoint.y != 0) || !((values[Matrix.MTRANS_Y] > 0) || (values[Matrix.MTRANS_Y] < view.getHeight() - bmpPoint.y * values[Matrix.MSCALE_X])))
										{
											break;
										}
									}
									// 縮小する場合、縮小開始時の場所が原点になるようにする(最小のサイズになっている場合は計算されず、常に表示されている位置が原点)
									values[Matrix.MTRANS_X] = startPoint.x;
									values[Matrix.MTRANS_Y] = startPoint.y;
									matrix.setValues(values);
									view.setImageMatrix(matrix);
								}
							}
							break;
					}
					break;
				}
			}catch (Exception e) {
				PhotoGateUtil.writeLog("ScalableView onTouch", e);
				showErrorDialog(103);
			}catch (OutOfMemoryError e) {
				PhotoGateUtil.writeLog("ScalableView onTouch", e);
				showErrorDialog(104);
			}catch (Throwable ex) {
				PhotoGateUtil.writeLog("ScalableView onTouch", ex);
				showErrorDialog(103);
			}
		
		return false;
	}

	/**
	 * 現在のズームをセットしたMatrixで最終処理する。
	 * @param matrix 拡縮したい情報を持つMatrix
	 * @param scale 拡縮値
	 * @return 調整後の拡縮値
	 */
	private float filterZoom(Matrix matrix, float scale) {
		// Returns the factor that brings the total scale into [minScale, maxScale], e.g. current
		// 0.5, request 3 and maxScale 1 give 1 / 0.5 = 2; if an exception occurs the requested
		// factor is returned unchanged.
		float retScale = scale;
		try {
			matrix.getValues(values); // valuesに値セット
			float currentZoom = values[Matrix.MSCALE_X] * scale;	// 現在のに適応したい場合の拡縮割合セット
			// 最大ズームを超えたチェック
			if (currentZoom > maxScale) {
				retScale = maxScale / values[Matrix.MSCALE_X];
				// 最小ズームを下回っているかチェック
			} else if (currentZoom < minScale) {
				retScale = minScale / values[Matrix.MSCALE_X];
			}
		}catch (Exception e) {
			PhotoGateUtil.writeLog("ScalableView filterZoom", e);
			showErrorDialog(103);
		}catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("ScalableView filterZoom", e);
			showErrorDialog(104);
		}catch (Throwable ex) {
			PhotoGateUtil.writeLog("ScalableView filterZoom", ex);
			showErrorDialog(103);
		}
		return retScale;
	}
	
	/**
	 * 二つの点の間隔をMoveEvent（MotionEvent）から取得します
	 * @param event　MoveEvent情報
	 * @return 二つの指の間隔
	 */
	private float getLength(MotionEvent event) {
		// 二つの点(pointerCount=2)のないイベントだったら、例外回避
		float rtnLength = 0f;
		// Returns 0 for a null event or fewer than two pointers; 0 is below MIN_LENGTH, so callers
		// neither start nor apply a zoom. Otherwise it measures pointers 0 and 1, e.g. dx 30 and
		// dy 40 give 50.
		try {
			if (event == null || event.getPointerCount() < 2) {
				return rtnLength;
			}
			float x = event.getX(1) - event.getX(0);
			float y = event.getY(1) - event.getY(0);
			rtnLength = (float) Math.sqrt(x * x + y * y);
		}catch (Exception e) {
			PhotoGateUtil.writeLog("ScalableView getLength", e);
			showErrorDialog(103);
		}catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("ScalableView getLength", e);
			showErrorDialog(104);
		}catch (Throwable ex) {
			PhotoGateUtil.writeLog("ScalableView getLength", ex);
			showErrorDialog(103);
		}
		return rtnLength;
	}
	
	/**
	 * 2点の中間点をMoveEvent（MotionEvent）から取得します
	 * @param event　MotionEventからの情報
	 * @return	二つの点の中心点
	 */
	private PointF getMiddle(MotionEvent event, PointF point) {
		// Writes into and returns the caller's PointF rather than allocating a new one.
		try {
			// 二つの点(pointerCount=2)のないイベントだったら、例外回避
			if (event.getPointerCount() < 2) {
				return point;
			}
			float x = (event.getX(0) + event.getX(1)) / 2;
			float y = (event.getY(0) + event.getY(1)) / 2;
			point.set(x, y);
		}catch (Exception e) {
			PhotoGateUtil.writeLog("ScalableView getMiddle", e);
			showErrorDialog(103);
		}catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("ScalableView getMiddle", e);
			showErrorDialog(104);
		}catch (Throwable ex) {
			PhotoGateUtil.writeLog("ScalableView getMiddle", ex);
			showErrorDialog(103);
		}
		return point;

	}

	/**
	 * error_id is 104 when an OutOfMemoryError is caught and 103 for all other throwables. m_IsEnd
	 * is set before sending so touches stop even if sending fails; the handler is the one stored
	 * by initialize.
	 */
	private void showErrorDialog(int error_id)
	{
		m_IsEnd = true;
		Message message = Message.obtain(m_Handler,error_id);
		m_Handler.sendMessage(message);
	}

}
