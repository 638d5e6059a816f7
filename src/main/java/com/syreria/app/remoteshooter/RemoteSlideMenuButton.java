/*
 * Image button that keeps itself square and carries an integer property code, which stays -1 until
 * setPropertyCode is called, for callers to set and read back.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class RemoteSlideMenuButton extends androidx.appcompat.widget.AppCompatImageButton {
	
	private int propertyCode = -1;
	
	public RemoteSlideMenuButton(Context context) {
		super(context);
	}
	public RemoteSlideMenuButton(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public RemoteSlideMenuButton(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	public void setPropertyCode(int code){
		propertyCode = code;
	}
	
	public int getPropertyCode(){
		return propertyCode;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Width comes from the normal measure pass; reusing it as the height ignores the height
		// spec, so a 120-pixel-wide button is also 120 pixels tall.
		int w = getMeasuredWidth();
		setMeasuredDimension(w, w);
	}
	
}
