/*
 * An AppCompatTextView that rescales its text size at construction, so the size follows screen
 * density instead of the user's font scale.
 */
package com.syreria.app.remoteshooter.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(final Context context) {
        super(context);
        adjustFontSize(context);
    }
    public CustomTextView(final Context context, final AttributeSet attrs){
        super(context, attrs);
        adjustFontSize(context);
    }
    public CustomTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        adjustFontSize(context);
    }
    public void adjustFontSize(Context context){
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float dpi = metrics.density;
        // getTextSize returns pixels. Dividing by scaledDensity gives sp, and multiplying by
        // density turns it back into pixels without the font scale. For example, 42 px with
        // scaledDensity 3.6 and density 3.0 becomes 35 px.
        final int adjustSp = (int) (getTextSize() / metrics.scaledDensity * dpi);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustSp);
    }
}
