package com.syreria.app.remoteshooter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 画面に表示されているデバイス情報のダウンロード済アイコンのイメージの変更を行うクラス
 */
public class CustomDownloadedIconView extends AppCompatImageView
{
    /** ダウンロード済アイコン */
    private final int DOWNLOADED_ICON = R.drawable.icon_dl;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public CustomDownloadedIconView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     */
    public CustomDownloadedIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル定義
     */
    public CustomDownloadedIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // イメージの変更
    public void dispDownloadedIcon()
    {
        // Clearing the drawable first resets the held resource id, so setImageResource reloads the
        // icon even when the same id was set before.
        setImageDrawable(null);
        setImageResource(DOWNLOADED_ICON);
    }
}
