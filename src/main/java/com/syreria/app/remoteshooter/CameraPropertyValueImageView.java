/*
 * A settings dialog button showing an icon beside one line of auto-fitting text: the constructor
 * reads image_weight, text_weight and src from XML, inflates camera_property_image into this group
 * and applies the drawable and weights through init. onLayout gives the icon a share of the width
 * set by mImageWeight and the text the rest. setLevel colors the root background, and
 * setImageLevel and getImageLevel act on the drawable from src.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 設定ダイアログメインビューのボタンのレイアウトクラス.
 */
public class CameraPropertyValueImageView extends ViewGroup{
	//-------------------------------------------------------------------------------------------
	// 定数
	//-------------------------------------------------------------------------------------------
	public static final int LEVEL_DESABLED = 0;
	public static final int LEVEL_ENABLED = 1;
	public static final int LEVEL_CHANGED = 2;
	
	//-------------------------------------------------------------------------------------------
	// フィールド
	// ・イメージ
	// ・テキスト
	// ・レベル
	// ・ Viewオブジェクト
	//-------------------------------------------------------------------------------------------
	private float mImageWeight = 1;
	private float mTextWeight = 1;
	private Drawable mImageSrcID = null;
	private int mLevel = 1;
	ImageView mIcon = null;
	FontFitTextView mText = null;
	LinearLayout mRoot = null;
	
	//-------------------------------------------------------------------------------------------
	// コンストラクタ
	//-------------------------------------------------------------------------------------------
	public CameraPropertyValueImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CameraPropertyValueImageView);
		// -1 stands for an absent attribute and replaces the default of 1, so init then keeps the
		// weight from the inflated XML.
		mImageWeight = typedArray.getFloat(R.styleable.CameraPropertyValueImageView_image_weight, -1);
		mTextWeight = typedArray.getFloat(R.styleable.CameraPropertyValueImageView_text_weight, -1);
		mImageSrcID = typedArray.getDrawable(R.styleable.CameraPropertyValueImageView_src);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.camera_property_image, this, true);
		
		mRoot = ((LinearLayout)findViewById(R.id.layoutPropertyRoot));
		mIcon = (ImageView)findViewById(R.id.imgPropertyIconForcus);
		mText = (FontFitTextView)findViewById(R.id.txtPropertyValue);
		mText.setLines(1);
		
		init();
		typedArray.recycle();
	}
	
	private void init(){
		if(null != mImageSrcID){
			mIcon.setImageDrawable(mImageSrcID);
		}
		
		if(-1 != mImageWeight){
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mIcon.getLayoutParams();
			param.weight = mImageWeight;
			mIcon.setLayoutParams(param);
		}
		if(-1 != mTextWeight){
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mText.getLayoutParams();
			param.weight = mTextWeight;
			mText.setLayoutParams(param);
		}
	}
	
	/**
     * 画面注意の変更。
     * @param changed 変更があったかどうかを示す boolean 値
     * @param l, t, r, b 新しく設定されたサイズおよび位置。 left right top bottomの順で指定。
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	if(null != mRoot){
    		mRoot.layout(0, 0, r-l, b-t);
    	}
    	if(null != mIcon){
    		// mImageWeight is a percentage of the width: 300 px with weight 30 gives a 90 px icon;
    		// without image_weight the weight is -1 and the right edge is -3.
    		mIcon.layout(0, 0, (int)(((float)(r-l) / (float)100) * mImageWeight), b-t);
    	}
    	if(null != mText){
    		// The text starts where the icon ends, so it takes the remaining width whatever its
    		// weight.
    		mText.layout(mIcon.getRight(), 0, r-l, b-t);
    	}
    }
    
    /**
     * A null text is ignored; resize runs after setText so the new string is refitted.
     */
    public void setText(String text){
    	if(null != text && null != mText){
    		mText.setText(text);
    		mText.resize();
    	}
    }
    
    public String getText(){
    	return mText.getText().toString();
    }
    
    public void setImageDrawable(Drawable drawable){
    	if(null != mIcon){
    		mIcon.setImageDrawable(drawable);
    	}
    }
    
    public void setImageBitmap(Bitmap bitmap){
    	if(null != mIcon){
    		mIcon.setImageBitmap(bitmap);
    	}
    }

	/**
	 * Levels 0 and 1 clear the background, 2 paints a fixed color, and every value is stored.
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
	
	/**
	 * Acts on the drawable from the src attribute, not on one later set through setImageDrawable
	 * or setImageBitmap, and needs src to be present.
	 */
	public void setImageLevel(int level){
		mImageSrcID.setLevel(level);
	}
	
	public int getLevel(){
		return mLevel;
	}
	
	public void setTextColor(int color){
		mText.setTextColor(color);
	}
	
	public int getImageLevel(){
		return mImageSrcID.getLevel();
	}
}
