/*
 * A list row built in code, with one TextView always present and, added on demand by setters, a
 * leading icon, a check mark, or an arrow image below the text. onMeasure and onLayout each choose
 * one of three branches in the same order: check first, then icon, then plain text. Their offsets
 * must stay in step, and the setters must run before the first measure pass. All sizes are dp
 * values multiplied by the screen density. The text row is 1.2 times the TextView's measured
 * height, and either an arrow area or a bottom gap is added below it.
 */
package com.syreria.app.remoteshooter.component.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.component.FontManager;

public class CustomListCellView extends RelativeLayout {

    private Context mContext;

    private ImageView mIconImageView;
    private ImageView mDownAllowImageView;
    private TextView mTextView;
    private ImageView mCheckImageView;
    /**
     * Adds 20 dp below the text, but only when no arrow is shown.
     */
    private boolean mShowBottomMergin = false;

    /**
     * Display density in pixels per dp; at 2.0, a 13 dp margin becomes 26 px.
     */
    private float mRate;
    /**
     * Zero means the width comes from the measure spec in onMeasure.
     */
    private int mCellWidth = 0;

    public CustomListCellView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {

        mRate = mContext.getResources().getDisplayMetrics().density;

        mTextView = new TextView(mContext);
        mTextView.setTextColor(Color.parseColor("#B2B2B2"));
        // Line spacing multiplier of 1.2, with no extra added spacing.
        mTextView.setLineSpacing(0, 1.2f);
        addView(mTextView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // A fixed cell width overrides whatever the parent offers, whatever the spec mode.
        int maxWidth = mCellWidth;
        if (mCellWidth == 0) {
            maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        int measuredHeight = 0;

        // Check row: the text gets maxWidth minus 13 dp and 25 dp, matching onLayout, which places
        // the text from 25 dp to width minus 13 dp. At density 2 and 720 px this gives 644 px.
        if (mCheckImageView != null) {

            float marginLeft = 13.0f;

            int iconSize = (int)(9.29 * mRate);
            mTextView.measure(MeasureSpec.makeMeasureSpec((int)(maxWidth - marginLeft * mRate) - (int)(25 * mRate), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            int textHeight = (int)(mTextView.getMeasuredHeight() * 1.2f);
            // The row is as tall as the larger of the 9.29 dp check and the scaled text height.
            measuredHeight = iconSize > textHeight ? iconSize : textHeight;

        } else if (mIconImageView != null) {

            // Icon row: 35 dp on the left clears the 22 dp icon, and 13 dp is kept on the right.
            // At density 2 and 720 px the text gets 624 px.
            int iconSize = (int)(22 * mRate);
            float marginLeft = 13.0f;
            mTextView.measure(MeasureSpec.makeMeasureSpec((int)(maxWidth - marginLeft * mRate) - (int)(35.0f * mRate), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            int textHeight = (int)(mTextView.getMeasuredHeight() * 1.2f);
            measuredHeight = iconSize > textHeight ? iconSize : textHeight;
        } else {

            float marginLeft = 13.0f;
            float marginRight = 13.0f;

            // Plain text row: 13 dp on each side, so 720 px at density 2 leaves 668 px.
            mTextView.measure(MeasureSpec.makeMeasureSpec((int)(maxWidth - marginLeft * mRate) - (int)(marginRight * mRate), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            measuredHeight = (int)(mTextView.getMeasuredHeight() * 1.2f);
        }

        // 47 dp covers the 15 dp gap, the 18 dp arrow and 14 dp below it; the bottom gap is
        // skipped in this case.
        if (mDownAllowImageView != null) {
            measuredHeight = (int)(measuredHeight + 47 * mRate);
        } else if (mShowBottomMergin) {
            measuredHeight = (int)(measuredHeight + 20 * mRate);
        }

        // The width reported is maxWidth even when the spec would allow less.
        setMeasuredDimension(maxWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int viewWidth = getWidth();
        int topHeight = 0;

        if (mCheckImageView != null) {

            // The check sits 6 dp from the top at the left edge, 14 dp wide and 9.29 dp tall.
            int top = (int)(6.0f * mRate);
            int iconSize = (int)(9.29f * mRate);
            int left = 0;
            mCheckImageView.layout(left, top, (int)(left + 14 * mRate), top + iconSize);

            int leftTextMargin = (int)(25 * mRate);
            float rightTextMargin = 13 * mRate;
            // Must use the same 1.2 factor as onMeasure, or the text box would not match the
            // measured height.
            topHeight = (int)(mTextView.getMeasuredHeight() * 1.2f);
            mTextView.layout(leftTextMargin, 0, (int)(viewWidth - rightTextMargin), topHeight);
        } else if (mIconImageView != null) {

            int iconSize = (int)(22 * mRate);
            // Both terms truncate the same value, so this is always 0 and the icon is top-aligned.
            int iconTopMargin = (int)(1 * mRate) - (int)(1 * mRate);
            mIconImageView.layout(0, iconTopMargin, iconSize, iconTopMargin + iconSize);

            int leftTextMargin = (int)(35 * mRate);
            float rightTextMargin = 13 * mRate;
            topHeight = (int)(mTextView.getMeasuredHeight() * 1.2f);
            mTextView.layout(leftTextMargin, 0, (int)(viewWidth - rightTextMargin), topHeight);
        } else {

            int leftMargin = (int)(13 * mRate);
            float rightTextMargin = 13 * mRate;
            topHeight = (int)(mTextView.getMeasuredHeight() * 1.2f);
            mTextView.layout(leftMargin, 0, (int)(viewWidth - rightTextMargin), topHeight);
        }

        // The arrow is centered horizontally: at 720 px wide and density 2 it is 36 px square at
        // left 342, 30 px below the text row.
        if (mDownAllowImageView != null) {
            int iconSize = (int)(18 * mRate);
            int left = (viewWidth - iconSize) / 2;
            int top = topHeight + (int)(15 * mRate);
            mDownAllowImageView.layout(left, top, left + iconSize, top + iconSize);
        }
    }

    /**
     * The font size is 14 dp converted to pixels and set in pixel units, so the system text scale
     * does not affect it. The typeface comes from FontManager before the resource text is set.
     */
    public void setTextId(int textId) {

        int fontSize = (int)(14.0f * mRate);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        Typeface iconFont = FontManager.getTypeface(mContext, "fonts/camera.ttf");
        FontManager.markAsIconContainer(mTextView, iconFont);
        mTextView.setText(textId);
    }

    /**
     * Same font setup as setTextId, but with a literal string instead of a resource id.
     */
    public void setText(String text) {

        int fontSize = (int)(14.0f * mRate);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        Typeface iconFont = FontManager.getTypeface(mContext, "fonts/camera.ttf");
        FontManager.markAsIconContainer(mTextView, iconFont);
        mTextView.setText(text);
    }

    /**
     * Activates the icon branch of measure and layout, unless a check mark is also shown, which
     * takes priority.
     */
    public void setIconImageId(int drawableId) {
        mIconImageView = new ImageView(mContext);
        mIconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mIconImageView.setImageResource(drawableId);
        addView(mIconImageView);
    }

    /**
     * Once set, the arrow adds 47 dp of height and replaces the bottom gap.
     */
    public void setShowArrow() {
        mDownAllowImageView = new ImageView(mContext);
        mDownAllowImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mDownAllowImageView.setImageResource(R.drawable.ic_icon_baseline_play_arrow);
        addView(mDownAllowImageView);
    }

    /**
     * The check branch wins over an icon in both onMeasure and onLayout.
     */
    public void setShowCheck() {
        mCheckImageView = new ImageView(mContext);
        mCheckImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mCheckImageView.setImageResource(R.drawable.ic_icon_list_check);
        addView(mCheckImageView);
    }

    public void setShowBottomMergin() {
        mShowBottomMergin = true;
    }

    /**
     * Used as the full measured width instead of the parent's spec when non-zero.
     */
    public void setCellWidth(int width) {
        mCellWidth = width;
    }
}
