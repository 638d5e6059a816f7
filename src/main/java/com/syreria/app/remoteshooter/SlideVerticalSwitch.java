/*
 * Implements a vertical press-and-hold button whose thumb image slides inside the view through the
 * ImageView matrix. Levels double as states: 0 rests the thumb at the bottom, 1 marks it pressed,
 * and 2 holds it at the top. onLayout sizes the drawable to 80% of the width with a 10% margin,
 * and layoutInit derives the limits, the release threshold and the touch areas. onTouch moves
 * between states through setLevel, which sends message 200 with the level in arg1 when asked. Each
 * layout pass resets the state to level 0 without a message.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SlideVerticalSwitch extends ImageView implements View.OnTouchListener {
    public static final int EVENT_SEND_SLIDER_STATE = 200;
    public static final int HOLD = 2;
    public static final int TOUCH_DOWN = 1;
    public static final int TOUCH_UP = 0;
    private float mBaseScale = 1.0f;
    private float mBottomAreaBottom = 0.0f;
    private float mBottomAreaTop = 0.0f;
    private boolean mIsBtnPressed = false;
    private boolean mIsHold = false;
    /**
     * When false, a touch on the bottom area no longer starts a press, but a held switch can still
     * be pressed in its top area.
     */
    private boolean mIsTouchDownEnabled = true;
    private int mLevel = 0;
    private float mLimitBottomY = 0.0f;
    private float mLimitTopY = 0.0f;
    private float mMargin = 0.0f;
    private Handler mHandler = null;
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private float mStartY = 0.0f;
    private float mThresholdBottomY = 0.0f;
    private float mThresholdPercentage = 80.0f;
    private float mThresholdTopY = 0.0f;
    private float mTopAreaBottom = 0.0f;
    private float mTopAreaTop = 0.0f;

    public SlideVerticalSwitch(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public SlideVerticalSwitch(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOnTouchListener(this);
    }

    public SlideVerticalSwitch(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setOnTouchListener(this);
    }

    public void setmIsTouchDownEnabled(boolean enabled) {
        this.mIsTouchDownEnabled = enabled;
    }

    /**
     * Example: a 100 x 300 view with a 100 x 100 drawable gives margin 10 and scale 0.8. The thumb
     * is then 80 px tall and travels from 10 to 210. A release above 40 holds it, and it takes
     * touches between 10 and 90 when held or between 210 and 290 at rest.
     */
    private void layoutInit(int left, int top, int right, int bottom) {
        this.mLimitTopY = this.mMargin;
        this.mLimitBottomY = ((float) getHeight()) - ((((float) getDrawable().getBounds().height()) * this.mBaseScale) + this.mMargin);
        this.mThresholdTopY = this.mMargin;
        this.mThresholdBottomY = ((((float) (right - left)) * 0.8f) - (this.mMargin * 2.0f)) / 2.0f;
        this.mThresholdBottomY += this.mMargin;
        this.mTopAreaTop = this.mMargin;
        this.mTopAreaBottom = (((float) (right - left)) * 0.8f) + this.mMargin;
        this.mBottomAreaTop = this.mLimitBottomY;
        this.mBottomAreaBottom = (((float) (right - left)) * 0.8f) + this.mLimitBottomY;
        this.mIsHold = false;
        float[] currentValues = new float[9];
        this.matrix.getValues(currentValues);
        currentValues[Matrix.MTRANS_Y] = this.mLimitBottomY;
        this.matrix.setValues(currentValues);
        setImageMatrix(this.matrix);
        setLevel(TOUCH_UP, false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float width = (float) (right - left);
        this.mMargin = 0.1f * width;
        if (!(getDrawable() == null || getDrawable().getBounds() == null)) {
            this.mBaseScale = 0.8f * (width / ((float) getDrawable().getBounds().width()));
            this.matrix.setScale(this.mBaseScale, this.mBaseScale);
            this.matrix.postTranslate(this.mMargin, this.mMargin);
            setImageMatrix(this.matrix);
            layoutInit(left, top, right, bottom);
        }
    }

    public boolean onTouch(View view, MotionEvent event) {
        // Action 0 is ACTION_DOWN. A held switch accepts touches only in the top area and reports
        // nothing yet; a resting one accepts them only in the bottom area and reports level 1 at
        // once.
        if (event.getAction() == 0) {
            float y = event.getY();
            if (this.mLevel == 2) {
                if (this.mTopAreaTop <= y && y <= this.mTopAreaBottom) {
                    this.savedMatrix.set(this.matrix);
                    this.mStartY = y;
                    setLevel(1, false);
                    this.mIsBtnPressed = true;
                }
            } else if (this.mIsTouchDownEnabled && this.mBottomAreaTop <= y && y <= this.mBottomAreaBottom) {
                this.savedMatrix.set(this.matrix);
                this.mStartY = y;
                setLevel(1, true);
                this.mIsBtnPressed = true;
            }
        } else if (event.getAction() == 2) {
            if (!this.mIsBtnPressed) {
                return true;
            }
            Matrix newMatrix = new Matrix(this.savedMatrix);
            float[] mv = new float[9];
            newMatrix.getValues(mv);
            float y2 = mv[5] + (event.getY() - this.mStartY);
            if (this.mLimitTopY <= y2 && y2 <= this.mLimitBottomY) {
                this.matrix.set(this.savedMatrix);
                if (event.getY() - this.mStartY != 0.0f) {
                    this.matrix.postTranslate(0.0f, event.getY() - this.mStartY);
                    setImageMatrix(this.matrix);
                }
            }
        } else if (event.getAction() == 3 || event.getAction() == 1) {
            if (!this.mIsBtnPressed) {
                return true;
            }
            this.mIsBtnPressed = false;
            float[] currentValues = new float[9];
            this.savedMatrix.getValues(currentValues);
            float y3 = (event.getY() - this.mStartY) + currentValues[Matrix.MTRANS_Y];
            if (this.mIsHold) {
                setLevel(0, true);
            } else if (y3 < this.mThresholdBottomY) {
                setLevel(2, true);
            } else if (y3 >= this.mThresholdBottomY) {
                setLevel(0, true);
            }
        }
        // Every event is consumed, even touches outside the areas.
        return true;
    }

    /**
     * Level 1 leaves the thumb where it is. Levels 0 and 2 move it to the bottom limit or the top
     * margin and set mIsHold to match. Messages go to the end of the Handler queue rather than the
     * front.
     */
    private void setLevel(int level, boolean sendEvent) {
        this.mLevel = level;
        ((LevelListDrawable) getDrawable()).setLevel(level);
        float[] currentValues = new float[9];
        this.matrix.getValues(currentValues);
        if (level == 0) {
            this.mIsHold = false;
            currentValues[Matrix.MTRANS_Y] = this.mLimitBottomY;
            this.matrix.setValues(currentValues);
            setImageMatrix(this.matrix);
        } else if (level == 2) {
            this.mIsHold = true;
            currentValues[Matrix.MTRANS_Y] = this.mMargin;
            this.matrix.setValues(currentValues);
            setImageMatrix(this.matrix);
        }
        if (this.mHandler != null && sendEvent) {
            Message msg = Message.obtain();
            msg.what = 200;
            msg.arg1 = level;
            this.mHandler.sendMessage(msg);
        }
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }
}
