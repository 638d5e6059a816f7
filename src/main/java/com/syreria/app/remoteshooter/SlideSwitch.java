/*
 * Implements a horizontal two-position slider whose thumb image moves by translating the
 * ImageView's matrix between a left end (STILL) and a right end (MOVE). onLayout scales the
 * drawable to the view height and computes the ends and release thresholds, onTouch drags the
 * thumb and snaps it on release, and setLevel picks the drawable level from the mode and enabled
 * state. An optional Handler gets message 201 after handled touches and message 200, with the mode
 * under the key shootMode, when a release switches mode. The drawable must be a LevelListDrawable,
 * since setLevel and setEnabled cast it.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SlideSwitch extends ImageView implements View.OnTouchListener {
    /**
     * Handler message codes: 200 carries the new mode in its data Bundle, and 201 is sent with no
     * data after touch handling.
     */
    public static final int EVENT_SEND_SHOOTING_MODE = 200;
    public static final int EVENT_SEND_CHANGE_RLEASE = 201;
    /**
     * The four drawable levels, which setLevel and setEnabled use as bare numbers: 0 still
     * enabled, 1 still disabled, 2 move enabled, 3 move disabled.
     */
    private static final int MOVE_OFF = 3;
    private static final int MOVE_ON = 2;
    private static final int STILL_OFF = 1;
    private static final int STILL_ON = 0;
    private float mBaseScale = 1.0f;
    /**
     * Horizontal translation range of the thumb in view pixels; the right limit is the view width
     * minus the scaled drawable width.
     */
    private float mLimitLeftX = 0.0f;
    private float mLimitRightX = 0.0f;
    private Handler mHandler = null;
    private Matrix matrix = new Matrix();
    private boolean isEnabled = true;
    private boolean isReleaseBtn = true;
    private Matrix savedMatrix = new Matrix();
    private float mStartX = 0.0f;
    private SHOOTING_MODE viewMode = SHOOTING_MODE.STILL;
    /**
     * Percentage of the travel a drag must cover before a release switches mode; 80 puts the
     * thresholds at 20% and 80% of the right limit.
     */
    private float mThresholdPercentage = 80.0f;
    private float mThresholdLeftX = 0.0f;
    private float mThresholdRightX = 0.0f;

    public enum SHOOTING_MODE {
        STILL,
        MOVE
    }

    public SlideSwitch(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public SlideSwitch(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOnTouchListener(this);
    }

    public SlideSwitch(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setOnTouchListener(this);
    }

    /**
     * Example: a 200 px wide view with a drawable scaled to 80 px gives mLimitRightX 120,
     * mThresholdLeftX 24 and mThresholdRightX 96.
     */
    private void layoutInit(int left, int right) {
        this.mLimitLeftX = 0.0f;
        this.mLimitRightX = getWidth() - getDrawable().getBounds().width() * this.mBaseScale;
        this.mThresholdLeftX = this.mLimitRightX / 100.0f * (100.0f - this.mThresholdPercentage);
        this.mThresholdRightX = (this.mLimitRightX / 100.0f) * this.mThresholdPercentage;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The scale fits the drawable's height to the view height; a 120 px tall drawable in a 60
        // px view gives 0.5. The thumb is then put back at the end of the current mode. Nothing
        // happens until a drawable with bounds is set.
        float height = (float) (bottom - top);
        if (!(getDrawable() == null || getDrawable().getBounds() == null)) {
            this.mBaseScale = height / ((float) getDrawable().getBounds().height());
            this.matrix.setScale(this.mBaseScale, this.mBaseScale);
            setImageMatrix(this.matrix);
            layoutInit(left, right);
            changeShootingMode(this.viewMode);
        }
    }

    public boolean onTouch(View view, MotionEvent event) {
        boolean ret = false;
        if (!this.isEnabled) {
            return false;
        }
        // Action 0 is ACTION_DOWN: the matrix and touch x are saved so later moves are measured
        // from where the drag began, and isReleaseBtn stays false until the finger lifts.
        if (event.getAction() == 0) {
            this.savedMatrix.set(this.matrix);
            this.mStartX = event.getX();
            this.isReleaseBtn = false;
            ret = true;
        } else if (event.getAction() == 2) {
            Matrix newMatrix = new Matrix(this.savedMatrix);
            float[] mv = new float[9];
            newMatrix.getValues(mv);
            float nowLeft = mv[2] + (event.getX() - this.mStartX);
            if (this.mLimitLeftX > nowLeft || this.mLimitRightX < nowLeft) {
                if (this.mLimitLeftX >= nowLeft) {
                    setLevel(SHOOTING_MODE.STILL, false);
                }
                if (this.mLimitRightX <= nowLeft) {
                    setLevel(SHOOTING_MODE.MOVE, false);
                }
            } else {
                this.matrix.set(this.savedMatrix);
                if (event.getX() - this.mStartX != 0.0f) {
                    this.matrix.postTranslate(event.getX() - this.mStartX, 0.0f);
                    setImageMatrix(this.matrix);
                }
                ret = true;
            }
        } else if (event.getAction() == 3 || event.getAction() == 1) {
            this.isReleaseBtn = true;
            float[] currentValues = new float[9];
            this.savedMatrix.getValues(currentValues);
            float nowLeft2 = (event.getX() - this.mStartX) + currentValues[2];
            if (this.mThresholdRightX < nowLeft2 || this.mThresholdLeftX > nowLeft2) {
                // Released beyond a threshold: snap to that end and switch mode
                this.matrix.set(this.savedMatrix);
                if (this.mThresholdRightX <= nowLeft2) {
                    currentValues[Matrix.MTRANS_X] = this.mLimitRightX;
                    currentValues[Matrix.MTRANS_Y] = 0.0f;
                    this.matrix.setValues(currentValues);
                    setImageMatrix(this.matrix);
                    setLevel(SHOOTING_MODE.MOVE, true);
                }
                if (this.mThresholdLeftX >= nowLeft2) {
                    currentValues[Matrix.MTRANS_X] = this.mLimitLeftX;
                    currentValues[Matrix.MTRANS_Y] = 0.0f;
                    this.matrix.setValues(currentValues);
                    setImageMatrix(this.matrix);
                    setLevel(SHOOTING_MODE.STILL, true);
                }
            } else {
                // Released between the thresholds: snap back to the current mode
                this.matrix.set(this.savedMatrix);
                if (this.viewMode == SHOOTING_MODE.MOVE) {
                    currentValues[Matrix.MTRANS_X] = this.mLimitRightX;
                    currentValues[Matrix.MTRANS_Y] = 0.0f;
                    this.matrix.setValues(currentValues);
                    setImageMatrix(this.matrix);
                } else if (this.viewMode == SHOOTING_MODE.STILL) {
                    currentValues[Matrix.MTRANS_X] = this.mLimitLeftX;
                    currentValues[Matrix.MTRANS_Y] = 0.0f;
                    this.matrix.setValues(currentValues);
                    setImageMatrix(this.matrix);
                }
            }
            ret = true;
        }
        // Reached after every action except the disabled early return, so a listener sees 201 on
        // down, move and release alike; it is queued at the front.
        if (this.mHandler != null) {
            Message message = Message.obtain();
            message.what = 201;
            this.mHandler.sendMessageAtFrontOfQueue(message);
        }
        return ret;
    }

    /**
     * Updates the drawable level and viewMode together. Only a release passes sendEvent true, so
     * drags past an end and programmatic changes send no mode message.
     */
    private void setLevel(SHOOTING_MODE viewMode, boolean sendEvent) {
        LevelListDrawable draw = (LevelListDrawable) getDrawable();
        if (viewMode == SHOOTING_MODE.STILL) {
            if (this.isEnabled) {
                draw.setLevel(0);
            } else {
                draw.setLevel(1);
            }
        } else if (viewMode == SHOOTING_MODE.MOVE) {
            if (this.isEnabled) {
                draw.setLevel(2);
            } else {
                draw.setLevel(3);
            }
        }
        this.viewMode = viewMode;
        if (this.mHandler != null && sendEvent) {
            Message message = Message.obtain();
            message.what = 200;
            Bundle args = new Bundle();
            Bundle shootModeBundle = new Bundle();
            shootModeBundle.putSerializable("shootMode", viewMode);
            message.setData(shootModeBundle);
            this.mHandler.sendMessageAtFrontOfQueue(message);
        }
    }

    /**
     * Re-picks the level from the stored mode, so a disabled switch shows level 1 or 3 and an
     * enabled one 0 or 2; onTouch ignores touches while disabled.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.isEnabled = enabled;
        LevelListDrawable mask = (LevelListDrawable) getDrawable();
        if (enabled) {
            if (this.viewMode == SHOOTING_MODE.STILL) {
                mask.setLevel(0);
            } else {
                mask.setLevel(2);
            }
        } else if (this.viewMode == SHOOTING_MODE.STILL) {
            mask.setLevel(1);
        } else {
            mask.setLevel(3);
        }
    }

    public boolean getEnabled() {
        return this.isEnabled;
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * With viewChange false only the field changes, so the thumb and drawable keep showing the old
     * mode until the next layout applies it through changeShootingMode.
     */
    public void setViewMode(SHOOTING_MODE viewMode, boolean viewChange) {
        this.viewMode = viewMode;
        if (viewChange) {
            changeShootingMode(viewMode);
        }
    }

    /**
     * If the limits were never computed, layoutInit runs first from the current width, which needs
     * a drawable. The thumb then jumps to the matching end and no message is sent.
     */
    private void changeShootingMode(SHOOTING_MODE mode) {
        if (this.mLimitRightX == 0.0f) {
            layoutInit(getLeft(), getRight());
        }
        float[] currentValues = new float[9];
        this.matrix.getValues(currentValues);
        if (mode == SHOOTING_MODE.MOVE) {
            currentValues[Matrix.MTRANS_X] = this.mLimitRightX;
            currentValues[Matrix.MTRANS_Y] = 0.0f;
            this.matrix.setValues(currentValues);
            setImageMatrix(this.matrix);
            setLevel(SHOOTING_MODE.MOVE, false);
        } else if (mode == SHOOTING_MODE.STILL) {
            currentValues[Matrix.MTRANS_X] = this.mLimitLeftX;
            currentValues[Matrix.MTRANS_Y] = 0.0f;
            this.matrix.setValues(currentValues);
            setImageMatrix(this.matrix);
            setLevel(SHOOTING_MODE.STILL, false);
        }
    }

    /**
     * False from a touch down until the following up or cancel.
     */
    public boolean getReleaseBtn() {
        return this.isReleaseBtn;
    }
}
