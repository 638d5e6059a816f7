package com.syreria.app.remoteshooter;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks its text size so the current text fits within the padded width and within the height
 * given to each line. resize runs after every layout pass. With a fixed size set, it applies that
 * size in pixels. Otherwise it starts at 72 times the density factor and steps down one pixel at a
 * time.
 */
public class FontFitTextView extends TextView {
	protected float mFixdTextSize = -1;

	protected static final float MAX_TEXT_SIZE = 72; // 最大
	protected static final float MIN_TEXT_SIZE = 5; // 最小
	protected int mLines = 1;

	public FontFitTextView(Context context) {
		super(context);
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		resize();
	}

	@Override
	public void setLines(int lines) {
		// Only records the count that resize divides the view height by, so it must be nonzero or
		// that integer division throws.
		mLines = lines;
	}

	/**
	 * テキストサイズを調整
	 */
	public void resize() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Density factor relative to 160 dpi: 320 dpi gives 2, so the search starts at 144 px and
		// 2.5 * density reserves 5 px of slack.
		final float density = metrics.densityDpi / 160f;
		final float fixdTextSize = mFixdTextSize;
		if (fixdTextSize != -1) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, fixdTextSize);
		} else {
			float textSize = MAX_TEXT_SIZE * density;
			final Paint paint = new Paint();
			paint.setTypeface(getTypeface());
			paint.setTextSize(textSize);
			final int padding = getPaddingLeft() + getPaddingRight();
			final int width = (int) (getWidth() - padding - 2.5 * density);
			final int padding_v = getPaddingTop() + getPaddingBottom();
			final int height = (int) (getHeight() / mLines - padding_v - 2.5 * density);
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			float textSizeHeight = fontMetrics.descent - fontMetrics.ascent;
			float textSizeWidth = paint.measureText(getText().toString());
			while (width < textSizeWidth || height < textSizeHeight) {
				// Bottom limit in pixels: once textSize reaches 5 or less, the loop stops and
				// applies 5 even if the text still overflows.
				if (MIN_TEXT_SIZE >= textSize) {
					textSize = MIN_TEXT_SIZE;
					break;
				}
				textSize--;
				paint.setTextSize(textSize);
				fontMetrics = paint.getFontMetrics();
				textSizeHeight = fontMetrics.descent - fontMetrics.ascent;
				textSizeWidth = paint.measureText(getText().toString());
			}
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	public float getFixdTextSize() {
		return mFixdTextSize;
	}

	public void setFixdTextSize(float textSize) {
		mFixdTextSize = textSize;
	}
}
