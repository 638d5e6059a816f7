/*
 * Draws one square album cell: a thumbnail with optional video and downloaded badges and a check
 * mark in the top-left corner, all placed by hand in onLayout. A transparent button laid over the
 * whole cell takes the touches. When the cell is selectable, touches inside the check-mark region
 * are passed to the CheckView's own button, and other taps report a cell click through the
 * callback. The adapter binds data with setImageInfo and then delivers the thumbnail through
 * setImage, which rejects bitmaps for any other image.
 */
package com.syreria.app.remoteshooter.component.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Region;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;

public class AlbumGridCellView extends RelativeLayout {

    /**
     * Mirrors the bound image id; the adapter reads it to find the load task to cancel on recycle.
     */
    public int id;

    /**
     * Static, so one tap blocks touches on every cell for one second, not only on the tapped one.
     */
    private static boolean mIsTapped = false;

    private Context mContext;
    private RelativeLayout mBaseView;
    private ImageView mImageView;
    private ImageView mVideoImageView;
    private ImageView mDownloadedImageView;
    private CheckView mCheckView;
    private Button mButton;

    private ImageInfo mImageInfo;
    private float mRate;
    private int mCols;
    private boolean mIsSelectable;

    public interface AlbumGridCellViewCallback {
        void onCheckClick(int section, int number, boolean checked);
        void onCellClick(int section, int number);
    }

    private AlbumGridCellViewCallback mCallback;
    private Region mCheckViewRegion;
    private Region mCheckViewRegionRight;
    private Region mCheckViewRegionBottom;

    public AlbumGridCellView(Context context, int cols) {
        // init sets mCols to 1, so the column count must be assigned after this(context) returns.
        this(context);
        mCols = cols;
    }

    public AlbumGridCellView(Context context) {
        super(context);
        mContext = context;

        init();
    }

    private void init() {
        int size;

        mRate = mContext.getResources().getDisplayMetrics().density;
        mCols = 1;

        mBaseView = new RelativeLayout(mContext);
        addView(mBaseView);

        mImageView = new ImageView(mContext);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mBaseView.addView(mImageView);

        mCheckView = new CheckView(mContext);
        mCheckView.setAreaType(CheckView.CHECK_AREA_TYPE.CHECK_AREA_TYPE_LIST_ZOOM);
        mCheckView.setCallback(new CheckView.CheckViewCallback() {
            @Override
            public void onClick(boolean checked) {
                if (mCallback == null) {
                    return;
                }
                mCallback.onCheckClick(mImageInfo.section, mImageInfo.number, checked);
            }
        });
        addView(mCheckView);
        size = (int)(40 * mRate);
        // Placeholder size; onLayout replaces this region with one sized for the column count.
        mCheckViewRegion = new Region(0, 0, size, size);

        mVideoImageView = new ImageView(mContext);
        mVideoImageView.setImageResource(R.drawable.icon_movie);
        mVideoImageView.setVisibility(INVISIBLE);
        mBaseView.addView(mVideoImageView);

        mDownloadedImageView = new ImageView(mContext);
        mDownloadedImageView.setImageResource(R.drawable.icon_dl);
        mDownloadedImageView.setVisibility(INVISIBLE);
        mBaseView.addView(mDownloadedImageView);

        mButton = new Button(mContext);
        mButton.setPadding(0, 0, 0, 0);
        mButton.setBackgroundColor(Color.alpha(0));
        // Added last, so it sits above the check view; the check view only sees the events
        // forwarded to it below.
        addView(mButton);

        mButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (mIsTapped) {
                    return true;
                }
                // Coordinates are relative to mButton, which is laid out at the cell origin, so
                // they match the check regions. With one column the whole square goes to the check
                // mark; with more, touches in the right or bottom strips fall through to the cell
                // click. Example at density 3: size is 198, and the strips span x 132-198, y
                // 66-198 and x 66-198, y 132-198. So a touch at (150, 30) toggles the check and
                // one at (150, 150) opens the cell.
                if (mIsSelectable && mCheckViewRegion.contains((int)event.getX(), (int)event.getY())) {
                    if(mCheckViewRegionRight == null || mCheckViewRegionBottom == null){
                        // 1枚表示
                        mCheckView.mButton.dispatchTouchEvent(event);
                        return true;
                    }else{
                        if(mCheckViewRegionRight.contains((int) event.getX(), (int) event.getY())
                                || mCheckViewRegionBottom.contains((int) event.getX(), (int) event.getY())) {
                            //何もしない
                        }else{
                            mCheckView.mButton.dispatchTouchEvent(event);
                            return true;
                        }
                    }
                }

                // With no callback the touch is not consumed.
                if (mCallback == null) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Consuming the down event is needed for the button to receive the
                        // matching up event.
                        return true;
                    case MotionEvent.ACTION_UP:
                        mIsTapped = true;
                        // The Handler binds to the looper of the thread handling the touch, so the
                        // flag is cleared on that thread after 1000 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mIsTapped = false;
                            }
                        }, 1000);
                        mCallback.onCellClick(mImageInfo.section, mImageInfo.number);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /**
         * Elementの幅、高さは親Viewの幅に合わせて正方形で設定する。
         */
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored, so the cell is always as tall as it is wide.
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The check area is 50dp in single-column layout and 66dp otherwise, converted to pixels
        // with the screen density.
        int size = (int)((mCols == 1 ? 50 : 66) * mRate);
        int margin = (int)(1 * mRate);

        mCheckViewRegion = new Region(0, 0, size, size);
        int region2_3 = (size * 2) / 3;
        int region1_3 = size / 3;
        if(mCols == 1){
            mCheckViewRegionRight = null;
            mCheckViewRegionBottom = null;
        }else{
            mCheckViewRegionRight = new Region(region2_3, region1_3, size, size);
            mCheckViewRegionBottom = new Region(region1_3, region2_3, size, size);
        }

        if(PhotoGateUtil.isDebuggableType()){
            mCheckView.setUseForSingleLineCellForTest(mCols == 1);
        }
        mCheckView.layout(0, 0, size, size);

        // Worked numbers: a width of 360 at density 3 gives a margin of 3 and a base view spanning
        // 3 to 354, so images are 351 pixels wide.
        mBaseView.layout(margin, margin, getWidth() - margin * 2, getHeight() - margin * 2);
        mImageView.layout(0, 0, mBaseView.getWidth(), mBaseView.getHeight());

        size = (int)(34 * mRate);
        // Both badges are 34dp squares inset 3dp from the base view's bottom edge, the video badge
        // at the right and the downloaded badge at the left.
        int x = mBaseView.getWidth() - size - (int)(3 * mRate);
        int y = mBaseView.getHeight() - size - (int)(3 * mRate);
        mVideoImageView.layout(x, y, x + size, y + size);

        size = (int)(34 * mRate);
        x = (int)(3 * mRate);
        y = mBaseView.getHeight() - size - (int)(3 * mRate);
        mDownloadedImageView.layout(x, y, x + size, y + size);

        mButton.layout(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setCallback(AlbumGridCellViewCallback callback) {
        mCallback = callback;
    }

    public synchronized void setImageInfo(ImageInfo imageInfo) {
        // Must run before setImage, which compares against this stored info.
        mImageInfo = imageInfo;

        id = imageInfo.imageId;

        if (imageInfo.isVideo) {
            mVideoImageView.setVisibility(VISIBLE);
        } else {
            mVideoImageView.setVisibility(INVISIBLE);
        }

        mCheckView.setStatus(imageInfo.checked);

        if (imageInfo.downloaded) {
            mDownloadedImageView.setVisibility(VISIBLE);
        } else {
            mDownloadedImageView.setVisibility(INVISIBLE);
        }
    }

    public void setCheckStatus(boolean checked) {
        mCheckView.setStatus(checked);
    }

    public synchronized void setImage(ImageInfo imageInfo, Bitmap image) {
        // Drops results from load tasks started for an image this recycled cell no longer shows; a
        // null bitmap clears the picture.
        if (mImageInfo.imageId != imageInfo.imageId) {
            return;
        }
        mImageView.setImageBitmap(image);
        mImageView.setBackgroundColor(Color.BLACK);
    }

    public void setSelectable(boolean selectable) {
        mIsSelectable = selectable;
        // Touch routing also checks mIsSelectable before forwarding to the check view, so a hidden
        // check mark cannot be toggled.
        if (mIsSelectable) {
            mCheckView.setVisibility(VISIBLE);
        } else {
            mCheckView.setVisibility(INVISIBLE);
        }
    }
}
