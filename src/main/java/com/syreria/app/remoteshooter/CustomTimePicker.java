/*
 * Shows one integer in the picker layout between increment and decrement buttons that wrap around
 * the range. Button presses go through changeVal, which clamps through setVal and then notifies
 * the listener. setVal and setRange change the value without notifying anyone. The range starts as
 * 0..0, so the value cannot move until setRange is called.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 数値ピッカー
 *
 * One number between an up and a down button (layout picker). A value turned past one end of
 * the range continues from the other end.
 */
public class CustomTimePicker extends LinearLayout {

    /**
     * 値の変更通知
     */
    public interface OnTimeChangedListener {
        void onTimeChanged(CustomTimePicker picker, int val);
    }

    private TextView mInput;
    private OnTimeChangedListener mListener;
    private int mMin = 0;
    private int mMax = 0;
    private int mVal = 0;

    public CustomTimePicker(Context context) {
        this(context, null);
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.picker, this, true);
        mInput = (TextView) findViewById(R.id.timepicker_input);
        findViewById(R.id.increment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the maximum the value wraps to the minimum, e.g. 23 in 0..23 becomes 0;
                // otherwise it goes up by one.
                changeVal(mVal >= mMax ? mMin : mVal + 1);
            }
        });
        findViewById(R.id.decrement).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the minimum the value wraps to the maximum, e.g. 0 in 0..23 becomes 23;
                // otherwise it goes down by one.
                changeVal(mVal <= mMin ? mMax : mVal - 1);
            }
        });
        // Shows the initial value 0 before any range is set.
        updateView();
    }

    public void setRange(int min, int max) {
        mMin = min;
        mMax = max;
        // Reapplies the current value so it is clamped into the new range, e.g. 30 with range
        // 0..23 becomes 23. The listener is not told.
        setVal(mVal);
    }

    public void setOnChangeListener(OnTimeChangedListener listener) {
        mListener = listener;
    }

    /**
     * Sets the value, kept within the range, without telling the listener.
     */
    public void setVal(int val) {
        // Below mMin gives mMin and above mMax gives mMax. If mMin exceeds mMax, the result is
        // always mMin.
        mVal = Math.max(mMin, Math.min(mMax, val));
        updateView();
    }

    public int getVal() {
        return mVal;
    }

    // ボタン操作による変更
    private void changeVal(int val) {
        setVal(val);
        if (mListener != null) {
            // Passes the clamped mVal, not the requested val.
            mListener.onTimeChanged(this, mVal);
        }
    }

    private void updateView() {
        mInput.setText(String.valueOf(mVal));
    }
}
