/*
 * A FrameLayout whose width is derived from its measured height times an aspect rate read from
 * XML, and which paints its own background as a plain color, a rounded rectangle or a circle. init
 * reads the rate and draw type from attributes and creates a Paint only for the non-rectangle
 * types. onDraw then branches on whether that Paint exists. setLayoutEnable switches which plain
 * color the rectangle type uses and requests a redraw.
 */
package com.syreria.app.remoteshooter.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.syreria.app.remoteshooter.R;

public class AspectFrameLayout extends FrameLayout {
    public AspectFrameLayout(Context context) {
        super(context);
        init(null);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Width-to-height ratio, read from XML. It defaults to 1.0 when the attribute is absent, so
     * the layout is then square.
     */
    private float mAspectRate;
    private Paint paint;
    private String mBgNormal = "#1A1A1A";
    private String mBgDisabled = "#262626";
    private boolean isEnable = true;

    public enum DrawType {
        RECTANGLE, ROUNDCORNER, CIRCLE
    }

    private DrawType mDrawType;

    /**
     * attrs is null from the one-argument constructor. obtainStyledAttributes then yields
     * defaults, so the rate is 1.0 and the type is RECTANGLE.
     */
    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AspectFrameLayout);
        if (typedArray != null) {
            mAspectRate = typedArray.getFloat(R.styleable.AspectFrameLayout_aspectRate, 1.0f);
            // The attribute integer maps 0, 1 and 2 to the three draw types. Any other value falls
            // back to RECTANGLE.
            int drawType = typedArray.getInt(R.styleable.AspectFrameLayout_drawType, 0);
            switch (drawType) {
                case 0:
                    mDrawType = DrawType.RECTANGLE;
                    break;
                case 1:
                    mDrawType = DrawType.ROUNDCORNER;
                    break;
                case 2:
                    mDrawType = DrawType.CIRCLE;
                    break;
                default:
                    mDrawType = DrawType.RECTANGLE;
                    break;
            }

            // FrameLayout skips onDraw by default. Without this call the custom background would
            // never be painted.
            setWillNotDraw(false);

            // paint stays null for RECTANGLE, and onDraw uses that to choose the plain background
            // path.
            if (mDrawType != DrawType.RECTANGLE)
                paint = new Paint();

            // The TypedArray is recycled once its values are read and must not be used afterwards.
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes only from height, ignoring the size the parent offers for width. For
        // example, a height of 200 px with rate 1.5 gives a width of 300 px.
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        final int w = (int) (h * mAspectRate);

        setMeasuredDimension(w, h);

        // Children are measured against the derived size while keeping the parent's original
        // modes.
        final int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(w,
                MeasureSpec.getMode(widthMeasureSpec));
        final int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(h,
                MeasureSpec.getMode(heightMeasureSpec));

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (paint != null) {
            // Transparent background, so only the shape drawn below is visible.
            setBackgroundColor(Color.argb(0, 255, 255, 255));

            paint.setAntiAlias(true);
            paint.setColor(Color.parseColor("#1A1A1A"));

            switch (mDrawType) {
                case ROUNDCORNER:
                    // Corner radius is 10% of the height, e.g. 20 px for a layout 200 px tall.
                    canvas.drawRoundRect((float) 0, (float) 0, (float) getWidth(), (float) getHeight(), getHeight() * 0.1f, getHeight() * 0.1f, paint);
                    break;
                case CIRCLE:
                    // Centre is half the height on both axes and the radius is half the width
                    // minus 2 px, so the circle fits when the layout is square.
                    canvas.drawCircle(getHeight() / 2, getHeight() / 2, getWidth() / 2 - 2, paint);
                    break;
            }
        } else {
            setBackgroundColor(Color.parseColor(isEnable ? mBgNormal : mBgDisabled));
        }
    }

    /**
     * Only the RECTANGLE path reads isEnable, picking mBgNormal or mBgDisabled on the next draw.
     */
    public void setLayoutEnable(boolean enabled) {
        isEnable = enabled;
        invalidate();
    }
}
