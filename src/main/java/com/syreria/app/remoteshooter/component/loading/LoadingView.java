/*
 * Builds a loading panel in code. The view always measures itself to the full display size and
 * centres a rounded, dark, semi-transparent box that holds an animated GIF and up to two lines of
 * wrapped text. Every size is a fixed dp value multiplied by the density mRate, which init
 * captures once. Text views are added later through the setters, and onLayout places them at fixed
 * offsets inside the box, measuring their height at layout time.
 */
package com.syreria.app.remoteshooter.component.loading;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.component.GifView;

public class LoadingView extends RelativeLayout {

    /**
     * Pixels per dp. For example, 2.0 turns the 225 dp box width into 450 px.
     */
    private float mRate;

    private Context mContext;
    private RelativeLayout mBaseView;
    private GradientDrawable mGradientDrawable;
    private GifView mGifView;
    private TextView mUpperTextView;
    private TextView mUnderTextView;

    public LoadingView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        // Must be set before any size is computed, because onLayout and createTextView both read
        // it.
        mRate = mContext.getResources().getDisplayMetrics().density;

        mBaseView = new RelativeLayout(mContext);
        addView(mBaseView);

        mGradientDrawable = new GradientDrawable();
        mGradientDrawable.setCornerRadius(10 * mRate);
        // ARGB black with alpha 0xCC, about 80% opaque.
        mGradientDrawable.setColor(Color.parseColor("#CC000000"));
        mBaseView.setBackground(mGradientDrawable);

        mGifView = new GifView(mContext);
        mGifView.setGifId(R.raw.loading_v2);
        mBaseView.addView(mGifView);
        // Starting is posted to the UI thread's queue, so it runs after the constructor returns
        // instead of inside it.
        mGifView.post(new Runnable() {
            @Override
            public void run() {
                mGifView.start();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores both measure specs and reports the display size in pixels, so the view fills the
        // screen whatever its parent allows. Children are not measured here; the text views are
        // measured in onLayout instead.
        Point viewSize = new Point();
        viewSize.x = this.getResources().getDisplayMetrics().widthPixels;
        viewSize.y = this.getResources().getDisplayMetrics().heightPixels;
        setMeasuredDimension(viewSize.x, viewSize.y);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The l, t, r and b parameters are overwritten to centre a 225×112 dp box. For example,
        // with mRate 2.0 on a 1080×1920 view, the box is 450×224 px at left (1080-450)/2 = 315 and
        // top (1920-224)/2 = 848.
        int width = (int) (225 * mRate);
        int height = (int) (112 * mRate);
        l = (this.getWidth() - width) / 2;
        t = (this.getHeight() - height) / 2;
        r = l + width;
        b = t + height;

        mBaseView.layout(l, t, r, b);

        // GIFイメージ
        Rect imageRect = new Rect();
        // Coordinates are relative to mBaseView. The 18 dp image spans 103 to 121 dp, centred near
        // the middle of the 225 dp width, and 47 to 65 dp vertically.
        imageRect.left = (int) (103 * mRate);
        imageRect.right = imageRect.left + (int) (18 * mRate);
        imageRect.top = (int) (47 * mRate);
        imageRect.bottom = imageRect.top + (int) (18 * mRate);
        mGifView.layout(imageRect.left, imageRect.top,
                imageRect.right, imageRect.bottom);

        if (mUpperTextView != null) {
            l = (int) (20 * mRate);
            t = (int) (25 * mRate);
            int wrapWidth = (int) (185 * mRate);
            // Width is fixed at 185 dp (the box width minus 20 dp on each side) and height is
            // unconstrained, so long text wraps and its measured height sets the bottom. Nothing
            // keeps it within the 112 dp box.
            mUpperTextView.measure(
                    MeasureSpec.makeMeasureSpec(wrapWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int wrapHeight = mUpperTextView.getMeasuredHeight();
            mUpperTextView.layout(l, t, l + wrapWidth, t + wrapHeight);
        }

        if (mUnderTextView != null) {
            l = (int) (20 * mRate);
            // Starts at 75 dp, below the image, which ends at 65 dp.
            t = (int) (75 * mRate);
            int wrapWidth = (int) (185 * mRate);
            mUnderTextView.measure(
                    MeasureSpec.makeMeasureSpec(wrapWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int wrapHeight = mUnderTextView.getMeasuredHeight();
            mUnderTextView.layout(l, t, l + wrapWidth, t + wrapHeight);
        }
    }

    private int getTextWidth(int fontSize, String text) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        int width = (int) (paint.measureText(text) * 1.1f);
        return width;
    }

    /**
     * Each call creates and adds another TextView, and onLayout positions only the latest one held
     * in the field. stringId is unboxed for getString, so it must not be null; LoadingDialog
     * checks for null before calling.
     */
    public void setUpperTextId(Integer stringId) {
        String spinnerMsg = getContext().getResources().getString(stringId);
        mUpperTextView = createTextView(spinnerMsg);
        mBaseView.addView(mUpperTextView);
    }

    public void setUpperTextMessage(String spinnerMsg) {
        mUpperTextView = createTextView(spinnerMsg);
        mBaseView.addView(mUpperTextView);
    }

    public void setUnderTextid(Integer stringId) {
        String spinnerMsg = getContext().getResources().getString(stringId);
        mUnderTextView = createTextView(spinnerMsg);
        mBaseView.addView(mUnderTextView);
    }

    public void setUnderTextMessage(String spinnerMsg) {
        mUnderTextView = createTextView(spinnerMsg);
        mBaseView.addView(mUnderTextView);
    }

    private TextView createTextView(String str) {
        TextView textView = new TextView(mContext);
        // Line height is 1.2 times the font's normal spacing, and gravity centres each wrapped
        // line.
        textView.setLineSpacing(0.0f, 1.2f);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor("#B2B2B2"));
        // Size is in raw pixels (12 dp times the density, truncated), so it does not follow the
        // user's font scale as sp would. For example, 12 × 1.5 gives 18 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(12 * mRate));
        textView.setText(str);
        return textView;
    }
}
