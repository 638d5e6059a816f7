/*
 * A RelativeLayout that draws itself with a rounded outline and chooses between two dark
 * background colors from an enabled flag. Each constructor calls init, which sets a transparent
 * background and installs the outline provider. onDraw maps isEnable to a color string and applies
 * it. setLayoutEnable updates the flag and requests a redraw so the new color shows.
 */
package com.syreria.app.remoteshooter.component.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;

public class RoundRelativeLayout  extends RelativeLayout {

    private String mBgDisabled = "#262626";
    private String mBgNormal = "#1A1A1A";

    private boolean isEnable = true;

    private Paint paint;

    public RoundRelativeLayout(Context context) {
        super(context);
        init();
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        paint = new Paint();
        // Fully transparent until onDraw sets the state color, so nothing shows before the first
        // draw.
        setBackgroundColor(Color.argb(0, 255, 255, 255));
        setOutlineProvider(new CircleOutlineProvider());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // true selects mBgNormal, false selects mBgDisabled; both strings must stay parseable by
        // Color.parseColor.
        String bgColor = (isEnable) ? mBgNormal : mBgDisabled;
        setBackgroundColor(Color.parseColor(bgColor));
    }

    public void setLayoutEnable(boolean arg) {
        this.isEnable = arg;
        invalidate(); // redraw
    }

    private class CircleOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            // Half the rate used by the frame and linear variants: a 400 px wide view gets 10 px
            // corners.
            float rate = 0.025f;
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getWidth() * rate);
            // Clipping is switched on inside getOutline, so children are cut to the rounded shape
            // once the outline is queried.
            view.setClipToOutline(true);
        }
    }
}
