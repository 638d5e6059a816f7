/*
 * A thumbnail ImageView that carries per-view state for its parent CustomItemView: two recycle
 * counters, the file size and a movie flag, all set by that parent's handler. onDraw runs the
 * normal ImageView drawing inside a catch, so an exception there is logged and does not escape.
 * onTouchEvent logs the view size, three derived area sizes and the touch point. It then moves the
 * parent's m_ClickedView from 0 to 1 and returns false.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 独自のImageViewクラスです。
 * Bitmapの解放状態を判断するためのカウンタを保持する。
 */
public class CustomImageView extends ImageView{

	//リサイクルチェックの変数
	public int recycleCount          = 0;
	/**
	 * CustomItemView keeps both counters in step: each goes from 0 to 1 when a bitmap is set and
	 * from 1 to 0 just before the previous bitmap is recycled. Any other combination makes it
	 * reset both to 0 and skip the recycle.
	 */
	public int recycleBmpCount       = 0;
	private long fileSize            = 0;
	private boolean isMovie          = false;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public CustomImageView(Context context) {
		super(context);
	}

	/**
	 * ファイルサイズを取得します。
	 * @return ファイルサイズ[byte]
	 */
	public long getFileSize(){
		return this.fileSize;
	}

	/**
	 * 動画ファイルかどうか取得します。
	 * @return true:動画
	 * @return false:静止画
	 */
	public boolean isMovie(){
		return this.isMovie;
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param defStyle スタイル
	 */
	public CustomImageView (Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public CustomImageView (Context context, AttributeSet attrs){
	    super(context, attrs);
	}

	/**
	 * ファイルサイズを設定します。
	 * @param size ファイルサイズ[byte]
	 */
	public void setFileSize(long size){
		this.fileSize = size;
	}

	/**
	 * 動画ファイルかどうかを設定します。
	 * @param flag true:動画
	 * @param flag false:静止画
	 */
	public void setMovie(boolean flag){
		this.isMovie = flag;
	}

	@Override
	public void onDraw(Canvas canvas){
		try{
			// An exception thrown while drawing is caught, logged under "CustomImageView" and
			// dropped, so this frame shows nothing for the view.
			super.onDraw(canvas);
		}catch(Exception e){
			PhotoGateUtil.writeLog("CustomImageView",e);
		}
		return;
	}

	/**
	 * タッチ位置をログに出力し、親Viewのクリック状態を設定します。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The cast requires the direct parent to be a CustomItemView; any other parent type throws
		// ClassCastException here.
		CustomItemView parent = (CustomItemView)this.getParent();
		// The area sizes are only logged. For a 200x100 view, the areas are top 120x60, middle
		// 160x40 and bottom 80x80.
		float radioWTop = (float)(this.getWidth() * 0.6);
		float radioHTop = (float)(this.getHeight() * 0.6);
		float radioWMiddle = (float)(this.getWidth() * 0.8);
		float radioHMiddle = (float)(this.getHeight() * 0.4);
		float radioWBottom = (float)(this.getWidth() * 0.4);
		float radioHBottom = (float)(this.getHeight() * 0.8);
		PhotoGateUtil.writeLog("TouchEvent", "サムネイルサイズ W:"+this.getWidth() + " H:"+this.getHeight());
		PhotoGateUtil.writeLog("TouchEvent", "上部エリア W:"+radioWTop + " H:"+radioHTop);
		PhotoGateUtil.writeLog("TouchEvent", "中央エリア W:"+radioWMiddle + " H:"+radioHMiddle);
		PhotoGateUtil.writeLog("TouchEvent", "下部エリア W:"+radioWBottom + " H:"+radioHBottom);
		PhotoGateUtil.writeLog("TouchEvent", "X:"+e.getX() + " Y:"+e.getY());

		// Only the value 0 is changed; any other value already in the parent is left as it is.
		if (parent.m_ClickedView == 0) {
			parent.m_ClickedView = 1;
		}

		// Returning false leaves the event unconsumed. For a down event, Android then sends the
		// rest of that gesture elsewhere, so this method normally runs once per touch.
		return false;
	}

}
