/*
 * Shows one bitmap fitted and centred in the view, and lets the user pinch-zoom it between 1x and
 * 5x and drag it once zoomed. setImage and each layout pass fit the bitmap through setImageLayout,
 * which records the fitted rectangle, base scale and zoom pivot that the touch listener and reset
 * rely on. The touch listener keeps a small state machine in mEditAction: one finger on an
 * unzoomed image reports downward drags through ZoomViewCallback, one finger on a zoomed image
 * shifts the ImageView's edges, and a second finger switches to pinch zoom applied through the
 * image matrix. A horizontal drag that would expose an image edge lets the parent intercept the
 * gesture instead.
 */
package com.syreria.app.remoteshooter.component.album.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ZoomView extends RelativeLayout {

    private Context mContext;
    private ImageView mImageView;
    private Bitmap mSrcBitmap;
    /**
     * Bounds of the fitted, unzoomed ImageView in this view's coordinates; zoom clamps and reset
     * return the ImageView to its left and top.
     */
    private RectF mInitRect = new RectF();

    /**
     * Centre of the fitted image relative to the ImageView itself; every zoom scales about it, so
     * the drawn image stays centred on it.
     */
    private PointF mInitCenter = new PointF();
    private EditAction mEditAction = EditAction.NONE;

    /**
     * Anchor for drag deltas; each MOVE event measures from it, and the move branches re-anchor it
     * once a step is applied.
     */
    private PointF mStartPoint = new PointF();
    /**
     * Finger distance at the previous zoom step, so each step applies only the ratio since the
     * last one.
     */
    private float mStartDist = 0;

    private Matrix mMatrix;
    /**
     * Base scale that fits the bitmap to the view; zoom factors multiply on top of it.
     */
    private float mInitRate;
    /**
     * Zoom relative to the fitted size, held between 1 and 5; the MOVE versus PAN choice and the
     * edge helpers depend on it.
     */
    private float mScale = 1.0f;

    private ZoomViewCallback mCallback;

    public ZoomView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        // The matrix can enlarge the bitmap past the ImageView's own bounds, so children must not
        // be clipped to them.
        setClipChildren(false);
        setOnTouchListener(mOnTouchListener);

        // Create imageView
        mImageView = new ImageView(mContext);
        // MATRIX scale type makes the ImageView draw with the matrix set in setImageLayout and the
        // zoom code.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Every layout pass refits the image and rebuilds the matrix.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // relayout imageView
        setImageLayout();
    }

    /**
     * Safe to call before layout: getWidth and getHeight are then 0, giving a zero rate, and the
     * next onLayout refits with real sizes.
     */
    public void setImage(Bitmap bitmap) {
        mSrcBitmap = bitmap;
        setImageLayout();
    }

    private void setImageLayout() {
        // Adjust initial view
        if (mSrcBitmap != null) {
            // calc scale rate
            if (mSrcBitmap.getWidth() + 5 > mSrcBitmap.getHeight()) {
                mInitRate = (float) getWidth() / (float) mSrcBitmap.getWidth();
            } else {
                mInitRate = (float) getHeight() / (float) mSrcBitmap.getHeight();
            }

            // set initial matrix
            int width = (int) ((mSrcBitmap.getWidth() + 5) * mInitRate);
            int height = (int) (mSrcBitmap.getHeight() * mInitRate);
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;

            // init rectangle
            mInitRect.set(left, top, left + width, top + height);
            // The ImageView is positioned by hand; drags and zoom clamps later move it by changing
            // its left and top directly.
            mImageView.layout((int) mInitRect.left, (int) mInitRect.top, (int) mInitRect.right, (int) mInitRect.bottom);

            mImageView.setImageBitmap(mSrcBitmap);
            // A fresh matrix discards any earlier zoom so the image starts at the plain fitted
            // scale.
            mMatrix = new Matrix();
            mMatrix.postScale(mInitRate, mInitRate);

            // set matrix to imageView
            mImageView.setImageMatrix(mMatrix);
            mInitCenter.set(mInitRect.width() / 2, mInitRect.height() / 2);
        }
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Without a bitmap the listener declines the gesture so it passes on.
            if (mSrcBitmap == null) {
                // cancel
                return false;
            }

            // Masking strips the pointer index so second-finger down and up events match their
            // cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A zoomed image is dragged inside the view; an unzoomed one only reports pan
                    // distance.
                    if (mScale > 1.0f) {
                        mStartPoint.set(event.getX(), event.getY());
                        mEditAction = EditAction.MOVE;
                    } else {
                        mStartPoint.set(event.getX(), event.getY());
                        mEditAction = EditAction.PAN;
                    }
                    break;
                // The callback is dereferenced without a check, so setCallback must be called
                // before touches arrive. After a second finger lifts the mode is NONE, so the
                // remaining finger does nothing until a new down.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    mCallback.onPanEnd();
                    getParent().requestDisallowInterceptTouchEvent(false);
                    mEditAction = EditAction.NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // In PAN the anchor is never reset, so move.y is the total drag since the down
                    // event, and only downward movement reaches the callback.
                    if (mEditAction == EditAction.PAN) {
                        PointF move = calcMove(event);
                        if (move.y > 0) {
                            mCallback.onPan((int) move.y);
                        }
                    } else if (mEditAction == EditAction.MOVE) {
                        PointF move = calcMove(event);
                        // check x in limit
                        float left = getImageGlobalLeft() + move.x;
                        float right = getImageGlobalRight() + move.x;
                        // Once an edge would reach the view's side, the parent is allowed to
                        // intercept and the event is declined; re-anchoring keeps the next delta
                        // small if dragging continues.
                        if (left >= 0 || right <= getWidth()) {
                            getParent().requestDisallowInterceptTouchEvent(false);
                            mStartPoint.set(event.getX(), event.getY());
                            return false;
                        }
                        getParent().requestDisallowInterceptTouchEvent(true);
                        // move
                        if (mInitRect.width() < mInitRect.height()) {
                            float top = getImageGlobalTop() + move.y;
                            float bottom = getImageGlobalBottom() + move.y;
                            if (top >= 0) {
                                mImageView.setTop(((int) getScaledImageHeight() - getHeight()) / 2);
                                // Keeping the old anchor y makes later vertical deltas still
                                // measure from it while the image is snapped.
                                mStartPoint.set(event.getX(), mStartPoint.y);
                            } else if (bottom <= getHeight()) {
                                mImageView.setTop((getHeight() - (int) getScaledImageHeight()) / 2);
                                mStartPoint.set(event.getX(), mStartPoint.y);
                            } else {
                                int top2 = mImageView.getTop() + (int) move.y;
                                mImageView.setTop(top2);
                                mStartPoint.set(event.getX(), event.getY());
                            }
                            int left2 = mImageView.getLeft() + (int) move.x;
                            mImageView.setLeft(left2);
                        } else {
                            // Wide image whose zoomed height fills the view: a step that would
                            // pull the top below 0 or the bottom above the view's height instead
                            // moves that edge exactly onto the view's edge.
                            if (getHeight() <= getScaledImageHeight()) {
                                float top = getImageGlobalTop() + move.y;
                                float bottom = getImageGlobalBottom() + move.y;
                                if (top >= 0) {
                                    float diffTop = -getImageGlobalTop();
                                    mImageView.setTop(mImageView.getTop() + (int) diffTop);
                                    mStartPoint.set(event.getX(), event.getY());
                                } else if (bottom <= getHeight()) {
                                    float diffTop = getImageGlobalBottom() - getHeight();
                                    mImageView.setTop(mImageView.getTop() - (int) diffTop);
                                    mStartPoint.set(event.getX(), event.getY());
                                } else {
                                    int top2 = mImageView.getTop() + (int) move.y;
                                    mImageView.setTop(top2);
                                    mStartPoint.set(event.getX(), event.getY());
                                }
                                int left2 = mImageView.getLeft() + (int) move.x;
                                mImageView.setLeft(left2);
                            } else {
                                // Wide image still shorter than the view: it may move freely but
                                // is stopped where its top would pass 0 or its bottom would pass
                                // the view's height, keeping it fully visible.
                                float top = getImageGlobalTop() + move.y;
                                float bottom = getImageGlobalBottom() + move.y;
                                if (top <= 0) {
                                    float diffTop = getImageGlobalTop();
                                    mImageView.setTop(mImageView.getTop() - (int) diffTop);
                                    mStartPoint.set(event.getX(), event.getY());
                                } else if (bottom >= getHeight()) {
                                    float diffTop = getHeight() - getImageGlobalBottom();
                                    mImageView.setTop(mImageView.getTop() + (int) diffTop);
                                    mStartPoint.set(event.getX(), event.getY());
                                } else {
                                    int top2 = mImageView.getTop() + (int) move.y;
                                    mImageView.setTop(top2);
                                    mStartPoint.set(event.getX(), event.getY());
                                }
                                int left2 = mImageView.getLeft() + (int) move.x;
                                mImageView.setLeft(left2);
                            }
                        }
                    } else {
                        // Reached in ZOOM, and in NONE, where one finger gives distance 0 and the
                        // guard below skips it.
                        float dist = getDistance(event);
                        // Distances of 10 pixels or less are ignored, which also covers the 0 that
                        // getDistance returns for a single pointer.
                        if (dist > 10f) {
                            // Example: previous distance 200, now 240, so scale 1.2 and mScale
                            // goes from 1.0 to 1.2; a next distance of 300 gives 1.25 and mScale
                            // 1.5.
                            float scale = dist / mStartDist;
                            mScale *= scale;
                            // Dropping below 1x restores the fitted matrix and position, matching
                            // reset.
                            if (mScale < 1.0f) {
                                mScale = 1.0f;
                                mMatrix = new Matrix();
                                mMatrix.postScale(mInitRate, mInitRate);
                                mImageView.setLeft((int) mInitRect.left);
                                mImageView.setTop((int) mInitRect.top);
                            } else if (mScale > 5.0f) {
                                mScale = 5.0f;
                                mMatrix = new Matrix();
                                mMatrix.postScale(mInitRate, mInitRate);
                                mMatrix.postScale(5.0f, 5.0f, mInitCenter.x, mInitCenter.y);
                            } else {
                                mMatrix.postScale(scale, scale, mInitCenter.x, mInitCenter.y);
                                // After zooming, a wide image is shifted horizontally and a tall
                                // one vertically so no gap opens between its edge and the view's
                                // edge on the long axis.
                                if (mInitRect.width() > mInitRect.height()) {
                                    float left = getImageGlobalLeft();
                                    float right = getImageGlobalRight();
                                    if (left >= 0) {
                                        mImageView.setLeft(mImageView.getLeft() - (int) left);
                                    } else if (right <= getWidth()) {
                                        float diffLeft = getWidth() - right;
                                        mImageView.setLeft(mImageView.getLeft() + (int) diffLeft);
                                    }
                                } else {
                                    float top = getImageGlobalTop();
                                    float bottom = getImageGlobalBottom();
                                    if (top >= 0) {
                                        mImageView.setTop(mImageView.getTop() - (int) top);
                                    } else if (bottom <= getHeight()) {
                                        float diffTop = getHeight() - bottom;
                                        mImageView.setTop(mImageView.getTop() + (int) diffTop);
                                    }
                                }
                            }
                            mImageView.setImageMatrix(mMatrix);
                            // Re-basing on the current distance keeps later ratios incremental
                            // instead of compounding from the first touch.
                            mStartDist = dist;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The second finger sets the baseline distance for the pinch.
                    mStartDist = getDistance(event);
                    mEditAction = EditAction.ZOOM;
                    break;
            }

            return true;
        }
    };

    /**
     * Uses only the first two pointers; with fewer than two it returns 0, which the zoom guard
     * treats as no change.
     */
    private float getDistance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /**
     * Returns a new point holding the offset of the current primary pointer from mStartPoint.
     */
    private PointF calcMove(MotionEvent event) {
        PointF pos = new PointF();
        pos.x = event.getX() - mStartPoint.x;
        pos.y = event.getY() - mStartPoint.y;

        return pos;
    }

    /**
     * Scaling about mInitCenter keeps the drawn centre at ImageView left plus the pivot, so the
     * edge is that minus half the scaled width. Example: fitted width 1080, mScale 2, ImageView
     * left 0 gives 0 + 540 - 1080 = -540.
     */
    private float getImageGlobalLeft() {
        float offset = mInitRect.width() * mScale;
        float left = mImageView.getLeft() + mInitCenter.x - offset / 2;
        return left;
    }

    private float getImageGlobalRight() {
        float offset = mInitRect.width() * mScale;
        float left = mImageView.getLeft();
        float center = mInitCenter.x;
        float right = mImageView.getLeft() + mInitCenter.x + offset / 2;
        return right;
    }

    /**
     * Same derivation as the left edge, along the vertical axis with the ImageView's top and the
     * scaled height.
     */
    private float getImageGlobalTop() {
        float offset = mInitRect.height() * mScale;
        float top = mImageView.getTop() + mInitCenter.y - offset / 2;
        return top;
    }

    private float getImageGlobalBottom() {
        float offset = mInitRect.height() * mScale;
        float bottom = mImageView.getTop() + mInitCenter.y + offset / 2;
        return bottom;
    }

    private float getScaledImageWidth() {
        float offset = mInitRect.width() * mScale;
        return offset;
    }

    private float getScaledImageHeight() {
        float offset = mInitRect.height() * mScale;
        return offset;
    }

    private float getWidthFromMatrix() {
        float[] values = new float[9];
        mMatrix.getValues(values);

        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]) * mImageView.getDrawable().getMinimumWidth();
    }

    /**
     * MOVE drags a zoomed image, PAN reports drags on an unzoomed one, ZOOM follows two fingers,
     * and NONE ignores moves.
     */
    enum EditAction {
        NONE, MOVE, ZOOM, PAN
    }

    /**
     * Set callback for image operation
     */
    void setCallback(ZoomViewCallback callback) {
        mCallback = callback;
    }

    /**
     * Zoom view callback for pan operation
     */
    interface ZoomViewCallback {
        /**
         * Receives the downward drag distance in pixels, positive values only.
         */
        void onPan(int y);

        void onPanEnd();
    }

    /**
     * Reset zoom, position of imageView
     */
    public void reset() {
        mScale = 1.0f;
        mMatrix = new Matrix();
        mMatrix.postScale(mInitRate, mInitRate);
        mImageView.setLeft((int) mInitRect.left);
        mImageView.setTop((int) mInitRect.top);
        mImageView.setImageMatrix(mMatrix);
    }
}
