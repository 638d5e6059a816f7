/*
 * A text view for the cells of the property list dialog that fixes its font size once, at layout,
 * to the largest size at which the resource string for the longest ISO setting fits. onLayout gets
 * the size from calculateFontSize and stores it with setFixdTextSize before the superclass lays
 * out.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 一覧ダイアログの各セルへ表示するテキストを保持するクラス.
 *
 */
public class CameraPropertyCellTextView extends FontFitTextView
{
    /**
     * コンストラクタ.
     *
     * @param context {@link Context}
     */
    public CameraPropertyCellTextView(Context context)
    {
        super(context);
    }

    /**
     * コンストラクタ.
     *
     * @param context {@link Context}
     * @param attrs {@link AttributeSet}
     */
    public CameraPropertyCellTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // -1 marks that no size is fixed yet, so the search runs only while that holds.
        if (getFixdTextSize() == -1f) {
            /* ISO設定の最大長の文字列が表示可能なサイズにフォントサイズを決定する */
            String maxLengthString = getContext().getResources().
                    getString(R.string.MENU_ISO_SETTING_MAX_LENGTH_STRING);
            setFixdTextSize(calculateFontSize(maxLengthString));
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * 文字列をView内に収めるためのフォントサイズを計算する.<br>
     *
     * @param str Text
     * @return TextSize
     */
    private float calculateFontSize(String str)
    {
        // Limits scale with density: at 320 dpi the factor is 2.0, so the search starts at 144 px
        // and the width loses 5 px of margin.
        float fontDensity = getResources().getDisplayMetrics().densityDpi / 160.0f;
        float maxTextSize, minSize = 5.0f;
        maxTextSize = 72.0f * fontDensity;
        int viewWidth, viewHeight;
        // This variable first holds left plus right padding, then top plus bottom; the height
        // limit is one line out of mLines.
        int verticalPadding = getPaddingLeft() + getPaddingRight();
        viewWidth = (int)((getWidth() - verticalPadding) - (2.5 * fontDensity));
        verticalPadding = getPaddingTop() + getPaddingBottom();
        viewHeight = (int)((getHeight() / mLines) - verticalPadding - (2.5 * fontDensity));
        float nowFontSize = maxTextSize;

        Paint paint = new Paint();
        paint.setTypeface(getTypeface());
        paint.setTextSize(nowFontSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float textWidth = paint.measureText(str);

        //文字列の幅がViewの幅にフィットするようにフォントサイズ＆テキスト高さ, 描画幅を調整
        while ((viewWidth < textWidth) || (viewHeight < textHeight)) {
            // Floor of 5 px: steps from a fractional start such as 95.8 can reach 4.8, so the size
            // is clamped back to 5 and returned even if the text still does not fit.
            if (minSize >= nowFontSize) {
                nowFontSize = minSize;
                break;
            }
            nowFontSize--;
            paint.setTextSize(nowFontSize);
            metrics = paint.getFontMetrics();
            textHeight = metrics.descent - metrics.ascent;
            textWidth = paint.measureText(str);
        }

        return nowFontSize;
    }
}
