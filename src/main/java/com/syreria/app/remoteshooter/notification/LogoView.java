/*
 * A full-screen black splash with the logo, a looping loading GIF and a two-line wait message,
 * placed by hand in onLayout as a vertically centred column scaled by screen density.
 * startDownloadFromAWS starts the update-info and camera-info downloads. Its callback fires once:
 * either after camera info has been saved or after a 10 second timeout, whichever comes first.
 * doCallBack drops the callback after the first call, so the later trigger is ignored.
 */
package com.syreria.app.remoteshooter.notification;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.component.GifView;

public class LogoView extends RelativeLayout{

    /**
     * Display density, used as the dp-to-pixel factor. For example, at 3.0 the 14 dp text becomes
     * 42 px.
     */
    private float mRate;

    private ImageView mLogoImageView;
    private GifView mGifView;
    private TextView mTextView;

    private Context mContext;


    public LogoView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public LogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init(){
        final Resources res = mContext.getResources();
        mRate = res.getDisplayMetrics().density;


        setBackgroundColor(Color.parseColor("#000000"));

        // ロゴ
        mLogoImageView = new ImageView( mContext );
        mLogoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mLogoImageView.setImageResource(R.drawable.logo);
        addView(mLogoImageView);

        // ロゴのアニメーション
        mGifView = new GifView( mContext );
        mGifView.setGifId(R.raw.loading_v2);
        addView(mGifView);
        // start is posted, so it runs later from the view's message queue rather than inside the
        // constructor.
        mGifView.post( new Runnable() {
            @Override
            public void run() {
                mGifView.start();
            }
        });

        // テキスト１
        final String text = res.getString(R.string.M_MSG_START_SYUTOKU)+"\n"+res.getString(R.string.M_MSG_START_WAIT);
        mTextView = new TextView(mContext);
        mTextView.setGravity( Gravity.CENTER );
        mTextView.setText(text);
        mTextView.setTextColor(Color.parseColor("#B2B2B2"));
        // The size is given in raw pixels that have already been scaled by mRate.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14*mRate) );
        addView(mTextView);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Mesure
        int width = MeasureSpec.getSize( widthMeasureSpec );
        int height = MeasureSpec.getSize( heightMeasureSpec );
        // Takes whatever size the parent offers, whatever the mode, and measures no children here;
        // onLayout measures the text itself.
        setMeasuredDimension( width, height );

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // テキストのサイズ計算
        mTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        // The extra 20% gives the text some spacing below it.
        int textviewHeight = (int) (mTextView.getMeasuredHeight()*1.2f);

        // コンテンツ全体のサイズ
        int wholeContentHeight = (int)(148*mRate)+textviewHeight;

        // コンテンツ全体の垂直センター（上端の位置）
        int top = (getHeight()-wholeContentHeight)/2;

        // ロゴのサイズ
        int imgWidth = (int)(285*mRate);
        int imgHeight = (int)(27*mRate);


        // On tablets the logo spans the display width minus 40 dp on each side, and its height
        // scales by the same factor. For example, at density 2 on a 1600 px display, imgWidth is
        // 570 and the margins are 80 each. The scale is 1440/570, about 2.53, so imgHeight 54
        // becomes 136.
        if (PhotoGateUtil.isTablet( getContext() )) {

            // タブレットの場合は、ロゴ画像が画面いっぱいの最大サイズ以内に収まるようにリサイズする
            int docLeft = (int) (40 * mRate);
            int docRight = docLeft;

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point displayPoint = new Point();
            display.getSize(displayPoint);
            float scale = (float) (displayPoint.x - (docLeft + docRight)) / (float) imgWidth;
            imgHeight *= scale;

            // ロゴの位置
            // 左右の余白を除いた画面幅いっぱい
            mLogoImageView.layout(docLeft, top, displayPoint.x - docRight, top+imgHeight);
        } else {
            // ロゴの位置
            // 水平センター
            int left = (getWidth()-imgWidth)/2;
            mLogoImageView.layout(left, top, left+imgWidth, top+imgHeight);
        }

        // アニメーションのサイズ
        int animSize = (int) (18*mRate);
        // 水平センターIMG
        int left = (getWidth()-animSize)/2;
        // Each element's top is the previous element's bottom plus a gap, so a scaled tablet logo
        // pushes the GIF and the text down.
        top = top+imgHeight+(int)(81*mRate);
        mGifView.layout(left, top, left+animSize, top+animSize);

        // テキストのサイズ
        int txtWidth = mTextView.getMeasuredWidth();
        // 水平センター
        left = (getWidth()-txtWidth)/2;
        top = top+animSize+(int)(22*mRate);
        mTextView.layout(left, top, left+txtWidth, top+textviewHeight);


    }


    private LogoViewCallback mCallback;

    public void startDownloadFromAWS( LogoViewCallback callback ){

        mCallback = callback;

        // Completion of the update info is only logged and does not affect the callback.
        AWSUtil.GetInstance().startDownLoadUpdateInfo( new AWSUtil.AWSUtilCallback() {
            @Override
            public void complete( final Exception error )
            {
                Log.d("LogoView", "getUpdateInfoFromAWS Complete." );
            }
        } );
        AWSUtil.GetInstance().startDownLoadCameraInfo( new AWSUtil.AWSUtilCallback() {
            @Override
            public void complete(Exception error)
            {
                // カテゴリー・通信プロトコルIDごとのカメラ情報JSONを取得
                AWSUtil.GetInstance().getXAppCameraInfoJsonFromAWS(new AWSUtil.AWSUtilCallback() {
                    @Override
                    public void complete(final Exception error)
                    {
                    }
                });

                // SharedPrefarenceにCameraInfo保存
                PhotoGateUtil.setCameraInfo(CategoryCameraInfoManager.getInstance().getUpdateCameraInfoArray());
                doCallBack();
            }
        } );
        // ダウンロードが終わらなくても一定時間後にコールバックする
        int timeoutMsg = 10000;
        // The timeout runs on its own HandlerThread, so the callback may arrive off the UI thread.
        // The download path's thread is decided by AWSUtil.
        HandlerThread ht = new HandlerThread( "monitor timeout" );
        ht.start();
        Handler handler = new Handler( ht.getLooper() );
        handler.postDelayed( new Runnable() {
            public void run() {
                doCallBack();
            }
        }, timeoutMsg );

    }

    /**
     * synchronized so that the timeout and the download completion cannot both see a non-null
     * callback; whichever gets here first calls it.
     */
    synchronized void doCallBack(){
        if( mCallback!=null ){
            mCallback.complete();
            mCallback = null;
        }
    }


    public interface LogoViewCallback{
        void complete();
    }
}
