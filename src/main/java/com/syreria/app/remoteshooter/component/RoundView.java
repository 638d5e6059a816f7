/*
 * Draws a filled circle in a fixed default color, or in a color resource set through setColor,
 * optionally with a stroked ring when the existRoundBorder attribute asks for one. onDraw resets
 * the paint on every pass from mColorID, so the chosen color survives redraws even though the
 * border step changes the paint's color and style.
 */
package com.syreria.app.remoteshooter.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.syreria.app.remoteshooter.R;

public class RoundView extends View {

    private Paint paint;
    private float mRate;
    private RoundBorder existRoundBorder;
    private String mBorderColor ="#262626";

    public enum RoundBorder{
        NOT_EXIST,      // 枠なしの円を作成
        EXIST           // 枠ありの円を作成
    }

    public RoundView(Context context) {
        super(context);
        // This constructor reads no attributes, so no border is drawn.
        paint = new Paint();
        paint.setColor(Color.argb(255, 0, 110, 84));
        existRoundBorder = RoundBorder.NOT_EXIST;
    }

    public RoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.argb(255, 0, 110, 84));
        init(context, attrs, 0);
    }

    public RoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setColor(Color.argb(255, 0, 110, 84));
        paint.setStyle(Paint.Style.FILL);
        init(context, attrs, defStyle);
    }
    /**
     * -1 means no color resource was chosen, and onDraw then uses the default color.
     */
    private int mColorID = -1;
    /**
     * Takes a color resource id, not a color value. invalidate redraws with the new color.
     */
    public void setColor(int colorID){
        paint.setColor(getResources().getColor(colorID));
        this.mColorID = colorID;
        invalidate();
    }
    private void init(Context context, AttributeSet attrs, int defStyle) {
        DisplayMetrics dm =  context.getResources().getDisplayMetrics();
        mRate = (float) dm.density;

        final TypedArray styledAttributes = getContext().obtainStyledAttributes(
                attrs, R.styleable.RoundView, defStyle, 0);

        if (styledAttributes != null) {
            // Only 1 turns the border on; any other value, including the default 0, leaves it off.
            int isExistRoundBorder = styledAttributes.getInt(R.styleable.RoundView_existRoundBorder, 0);
            switch (isExistRoundBorder) {
                case 1:
                    existRoundBorder = RoundBorder.EXIST;
                    break;
                default:
                    existRoundBorder = RoundBorder.NOT_EXIST;
                    break;
            }

            styledAttributes.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Transparent background, so only the circle is visible.
        setBackgroundColor(Color.argb(0, 255, 255, 255));

        paint.setAntiAlias(true);

        if(mColorID == -1) {
            paint.setColor(Color.argb(255, 0, 110, 84));
        } else {
            paint.setColor(getResources().getColor(mColorID));
        }
        paint.setStyle(Paint.Style.FILL);
        // Centre is half the height on both axes and the radius is half the width minus 2 px, so
        // the circle fits when the view is square. For example, a 100 px view gives a radius of
        // 48.
        canvas.drawCircle(canvas.getHeight() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) - 2 , paint);

        switch (existRoundBorder) {
            case NOT_EXIST:
                break;
            case EXIST:
                // The ring is 3 px wide with a radius 1 px smaller than the fill's, e.g. 47 for a
                // 100 px view, so the stroke covers the fill's edge.
                paint.setColor(Color.parseColor(mBorderColor));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                canvas.drawCircle(canvas.getHeight() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) - 3 , paint);
                break;
        }
    }
}
