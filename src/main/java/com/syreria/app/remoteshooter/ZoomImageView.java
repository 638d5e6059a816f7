/*
 * Shows an image that one finger drags and two fingers pinch-zoom, all through one Matrix that
 * onTouch applies after every event. resize fits the image inside the view, rotated by the
 * orientation in degrees and centred; resetImageSize(...) runs it and saves the result for the
 * no-argument resetImageSize to restore. During drags, bounds checks drop moves past the image
 * edges, and the parent is kept from intercepting touches while the image can still scroll
 * sideways.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageView extends ImageView implements View.OnTouchListener {


	Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix when the current gesture began; each move restarts from it, so offsets
	 * and scales are measured from the gesture's start rather than compounding per event.
	 */
	Matrix savedMatrix = new Matrix();

	int mode = NONE;

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Image size as displayed, with width and height swapped for sideways orientations; set by
	 * resize and used by drags to tell wide images from tall ones.
	 */
	SizeF mInitSize = new SizeF(0, 0);
	/**
	 * Finger spacing at the second finger-down; pinch scale is measured against it, and a smaller
	 * current spacing counts as shrinking.
	 */
	float oldDist = 1f;
	/**
	 * Degrees; orientation % 180 != 0 marks a sideways image whose width and height swap in the
	 * fit and in the bounds checks.
	 */
	private int orientation;
	private boolean isMovie = false;
	Matrix resetMatrix;

	//コンストラクタ
	public ZoomImageView(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(this);
	}

	// イベントリスナ
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (!isMovie) {
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (!isMovie) {
					oldDist = spacing(event);
					// Spacings of 10 px or less start no zoom, so the scale ratio never starts
					// from a near-zero distance.
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (view.getDrawable() == null) {
					return true;
				}

				// 縮む時のチェック処理
				if (oldDist > spacing(event)) {
					if (getWidthFromMatrix(view) < getWidth() && getHeightFromMatrix(view) < getHeight()) {
						return true;
					}
				}

				// No drag when the scaled image is no wider than the view, or when it is sideways,
				// fits the view's width and is already shifted horizontally.
				if (mode == DRAG) {
					// 移動可能かチェック
					if (getWidthFromMatrix(view) <= getWidth() ||
						(orientation % 180 != 0 && getWidth() >= getHeightFromMatrix(view) && getXValueFromMatrix() != (float) 0.0)
					) {
						break;
					}

					// 縦方向スクロール(画像縦幅が画面縦幅より大きい場合)
					if ((mInitSize.getHeight() <= mInitSize.getWidth() &&
							(orientation % 180 == 0 ? getHeightFromMatrix(view) : getWidthFromMatrix(view)) > getHeight())) {
						// Wide image taller than the view: moving up stops once its bottom edge is
						// above the view's bottom, and moving down stops while its top edge is
						// below the view's top.
						if ((event.getY() <start.y && getHeight() > getYValueFromMatrix()+(orientation % 180 == 0 ? getHeightFromMatrix(view) : getWidthFromMatrix(view)))  ||
								 (event.getY() > start.y && 0 < getYValueFromMatrix())) {
							return true;
						}
					}

					// 縦方向スクロール(画像縦幅が画面縦幅より小さい場合)
					if ((mInitSize.getHeight() <= mInitSize.getWidth() &&
							(orientation % 180 == 0 ? getHeightFromMatrix(view) : getWidthFromMatrix(view)) <= getHeight())) {
						// Wide image that fits vertically: moving up is refused while its top is
						// above the view's top, and moving down while its bottom is below the
						// view's bottom.
						if ((event.getY() <start.y && 0 > getYValueFromMatrix())  ||
								 (event.getY() > start.y && getHeight() < getYValueFromMatrix()+(orientation % 180 == 0 ? getHeightFromMatrix(view) : getWidthFromMatrix(view)))) {
							return true;
						}
					}

					// 縦方向スクロール(縦長画像の場合)
					if (mInitSize.getHeight() > mInitSize.getWidth()) {
						if ((event.getY() <start.y && getHeight() > getYValueFromMatrix()+(orientation % 180 == 0 ? getHeightFromMatrix(view) : getWidthFromMatrix(view)))  ||
								 (event.getY() > start.y && 0 < getYValueFromMatrix())) {
							return true;
						}
					}

					matrix.set(savedMatrix);

					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

					// 横方向スクロール
					if (orientation % 180 == 0 &&
							getXValueFromMatrix() < 0 &&
							(getXValueFromMatrix()+getWidthFromMatrix(view)) > getWidth()) {
						// スクロール可能領域の場合は、イベントを
						// 親ViewGroupに移動させない
						stopInterceptEvent();
					} else if (orientation % 180 != 0 &&
							Math.abs(getXValueFromMatrix())+getWidth() < getHeightFromMatrix(view)) {
						//横スクロール可能処理
						if (getXValueFromMatrix() < 0) {
							// A sideways image with content past the view's right edge keeps the
							// drag from the parent only while it is shifted left.
							stopInterceptEvent();
						} else {
							startInterceptEvent();
						}
					} else {
						startInterceptEvent();
					}

				} else if (mode == ZOOM) {
					if (oldDist > spacing(event)) {
						if (orientation % 180 != 0 && getHeightFromMatrix(view) < getWidth()) {
							return true;
						}
					}

					float newDist = spacing(event);

					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// Fingers that began 200 px apart and are now 300 px apart give 1.5,
						// applied to the snapshot about mid.
						float scale = newDist / oldDist;
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// On release, an image smaller than the view on both displayed sides is refitted,
				// using the drawable's minimum size as the image size.
				if (view.getDrawable() == null) {
					return true;
				}

				if (orientation % 180 == 0 &&
						getWidthFromMatrix(view) < getWidth() && getHeightFromMatrix(view) < getHeight()) {
					resize(view.getDrawable().getMinimumWidth(), view.getDrawable().getMinimumHeight(), getWidth(), getHeight());
				}

				if (orientation % 180 != 0 &&
						getHeightFromMatrix(view) < getWidth() && getWidthFromMatrix(view) < getHeight()) {
					resize(view.getDrawable().getMinimumWidth(), view.getDrawable().getMinimumHeight(), getWidth(), getHeight());
				}

				mode = NONE;
				startInterceptEvent();
				break;
		}

		view.setImageMatrix(matrix);

		return true;
	}

	// ２つの指の間の距離を計算
	private float spacing(MotionEvent event) {
		float x2 = 0.0f;
		float y2 = 0.0f;
		try {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			float sq = x * x + y * y;
			float disc = (float) Math.sqrt(sq);
			return disc;
		} catch (IllegalArgumentException e) {
			// When reading the second pointer throws IllegalArgumentException, the first pointer's
			// distance from the view origin is returned instead.
			x2 = event.getX(0);
			y2 = event.getY(0);
			float disc = (float) Math.sqrt(x2 * x2 + y2 * y2);
			return disc;
		}
	}

	// ２つの指の中間点を計算
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	// 親ViewGroupへイベントを移動しないようにする
	private void stopInterceptEvent() {
		getParent().requestDisallowInterceptTouchEvent(true);
	}

	// 親ViewGroupへイベントを移動するようにする
	private void startInterceptEvent() {
		getParent().requestDisallowInterceptTouchEvent(false);
	}
	
	public void setMatrix(Matrix matrix) {
		// Keeps the reference, so later gestures change the caller's object.
		this.matrix = matrix;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	// サイズのリセット
	public void resetImageSize(int image_width, int image_height, int view_width, int view_height, int orientation, int content_type) {
		// Content type 8 marks a movie, which disables drag and zoom. Any other type clears the
		// flag.
		this.orientation = orientation;
		if (content_type == 8) {
			this.isMovie = true;
		} else {
			this.isMovie = false;
		}
		resize(image_width, image_height, view_width, view_height);
		// Copied so that later gestures on matrix leave the fitted placement intact for the
		// no-argument reset.
		resetMatrix = new Matrix();
		resetMatrix.set(matrix);
		setImageMatrix(matrix);
	}

	//画像サイズを最適化
	public void resetImageSize() {
		if (resetMatrix != null) {
			matrix = new Matrix();
			matrix.set(resetMatrix);
			setImageMatrix(matrix);
		}
	}

	//画像サイズを最適化
	public void resize(int image_width, int image_height, int view_width, int view_height) {
		//マトリックスの初期化
		matrix.reset();
		
		if (image_width == 0 || image_height == 0) {
			// 画像が無い場合は、何もしない
			return;
		}
		
		//画像のオリジナルサイズ取得
		int originalImageWidth = image_width;
		int originalImageHeight = image_height;

		if (this.orientation % 180 !=0) {
			originalImageWidth = image_height;
			originalImageHeight = image_width;
		}

		//Viewのサイズ
		int currentViewWidth = view_width;
		int currentViewHeight = view_height;

		//画像のスケーリング処理
		float scale = Math.min((float) currentViewWidth / originalImageWidth, (float) currentViewHeight / originalImageHeight);
		// For a 4000 by 3000 image in a 1080 by 1920 view at orientation 0, scale = min(0.27,
		// 0.64) = 0.27, giving 1080 by 810, later centred at y = 555.
		matrix.postScale(scale, scale);

		float scaleImageWidth = originalImageWidth * scale;
		float scaleImageHeight = originalImageHeight * scale;

		mInitSize = new SizeF(originalImageWidth, originalImageHeight);

		float rotateImageWidth = 0.0f;
		float rotateImageHeight = 0.0f;

		// postRotate turns about the origin, moving the image into negative coordinates; offsets
		// by the on-screen width, height or both bring it back. Other orientations stay unrotated.
		switch (this.orientation) {
			case 90:
				rotateImageWidth = scaleImageWidth;
				break;
			case 180:
				rotateImageWidth = scaleImageWidth;
				rotateImageHeight = scaleImageHeight;
				break;
			case 270:
				rotateImageHeight = scaleImageHeight;
				break;
		}

		if (rotateImageWidth != 0 || rotateImageHeight != 0) {
			//回転処理
			matrix.postRotate(this.orientation);
			matrix.postTranslate(rotateImageWidth, rotateImageHeight);
		}

		//画像をセンターへ移動
		float xCenter = (view_width - scaleImageWidth) / 2.0f;
		float yCenter = (view_height - scaleImageHeight) / 2.0f;

		matrix.postTranslate(xCenter, yCenter);
	}

	private float getXValueFromMatrix() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MTRANS_X];
	}

	private float getYValueFromMatrix() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MTRANS_Y];
	}

	private float getWidthFromMatrix(ImageView view) {
		float[] values = new float[9];
		matrix.getValues(values);
		// Length of the transformed x axis, which stays correct under rotation: at 90 degrees with
		// scale 0.5, MSCALE_X is 0 and MSKEW_Y is 0.5, giving 0.5.
		return (float)Math.sqrt(values[Matrix.MSCALE_X]*values[Matrix.MSCALE_X]+values[Matrix.MSKEW_Y]*values[Matrix.MSKEW_Y])*view.getDrawable().getMinimumWidth();
	}
	private float getHeightFromMatrix(ImageView view) {
		float[] values = new float[9];
		matrix.getValues(values);
		return (float)Math.sqrt(values[Matrix.MSCALE_X]*values[Matrix.MSCALE_X]+values[Matrix.MSKEW_Y]*values[Matrix.MSKEW_Y])*view.getDrawable().getMinimumHeight();
	}

}
