/*
 * Shows a check mark that toggles on or off. It is a RelativeLayout holding two stacked ImageViews
 * (on and off) and a transparent Button that covers the whole view. When a touch is released on
 * the Button, mStatus flips, setStatus swaps which image is visible, and the new state goes to the
 * registered callback. With no callback set, touches are not consumed and nothing changes.
 * onLayout puts both images in one square of VIEW_CHECK_AREA dp at the top-left, inset by 10dp
 * unless the area type is the section type, and debuggable builds paint translucent overlays in
 * onDraw.
 */
package com.syreria.app.remoteshooter.component.album;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;

/**
 * CheckView
 * チェック状態（オン／オフ）を表示するView
 * タッチは子ViewのButtonで受ける
 */
public class CheckView extends RelativeLayout {
    /**
     * Chooses the image inset in onLayout: the section type puts the check at the view's corner,
     * and the list/zoom type offsets it 10dp on both axes.
     */
    public enum CHECK_AREA_TYPE {
        CHECK_AREA_TYPE_SECTION,
        CHECK_AREA_TYPE_LIST_ZOOM,
    }

    /**
     * Size in dp of the square the check images fill; onLayout multiplies it by the display
     * density, so 22dp at density 2.0 gives 44 pixels.
     */
    public final static int VIEW_CHECK_AREA  = 22;                                    // ＊＊＊＊＊チェック領域（22dp）＊＊＊＊＊
    /**
     * Sums to 44dp (22 + 22); the added part overlaps the image, as the trailing comment marks.
     */
    public final static int SELECTABLE_CHECK_AREA_LIST = VIEW_CHECK_AREA +  22;       // ＊＊＊＊＊画像領域（被る）（22dp）＊＊＊＊＊
    /**
     * Sums to 50dp (22 + 28), the zoom counterpart of the list value above.
     */
    public final static int SELECTABLE_CHECK_AREA_ZOOM = VIEW_CHECK_AREA + 28;        // ＊＊＊＊＊画像領域（被る）（28dp）＊＊＊＊＊

    /**
     * Display density, read once in init; onLayout uses it to convert the dp values to pixels.
     */
    private float mRate;

    private Context     mContext;

    /**
     * Transparent Button that fills the view and receives all its touches; it is public, so
     * callers can reach it directly.
     */
    public  Button    mButton;
    private ImageView mOnImageView;
    private ImageView mOffImageView;

    /**
     * Current check state; the touch listener toggles it and setStatus overwrites it.
     */
    private boolean     mStatus;
    private CheckViewCallback mCallback;

    private CHECK_AREA_TYPE mAreaType;

    private Paint   mDebugPaint;
    /**
     * Selects the debug overlay in onDraw. True, the constructor's value, fills the view in blue;
     * false draws the 2/3 touch square and red marker squares instead. It is set through
     * setUseForSingleLineCellForTest.
     */
    private boolean isDebugUseForSingleLineCellInThumbnailList;

    /**
     * Receives the new state after each toggle caused by a touch; it is not called when setStatus
     * is used directly.
     */
    public interface CheckViewCallback {
        void onClick(boolean check);
    }

    //===================================================================
    /**
     * コンストラクタ
     * @param context
     */
    //===================================================================
    public CheckView(Context context) {
        super(context);

        // Starts unchecked, but neither image is hidden until setStatus runs, so both stay visible
        // and the off image, added later, draws over the on image.
        mStatus     = false;

        mDebugPaint = null;

        isDebugUseForSingleLineCellInThumbnailList = true;

        mContext = context;

        // init reads mContext, so it must run after the assignment above.
        init();
    }

    //===================================================================
    /**
     * 初期化
     * チェック画像と、タッチを受けるButtonを子Viewとして追加
     */
    //===================================================================
    private void init() {
        // Density must be read before onLayout runs, because onLayout scales every dp value by it.
        mRate     = mContext.getResources().getDisplayMetrics().density;

        mAreaType = CHECK_AREA_TYPE.CHECK_AREA_TYPE_SECTION;

        //---------------------------------------------------------------
        //      チェックオン
        //---------------------------------------------------------------
        mOnImageView = new ImageView(mContext);
        mOnImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mOnImageView.setImageResource(R.drawable.ic_icon_check_on);
        // Children are added in draw order: the on image, then the off image, then the Button on
        // top so it catches touches across the whole view.
        addView(mOnImageView);

        //---------------------------------------------------------------
        //      チェックオフ
        //---------------------------------------------------------------
        mOffImageView = new ImageView(mContext);
        mOffImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mOffImageView.setImageResource(R.drawable.icon_check_off);
        addView(mOffImageView);

        //---------------------------------------------------------------
        //      ボタン生成
        //---------------------------------------------------------------
        {
            mButton = new Button(mContext);
            mButton.setPadding(0, 0, 0, 0);
            // Color.alpha(0) yields 0, a fully transparent color, so the Button is invisible but
            // still takes touches.
            mButton.setBackgroundColor(Color.alpha(0));
            mButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Without a callback the touch is not consumed, so the state never toggles
                    // until setCallback is called.
                    if (mCallback == null) {
                        return false;
                    }

                    int action = event.getAction();

                    switch (action) {
                        // Consuming the down event is what makes the system deliver the later up
                        // event of the same gesture to this listener.
                        case MotionEvent.ACTION_DOWN:
                            {
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            {
                                // Toggles on release only, without checking that the finger is
                                // still inside the view, and swaps the images before the callback
                                // sees the new value.
                                mStatus = !mStatus;
                                setStatus(mStatus);

                                mCallback.onClick(mStatus);

                            }
                            break;

                        default:
                            {
                                // Other actions, such as move or cancel, are left unconsumed and
                                // passed on.
                                return false;
                            }
                    }

                    return true;
                }
            });
            addView(mButton);

		}

        //---------------------------------------------------------------
        //      デバッグ用
        //---------------------------------------------------------------
        if (PhotoGateUtil.isDebuggableType()) {
            mDebugPaint = new Paint();

            // A ViewGroup skips onDraw by default; turning that off lets the debug overlay be
            // drawn.
            setWillNotDraw(false);
        }
        else {
            mDebugPaint = null;
        }
    }


    public void setAreaType(CHECK_AREA_TYPE type) {
        mAreaType = type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // mDebugPaint is non-null only in debuggable builds, so release builds draw nothing extra
        // here.
        if (mDebugPaint != null) {
            //-------------------------------------------------------
            //      Viewの描画面（緑）
            //-------------------------------------------------------
            mDebugPaint.setARGB(4 * 255 / 10, 0x00, 0xFF, 0x00);       // 40% 緑

            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mDebugPaint);

            if (!isDebugUseForSingleLineCellInThumbnailList) {
                //-------------------------------------------------------
                //      タッチ領域全体の描画面（青）
                //-------------------------------------------------------
                int touch_area_size  = canvas.getWidth() * 2 / 3;       // 66.7%
                int marker_area_size = canvas.getWidth() / 3;           // 33.3%

                mDebugPaint.setARGB(4 * 255 / 10, 0x00, 0x00, 0xFF);       // 40% 青

                canvas.drawRect(0, 0, touch_area_size, touch_area_size, mDebugPaint);

                //-------------------------------------------------------
                //      マーカーの描画面（赤）
                //-------------------------------------------------------
                mDebugPaint.setARGB(4 * 255 / 10, 0xFF, 0x00, 0x00);       // 40% 赤

                {
                    //  上部
                    canvas.drawRect(touch_area_size,
                            0,
                            touch_area_size + marker_area_size,
                            marker_area_size,
                            mDebugPaint);
                }
                {
                    //  左部
                    canvas.drawRect(0,
                            touch_area_size,
                            marker_area_size,
                            touch_area_size + marker_area_size,
                            mDebugPaint);
                }
            } else {
                // Single-line cell mode paints the whole view blue over the green, giving one
                // combined tint.
                mDebugPaint.setARGB(4 * 255 / 10, 0x00, 0x00, 0xFF);       // 40% 青
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mDebugPaint);
            }
        }
    }

    //===================================================================
    /**
     * 計測
     * this Viewの大きさは親から渡された大きさとする
     */
    //===================================================================
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //-------------------------------------------------------
        //      自Viewのサイズ
        //-------------------------------------------------------
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    //===================================================================
    /**
     * 子Viewの配置
     */
    //===================================================================
    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b)
    {
        // Side of the check image in pixels: density 2.0 gives 44 pixels and density 3.0 gives 66.
        int radius = (int) (VIEW_CHECK_AREA * mRate);

        // Types other than section shift the image 10dp right and down; at density 2.0 that is 20
        // pixels, so the image spans 20 to 64 on both axes.
        int leftup_x = (mAreaType == CHECK_AREA_TYPE.CHECK_AREA_TYPE_SECTION) ? 0 : (int)(10 * mRate);
        int leftup_y = (mAreaType == CHECK_AREA_TYPE.CHECK_AREA_TYPE_SECTION) ? 0 : (int)(10 * mRate);

        //-------------------------------------------------------
        //      子供の展開
        //-------------------------------------------------------
        //  チェック画像は左上（leftup_x, leftup_y）から radius 四方
        //  ボタンはView全体
        mOnImageView   .layout(leftup_x,
                               leftup_y,
                               leftup_x + radius,
                               leftup_y + radius);

        mOffImageView.layout(leftup_x,
                              leftup_y,
                              leftup_x + radius,
                              leftup_y + radius);

        // Children are never measured, since onMeasure only sets this view's size, so each gets
        // explicit bounds here. The Button takes the full view, so a touch anywhere on it toggles
        // the state.
        mButton.      layout(0,
                            0,
                            getWidth(),
                            getHeight());
    }


    //===================================================================
    /**
     * ＊＊＊＊＊外部Method＊＊＊＊＊
     * チェックボタンの変更
     */
    //===================================================================
    public void setStatus(boolean status) {
        // Stores the new state and branches on it in one step, so after this call mStatus matches
        // the visible image.
        if (mStatus = status) {
            mOnImageView.setVisibility(VISIBLE);
            mOffImageView.setVisibility(INVISIBLE);
        }
        else {
            mOnImageView.setVisibility(INVISIBLE);
            mOffImageView.setVisibility(VISIBLE);
        }
    }

    //===================================================================
    /**
     * ＊＊＊＊＊外部Method＊＊＊＊＊
     * チェックボタンのコールバック登録
     */
    //===================================================================
    public void setCallback(CheckViewCallback callback) {
        mCallback = callback;
    }

    //------------------------------------------------------
    //      Setter / Getter
    //------------------------------------------------------
    //===================================================================
    /**
     * ＊＊＊＊＊外部Method＊＊＊＊＊
     * チェックボタンの設定（テスト用）
     */
    //===================================================================
    public void setUseForSingleLineCellForTest(boolean isCellMode) {
        // Only affects the debug overlay drawn in debuggable builds. It does not request a redraw,
        // so the change shows at the next invalidation.
        isDebugUseForSingleLineCellInThumbnailList = isCellMode;

    }

}
