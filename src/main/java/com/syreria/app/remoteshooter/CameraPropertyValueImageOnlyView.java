/*
 * A settings dialog button showing two images side by side: the constructor inflates
 * camera_property_image_only into this group, looks up the root, icon and value image, and
 * installs the img_src and value_src1 drawables from XML. onLayout puts the icon in the left half
 * and the value image in the right half over a full-size root. Callers swap images through the
 * setters, toggle the value image with setVisivle and mark the button with setLevel.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 設定ダイアログメインビューのボタンのレイアウトクラス（画像に対して指定利用するもの.
 */
public class CameraPropertyValueImageOnlyView extends ViewGroup{
	//-------------------------------------------------------------------------------------------
	// 定数
	//-------------------------------------------------------------------------------------------
	public static final int LEVEL_DESABLED = 0;
	public static final int LEVEL_ENABLED = 1;
	public static final int LEVEL_CHANGED = 2;
	
	//-------------------------------------------------------------------------------------------
	// フィールド
	// ・イメージ
	// ・イメージ値
	// ・レベル
	// ・ Viewオブジェクト
	//-------------------------------------------------------------------------------------------
	private Drawable mImageSrc = null;
	private Drawable mImageValueSrc1 = null;
	/**
	 * Starts at 1, the value of LEVEL_ENABLED.
	 */
	private int mLevel = 1;
	private float mWaightValue1 = 0;
	ImageView mIcon = null;
	ImageView mValue1 = null;
	LinearLayout mRoot = null;
	
	//-------------------------------------------------------------------------------------------
	// コンストラクタ
	//-------------------------------------------------------------------------------------------
	public CameraPropertyValueImageOnlyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CameraPropertyValueImageOnlyView);
		mImageSrc = typedArray.getDrawable(R.styleable.CameraPropertyValueImageOnlyView_img_src);
		mImageValueSrc1 = typedArray.getDrawable(R.styleable.CameraPropertyValueImageOnlyView_value_src1);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this group makes the inflated root a child, so the lookups below find its
		// views; init must run after them.
		inflater.inflate(R.layout.camera_property_image_only, this, true);
		
		mRoot = ((LinearLayout)findViewById(R.id.layoutPropertyRoot));
		mIcon = (ImageView)findViewById(R.id.imgPropertyIconForcus);
		mValue1 = (ImageView)findViewById(R.id.imgPropertyIconValue1);
		
		init();
		typedArray.recycle();
	}
	/**
	 * Only isViewMode decides: true shows the value image, false removes it from layout.
	 */
	public void setVisivle(boolean isViewMode, boolean isPlayMode){
		if(isViewMode){
			mValue1.setVisibility(View.VISIBLE);
			
		}else{
			mValue1.setVisibility(View.GONE);
		}
		requestLayout();
	}
	
	private void init(){
		if(null != mImageSrc){
			mIcon.setImageDrawable(mImageSrc);
		}
		if(null != mImageValueSrc1){
			mValue1.setImageDrawable(mImageValueSrc1);
		}
	}
	
	public void setIconImageDrawable(Drawable resource){
		if(null != mIcon){
			mIcon.setImageDrawable(resource);
		}
	}
	public void setIconImageBitmap(Bitmap resource){
		if(null != mIcon){
			mIcon.setImageBitmap(resource);
		}
	}
	
	public void setValue1Drawable(Drawable resource){
		if(null != mValue1){
			mValue1.setImageDrawable(resource);
		}
	}
	
	public void setValue1Bitmap(Bitmap resource){
		if(null != mValue1){
			mValue1.setImageBitmap(resource);
		}
	}
	
	/**
	 * Sets the level on whatever drawable mValue1 holds now, so it applies to the last image
	 * installed.
	 */
	public void setValue1Level(int level){
		mValue1.setImageLevel(level);
	}

	/**
	 * Levels 0 and 1 clear the background and 2 paints a fixed color; any other value changes no
	 * color but is still stored.
	 */
	public void setLevel(int level){
		switch(level){
			case LEVEL_ENABLED :
				mRoot.setBackgroundColor(Color.TRANSPARENT);
				break;
			case LEVEL_DESABLED :
				mRoot.setBackgroundColor(Color.TRANSPARENT);
				break;
			case LEVEL_CHANGED:
				mRoot.setBackgroundColor(0xff007AFF);
				break;
		}
		mLevel = level;
	}
	public int getLevel(){
		return mLevel;
	}
	/**
     * 画面注意の変更。
     * @param changed 変更があったかどうかを示す boolean 値
     * @param l, t, r, b 新しく設定されたサイズおよび位置。 left right top bottomの順で指定。
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	// Child bounds are relative to this group: for a 200 by 80 px group the icon spans 0–100
    	// and the value image 100–200, both 80 px high.
    	if(null != mRoot){
    		mRoot.layout(0, 0, r-l, b-t);
    	}
    	if(null != mIcon){
    		mIcon.layout(0, 0, (r-l)/2, b-t);
    	}
    	if(null != mIcon){
    		mValue1.layout((r-l)/2, 0, r-l, b-t);
    	}
    }
}
