/*
 * An image button made square by measuring as the superclass does and then setting its height to
 * the measured width.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * 高さを幅に合わせた正方形のボタン.
 *
 */
public class CameraRemoteSquareButton extends AppCompatImageButton {

	public CameraRemoteSquareButton(Context context){
		super(context);
	}
	
	public CameraRemoteSquareButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CameraRemoteSquareButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = this.getMeasuredWidth();
      
        // Height follows width: a button measured 120 px wide becomes 120 by 120, whatever height
        // the parent offered.
        setMeasuredDimension(width, width);
    }
}
