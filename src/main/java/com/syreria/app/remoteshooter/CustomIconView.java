/*
 * Image view used as a checkbox inside a CustomItemView. It holds its own selected and enabled
 * flags and draws the checked or unchecked icon from the selected flag when asked.
 * setTouchableRegion defines an L-shaped area along the right and bottom edges. onTouchEvent tells
 * the parent whether a touch fell in that area by setting the parent's m_ClickedView, without
 * consuming the event. When PhotoGateUtil.isDebuggableType() is true, onDraw overlays translucent
 * rectangles that show these areas.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 画面に表示されているチェックボックスのイメージの変更を行うクラス
  */
public class CustomIconView extends AppCompatImageView
{
    // チェックボックスON時
    private static final int RES_ID_SELECTED = R.drawable.ic_icon_check_on;

    // チェックボックスOFF時
    private static final int RES_ID_NOT_SELECTED = R.drawable.icon_check_off;

    // チェックボックスの選択フラグ
    private boolean m_IsSelected = false;

    // チェックボックスの有効フラグ
    private boolean m_IsEnabled = false;

    // チェックボックスのタッチ可能エリア
    private Region mCheckViewRegionRight;
    /**
     * Both regions are null until setTouchableRegion is called, and again after a reset; while
     * they are null, every touch counts as outside.
     */
    private Region mCheckViewRegionBottom;

    // DEBUG：色つき
    private Paint mDebugPaint = null;



    /**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public CustomIconView(Context context) {
		super(context);
        initializeProperty();
	}

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     */
	public CustomIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
        initializeProperty();
	}

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル定義
     */
	public CustomIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeProperty();
	}

    private void initializeProperty() {
        // DEBUG
        if (PhotoGateUtil.isDebuggableType()) {
            mDebugPaint = new Paint();
            // Makes sure onDraw runs so the debug overlay is painted; without the debug paint,
            // onDraw draws only the image.
            setWillNotDraw(false);
        } else {
            mDebugPaint = null;
        }
    }

    /**
	 * 選択フラグを設定する
	 * @param isVisible trueの場合チェックボックスが選択された状態とする
     * @param needInvalidate trueの場合チェックボックスを再描画する
	 */
	public void setSelected(boolean isVisible, boolean needInvalidate) {

		// Only stores the flag and does not touch View's own selected state. The icon changes only
		// when needInvalidate is true or when changeImage is called later.
		m_IsSelected = isVisible;
        if (needInvalidate) {
            changeImage();
        }
	}

    // DEBUG
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (mDebugPaint != null) {
            mDebugPaint.setARGB(0x66, 0, 0xFF, 0);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mDebugPaint);


            if ((mCheckViewRegionRight != null) && (mCheckViewRegionBottom != null)) {
                // Uses the width for both axes, treating the view as square. The blue top-left
                // square and the two red corner squares together cover exactly the area outside
                // the two touch regions.
                int centerH = canvas.getWidth() * 2 / 3;
                int centerV = canvas.getWidth() / 3;

                mDebugPaint.setARGB(0x66, 0, 0, 0xFF);
                canvas.drawRect(0, 0, centerH, centerH, mDebugPaint);

                mDebugPaint.setARGB(0x66, 0xFF, 0, 0);
                canvas.drawRect(centerH, 0, centerH + centerV, centerV, mDebugPaint);

                mDebugPaint.setARGB(0x66, 0xFF, 0, 0);
                canvas.drawRect(0, centerH, centerV, centerH + centerV, mDebugPaint);
            } else {
                mDebugPaint.setARGB(0x66, 0, 0, 0xFF);
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mDebugPaint);
            }
        }
    }

	/**
	 * 選択フラグがONの時にTRUEを返す
	 * @return 選択フラグ
	 */
	@Override
    public boolean isSelected() {
		return m_IsSelected;
	}

    /**
     * 有効フラグを設定する
     * @param isEnabled trueの時には有効の状態にする
     * @param needInvalidate trueの場合チェックボックスを再描画する
     */
    public void setEnabled(boolean isEnabled, boolean needInvalidate) {
        // isEnabled reports this flag, but the icon does not change with it; changeImage depends
        // only on the selected flag.
        m_IsEnabled = isEnabled;
        if (needInvalidate) {
            changeImage();
        }
    }

    /**
	 * 有効フラグがONの時にTRUEを返す
	 * @return 有効フラグ
	 */
	@Override
    public boolean isEnabled() {
		return m_IsEnabled;
	}

    public void changeImage()
    {
        if (m_IsSelected == true)
        {
            setImageDrawable(null);
            setImageResource(RES_ID_SELECTED);
        }
        else
        {
            setImageDrawable(null);
            setImageResource(RES_ID_NOT_SELECTED);
        }
    }

    // 有効エリアのダイナミック変更。
    public void setTouchableRegion(int width, boolean reset) {

        if (reset) {
            mCheckViewRegionRight = null;
            mCheckViewRegionBottom = null;
        } else {
            // Example with width 90: centerH is 60 and centerV is 30. The right region spans x
            // 60-90, y 30-90 and the bottom region spans x 30-90, y 60-90, together forming an L
            // along the right and bottom edges. The height is taken to equal the width.
            int centerH = width * 2 / 3;
            int centerV = width / 3;
            mCheckViewRegionRight = new Region(centerH, centerV, width, width);
            mCheckViewRegionBottom = new Region(centerV, centerH, width, width);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Requires the parent to be a CustomItemView; otherwise the cast throws
        // ClassCastException.
        CustomItemView parent = ((CustomItemView)getParent());
        if (mCheckViewRegionRight != null && mCheckViewRegionBottom != null
            && (mCheckViewRegionRight.contains((int)event.getX(), (int)event.getY())
            || mCheckViewRegionBottom.contains((int)event.getX(), (int)event.getY())))
        {
            // The value is 0 for a touch inside either region and 2 anywhere else, including when
            // no regions are set. Returning false leaves the event unconsumed, so this view gets
            // no later events of the gesture and the value comes from the first touch point.
            parent.m_ClickedView = 0;
            return false;
        }
        else
        {
            parent.m_ClickedView = 2;
        }
        return false;
    }

}
