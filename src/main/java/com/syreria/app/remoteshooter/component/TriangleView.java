/*
 * Draws a filled isosceles triangle that spans the view's full bounds and points up or down. The
 * constructors that receive XML attributes first set the upward default and the paint, then let
 * the direction attribute override that default. draw works out the three corners from the current
 * width and height on every pass and fills the closed path.
 */
package com.syreria.app.remoteshooter.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.syreria.app.remoteshooter.R;

public class TriangleView extends View {

    public enum Direction {
        UPWARDS, DOWNWARDS
    }

    Direction mDirection;
    /**
     * Fill color in #RRGGBB form. Only initialize reads it, so changing it afterwards does not
     * update mPaint.
     */
    private String mBackgroundColor = "#006E54";
    Paint mPaint;

    public TriangleView(Context context) {
        super(context);
        initialize();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initialize must run before init. In this order the attribute value overwrites the
        // UPWARDS default instead of being overwritten by it.
        initialize();
        init(attrs, 0);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
        init(attrs, defStyleAttr);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
        init(attrs, defStyleAttr);
    }

    private void initialize() {
        mDirection = Direction.UPWARDS;
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor(mBackgroundColor));
        mPaint.setAntiAlias(true);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.TriangleView, defStyle, 0);
        if (typedArray != null) {
            // Only the value 1 maps to DOWNWARDS. The value 0, which is also the default when the
            // attribute is absent, and any other value give UPWARDS.
            int direction = typedArray.getInt(R.styleable.TriangleView_direction, 0);
            if(direction != 1){
                mDirection = Direction.UPWARDS;
            }else{
                mDirection = Direction.DOWNWARDS;
            }
            // recycle hands the array back to the system, so it must not be read after this call.
            typedArray.recycle();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        float a1,a2,b1,b2,c1,c2;
        float width = getWidth();
        float height = getHeight();
        // X coordinate of the tip. For a view 200 px wide, the tip sits at x = 100.
        float half = width * 0.5f;
        switch (mDirection) {
            case DOWNWARDS:
                // Downward: the base runs along the top edge from (0,0) to (width,0), and the tip
                // is at the bottom centre (half, height).
                a1 = 0;a2 = 0;
                b1 = half;b2 = height;
                c1 = width;c2 = 0;
                break;
            default:
                // Upward, which is also the fallback: the base runs along the bottom edge and the
                // tip is at the top centre.
                a1 = 0;a2 = height;
                b1 = half;b2 = 0;
                c1 = width;c2 = height;
                break;
        }
        Path path = new Path();
        path.moveTo(a1,a2);
        path.lineTo(b1,b2);
        path.lineTo(c1,c2);
        // close adds the side back to the first corner, so the fill covers a closed triangle.
        path.close();
        canvas.drawPath(path, mPaint);
    }
}
