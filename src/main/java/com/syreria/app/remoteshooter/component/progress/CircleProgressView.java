/*
 * Draws a circular progress ring: a filled inner circle, a grey rim, and a white bar whose sweep
 * angle (0–360 degrees) grows clockwise from the top. Callers drive it through startProgress,
 * updateProgress, finishProgress and cancelProgress. Each of these posts a message to a Handler
 * created on the constructing thread, so all value changes are applied in queue order by
 * handleMessage. handleMessage runs a two-state machine: IDLE applies values directly, while
 * ANIMATING re-posts TICK messages about every 10 ms and interpolates mCurrentValue until the 200
 * ms duration ends. onSizeChanged recomputes the drawing rectangles from the view size and padding
 * before onDraw uses them.
 */
package com.syreria.app.remoteshooter.component.progress;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class CircleProgressView extends View implements Handler.Callback {

    private final String LOG_TAG = CircleProgressView.class.getName();

    /* Private Properties */
    private final int backgroundColor = Color.TRANSPARENT;
    private final int rimColor = 0xFF666666;
    private final int barColor = 0xFFFFFFFF;

    private final float DEFAULT_BAR_WIDTH = 2.44f;

    private final float MIN_ANGLE = 270;
    private final float MAX_ANGLE = 360;

    private final long ANIMATION_DURATION = 200;
    private double mAnimationDuration = ANIMATION_DURATION;

    /**
     * Bar start in canvas degrees, where 0 is three o'clock and angles grow clockwise, so 270 puts
     * the start at the top.
     */
    private float mStartAngle = 0; // 1st bar start position

    /**
     * Byte-style counters: updateProgress maps received/total onto 0..MAX_ANGLE.
     */
    private long mReceivedTotalSize, mReceivedSize;

    enum AnimationMsg {
        START_SPINNING,
        STOP_SPINNING,
        SET_VALUE,
        SET_VALUE_ANIMATED,
        TICK
    }

    public enum AnimationState {
        IDLE,
        ANIMATING,
    }

    /**
     * Sweep angles in degrees: the animation runs from mValueFrom toward mValueTo, and onDraw
     * reads mCurrentValue.
     */
    float mValueFrom, mCurrentValue;

    Handler mAnimationHandler;
    AnimationState mAnimationState;
    private long mAnimationStartTime;

    // Animation Parameters
    private long mFrameStartTime;
    /**
     * Target spacing between TICK frames; each reschedule subtracts the time already spent in the
     * current frame.
     */
    int mFrameDelayMillis = 10;

    protected int mLayoutWidth = 0;
    protected int mLayoutHeight = 0;

    private int mBarWidth;
    private int mRimWidth;

    private float mOuterContourSize = 1;
    private float mInnerContourSize = 1;

    protected RectF mCircleBounds = new RectF();
    protected RectF mInnerCircleBound = new RectF();
    protected RectF mCircleOuterContour = new RectF();
    protected RectF mCircleInnerContour = new RectF();

    // Progress
    protected PointF mCenter;

    // Paints
    private Paint mBackgroundCirclePaint = new Paint();
    private Paint mRimPaint = new Paint();
    private Paint mBarPaint = new Paint();

    float mValueTo;

    private TimeInterpolator mInterpolator = new AccelerateDecelerateInterpolator();

    public CircleProgressView(Context context) {
        super(context);
        initializeProperty();
        setupPaints();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeProperty();
        setupPaints();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeProperty();
        setupPaints();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initializeProperty();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mLayoutWidth = w;
        mLayoutHeight = h;

        // Share the dimensions
        setupBounds();
        setupBarPaint();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the inner circle
        canvas.drawArc(mInnerCircleBound, 360, 360, false, mBackgroundCirclePaint);

        // Draw the rim
        canvas.drawArc(mCircleBounds, 360, 360, false, mRimPaint);

        // Draw the bar
        canvas.drawArc(mCircleBounds, mStartAngle, mCurrentValue, false, mBarPaint);

    }

    /**
     * Called by every constructor; the Handler it creates binds to the constructing thread's
     * looper, so callbacks run there.
     */
    private void initializeProperty() {
        mStartAngle = normalizeAngle(MIN_ANGLE);
        mReceivedTotalSize = 0;
        mReceivedSize = 0;
        mAnimationState = AnimationState.IDLE;
        mFrameStartTime = 0;

        mBackgroundCirclePaint.setColor(backgroundColor);
        mRimPaint.setColor(rimColor);
        mBarPaint.setColor(barColor);

        float density = getContext().getResources().getDisplayMetrics().density;
        // Converts the dp width to pixels and truncates, e.g. density 2 gives 4.88, which becomes
        // 4 px.
        mBarWidth = (int) (DEFAULT_BAR_WIDTH * density);
        mRimWidth = mBarWidth;

        mAnimationDuration = ANIMATION_DURATION;

        mAnimationHandler = new Handler(this);
    }

    public void setupPaints() {
        setupBackgroundCirclePaint();
        setupRimPaint();
        setupBarPaint();
    }

    private void setupBarPaint() {
        mBarPaint.setShader(null);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStrokeCap(Paint.Cap.BUTT);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mBarWidth);
    }

    private void setupBackgroundCirclePaint() {
        mBackgroundCirclePaint.setAntiAlias(true);
        mBackgroundCirclePaint.setStyle(Paint.Style.FILL);
    }

    private void setupRimPaint() {
        mRimPaint.setAntiAlias(true);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(mRimWidth);
    }

    /**
     * A negative total becomes 0, which makes updateProgress ignore updates until startProgress is
     * called again with a positive total.
     */
    public void startProgress(long total) {
        mReceivedTotalSize = Math.max(total, 0);
        mCurrentValue = 0;
        mReceivedSize = 0;
        setValueAnimated(0, 0, false);
        setVisibility(View.VISIBLE);
    }

    public void updateProgress(long received) {
        if (received >= 0 && mReceivedTotalSize != 0) {
            mReceivedSize = received;

            // Division runs before multiplication in float, e.g. total 200 and received 50 give
            // 360/200*50 = 90 degrees, animated from the current sweep.
            setValueAnimated(mCurrentValue, MAX_ANGLE / mReceivedTotalSize * mReceivedSize, true);
            invalidate();
        }
    }

    /**
     * Animates to a full circle; once that animation finishes, the next TICK in IDLE sees 360 and
     * hides the view.
     */
    public void finishProgress() {
        mReceivedSize = mReceivedTotalSize;

        setValueAnimated(mCurrentValue, MAX_ANGLE, true);
        invalidate();
    }

    /**
     * The state is forced to IDLE at once, while the queued SET_VALUE resets the sweep to 0 later
     * on the handler thread.
     */
    public void cancelProgress() {
        setValueAnimated(0, 0, false);
        setVisibility(View.INVISIBLE);
        mAnimationState = AnimationState.IDLE;
    }

    /**
     * Centres a square of side min(width, height) inside the padding, e.g. 300x200 adds 50 px to
     * the left and right padding.
     */
    private void setupBounds() {
        int minValue = Math.min(mLayoutWidth, mLayoutHeight);

        int xOffset = mLayoutWidth - minValue;
        int yOffset = mLayoutHeight - minValue;

        int paddingTop = this.getPaddingTop() + (yOffset / 2);
        int paddingBottom = this.getPaddingBottom() + (yOffset / 2);

        int paddingLeft = this.getPaddingLeft() + (xOffset / 2);
        int paddingRight = this.getPaddingRight() + (xOffset / 2);

        int width = getWidth();
        int height = getHeight();

        // Insets by half the stroke width because strokes are centred on the oval's edge, which
        // keeps the bar and rim fully inside the square.
        mCircleBounds = new RectF(
                paddingLeft + mBarWidth / 2f,
                paddingTop + mBarWidth / 2f,
                width - paddingRight - mBarWidth / 2f,
                height - paddingBottom - mBarWidth / 2f
        );

        // Inset by the full bar width, so the filled circle sits inside the stroked ring.
        mInnerCircleBound = new RectF(
                paddingLeft + mBarWidth,
                paddingTop + mBarWidth,
                width - paddingRight - mBarWidth,
                height - paddingBottom - mBarWidth
        );

        // These contour ovals lie half a rim width plus half a contour size inside and outside the
        // ring's centre line.
        mCircleInnerContour = new RectF(mCircleBounds.left + mRimWidth / 2.0f + mInnerContourSize / 2.0f,
                mCircleBounds.top + mRimWidth / 2.0f + mInnerContourSize / 2.0f,
                mCircleBounds.right - mRimWidth / 2.0f - mInnerContourSize / 2.0f,
                mCircleBounds.bottom - mRimWidth / 2.0f - mInnerContourSize / 2.0f);

        mCircleOuterContour = new RectF(mCircleBounds.left - mRimWidth / 2.0f - mOuterContourSize / 2.0f,
                mCircleBounds.top - mRimWidth / 2.0f - mOuterContourSize / 2.0f,
                mCircleBounds.right + mRimWidth / 2.0f + mOuterContourSize / 2.0f,
                mCircleBounds.bottom + mRimWidth / 2.0f + mOuterContourSize / 2.0f);

        // mCenter is the centre of the ring's bounding square.
        mCenter = new PointF(mCircleBounds.centerX(), mCircleBounds.centerY());
    }

    /**
     * Returns the square inscribed in the inner circle. The usable diameter is the width minus the
     * thicker stroke and both contour sizes, and multiplying half of it by √2 gives the square's
     * side. Example: width 100, stroke 4 and contours 1 each give 94, so the side is 66.47 and
     * each edge is inset by 16.77.
     */
    private RectF getInnerCircleRect(RectF circleBounds) {
        double max = Math.max(this.mBarWidth, this.mRimWidth);

        double actualSize = (circleBounds.width() - max - mOuterContourSize - mInnerContourSize);
        actualSize = (actualSize / 2.0 * Math.sqrt(2));

        float delta = (circleBounds.width() - (float) actualSize) / 2.0f;

        float inset = 1.0f * delta;

        return new RectF(circleBounds.left + inset, circleBounds.top + inset, circleBounds.right - inset, circleBounds.bottom - inset);
    }

    /**
     * Only startFrom is used for SET_VALUE, while SET_VALUE_ANIMATED uses both; the pair travels
     * in msg.obj as a two-element array.
     */
    public void setValueAnimated(float startFrom, float val, boolean animate) {
        Message msg = Message.obtain();
        if (!animate) {
            msg.what = AnimationMsg.SET_VALUE.ordinal();
        } else {
            msg.what = AnimationMsg.SET_VALUE_ANIMATED.ordinal();
        }
        msg.obj = new float[]{startFrom, val};

        mAnimationHandler.sendMessage(msg);
    }

    /* called by handler */
    @Override
    public boolean handleMessage(Message msg) {
        // Decodes msg.what as an AnimationMsg ordinal, which matches how setValueAnimated and the
        // TICK posts encode it.
        AnimationMsg message = AnimationMsg.values()[msg.what];
        mFrameStartTime = SystemClock.uptimeMillis();

        switch (mAnimationState) {
            case IDLE:
                switch (message) {
                    case SET_VALUE: {
                        setValue(msg);
                        break;
                    }
                    case SET_VALUE_ANIMATED: {
                        enterSetValueAnimated(msg);
                        break;
                    }
                    // A TICK that arrives after an animation has ended stops the frame loop. A
                    // full sweep also hides the view here, which is how finishProgress makes the
                    // ring disappear.
                    case TICK: {
                        mAnimationHandler.removeMessages(AnimationMsg.TICK.ordinal());
                        if (MAX_ANGLE <= mCurrentValue) {
                            setVisibility(View.INVISIBLE);
                        }
                    }
                    default:
                        break;
                }
                break;

            case ANIMATING:
                switch (message) {
                    // Restarts the animation from the sweep shown now toward the new target,
                    // ignoring the sender's startFrom so the bar never jumps.
                    case SET_VALUE_ANIMATED: {
                        // interrupt current animation
                        mAnimationStartTime = System.currentTimeMillis();
                        mValueFrom = mCurrentValue;
                        mValueTo = ((float[]) msg.obj)[1];

                        break;
                    }
                    // A TICK is posted even on the final frame; it then reaches the IDLE branch,
                    // which ends the loop. A negative delay, when a frame overran 10 ms, is
                    // treated by Handler as zero.
                    case TICK: {
                        boolean finished = calcNextAnimationValue();
                        if (finished) {
                            mAnimationState = AnimationState.IDLE;
                            mCurrentValue = mValueTo;
                        }

                        mAnimationHandler.sendEmptyMessageDelayed(AnimationMsg.TICK.ordinal(),
                                mFrameDelayMillis - (SystemClock.uptimeMillis() - mFrameStartTime));

                        invalidate();
                        break;
                    }
                    // Pending TICKs are removed first so that a stale frame cannot overwrite the
                    // value that was set directly.
                    case SET_VALUE: {
                        // interrupt current animation and end its frame loop
                        mAnimationHandler.removeMessages(AnimationMsg.TICK.ordinal());
                        setValue(msg);
                        break;
                    }
                    default:
                        break;
                }
                break;
        }

        // Returning false lets Handler also run its own handleMessage, which does nothing here.
        return false;
    }

    /**
     * Jumps to the value with no animation and returns to IDLE.
     */
    private void setValue(Message msg) {
        mValueFrom = mValueTo;
        mValueTo = ((float[]) msg.obj)[0];
        mCurrentValue = ((float[]) msg.obj)[0];
        mAnimationState = AnimationState.IDLE;
        invalidate();
    }

    private void enterSetValueAnimated(Message msg) {
        mValueFrom = ((float[]) msg.obj)[0];
        mValueTo = ((float[]) msg.obj)[1];
        mAnimationStartTime = System.currentTimeMillis();

        mAnimationState = AnimationState.ANIMATING;
        // Schedules the first frame; later frames are chained from the TICK handler.
        mAnimationHandler.sendEmptyMessageDelayed(AnimationMsg.TICK.ordinal(),
                mFrameDelayMillis - (SystemClock.uptimeMillis() - mFrameStartTime));
    }

    /* Sets mCurrentValue between mValueFrom and mValueTo, interpolated by the time elapsed since
       mAnimationStartTime relative to mAnimationDuration.
       Returns true if the time is up.
     */
    private boolean calcNextAnimationValue() {
        long currTime = System.currentTimeMillis();
        // Elapsed fraction of the 200 ms duration, e.g. 100 ms gives 0.5. It is measured in
        // wall-clock time, while frame pacing uses uptime.
        float delta = (float) ((currTime - mAnimationStartTime) / (mAnimationDuration));

        delta = delta > 1.0f ? 1.0f : delta;
        float interpolation = mInterpolator.getInterpolation(delta);

        // The accelerate-decelerate curve maps 0.5 to 0.5, so a run from 90 to 180 is at 135
        // halfway through.
        mCurrentValue = mValueFrom + (mValueTo - mValueFrom) * interpolation;

        return delta >= 1.0f;
    }

    private static float normalizeAngle(float angle) {
        // Adding 360 before the second modulo makes negative inputs wrap forward, e.g. -90 becomes
        // 270.
        return (angle % 360.0f + 360.0f) % 360.0f;
    }
}
