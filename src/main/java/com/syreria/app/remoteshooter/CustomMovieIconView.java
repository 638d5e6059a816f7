package com.syreria.app.remoteshooter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Overlay that marks a thumbnail as a movie. CustomItemView shows it when the file type is 8.
 */
public class CustomMovieIconView extends AppCompatImageView {
	/**
	 * dispMovieIcon clears the drawable first, which resets the stored resource id, so setting
	 * this same icon again still reloads it.
	 */
	private final int MOVIE_ICON = R.drawable.icon_movie;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public CustomMovieIconView(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public CustomMovieIconView (Context context, AttributeSet attrs){
	    super(context, attrs);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param defStyle スタイル
	 */
	public CustomMovieIconView (Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	/**
	 * 動画を示すアイコンをセットします。
	 */
	public void dispMovieIcon() {
		// 一度解放する
		this.setImageDrawable(null);
		// 動画アイコンを設定する
		this.setImageResource(MOVIE_ICON);
	}

}
