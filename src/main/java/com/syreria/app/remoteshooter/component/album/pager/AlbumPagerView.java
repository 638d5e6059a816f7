/*
 * Full-screen page for one album item: a ZoomView showing the bitmap, with a check box at the top
 * left and video and downloaded badges at the top right whose visibility comes from the ImageInfo.
 * setImageInfo must run before setImage, which compares image ids against the stored info and
 * drops bitmaps meant for another item. Vertical pans reported by the ZoomView move the whole
 * page, and releasing it far enough down asks the callback to return to the list.
 */
package com.syreria.app.remoteshooter.component.album.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.component.album.CheckView;
import com.syreria.app.remoteshooter.component.album.ImageInfo;

/**
 * Album pager view.
 * 
 */
public class AlbumPagerView extends RelativeLayout {
	/** Context */
	private Context mContext;

	/** Rate */
	private float mRate;

	/** Zoom image view */
	private ZoomView mZoomImageView;

	/** Check view. */
	private CheckView mCheckView;

	/** Video image view. */
	private ImageView mVideoImageView;

	/** Downloaded image view */
	private ImageView mDownloadedImageView;

	/** Image information */
	private ImageInfo mImageInfo;

	/** Initial height */
	private int mInitHeight;

	/** Callback*/
	private AlbumPagerAdaper.AlbumPagerAdapterCallback mCallback;

	// Constructor.
	public AlbumPagerView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public AlbumPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * Initialise.
	 */
	private void init() {
		mRate = mContext.getResources().getDisplayMetrics().density;

		mZoomImageView = new ZoomView(mContext);
		mZoomImageView.setCallback(new ZoomView.ZoomViewCallback() {

			@Override
			public void onPan(int y) {
				// Shifts the page's top edge by each pan delta, so the page follows the finger
				// vertically.
				setTop(getTop() + y);
			}

			@Override
			public void onPanEnd() {
				// The threshold is a quarter of the height recorded at the last layout: on a 2000
				// pixel page, releasing at top 600 ends the pager, while 400 snaps back to 0.
				if(getTop() > mInitHeight / 4) {
					mCallback.onEnd();
				} else {
					setTop(0);
				}
			}
		});
		addView(mZoomImageView);

		mCheckView = new CheckView(mContext);
		mCheckView.setAreaType(CheckView.CHECK_AREA_TYPE.CHECK_AREA_TYPE_LIST_ZOOM);
		mCheckView.setCallback(new CheckView.CheckViewCallback() {
			@Override
			public void onClick(boolean status) {
				if(mCallback == null) {
					return;
				}

				// Reports the image's section and number, not its pager position.
				mCallback.onCheckClick(mImageInfo.section, mImageInfo.number, status);
			}
		});
		addView(mCheckView);

		mVideoImageView = new ImageView(mContext);
		mVideoImageView.setImageResource(R.drawable.icon_movie);
		mVideoImageView.setVisibility(INVISIBLE);
		addView(mVideoImageView);

		mDownloadedImageView = new ImageView(mContext);
		mDownloadedImageView.setImageResource(R.drawable.icon_dl);
		mDownloadedImageView.setVisibility(INVISIBLE);
		addView(mDownloadedImageView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int size = (int)(50*mRate);
		// Check view is a 50dp square in the top-left corner; both 34dp badges sit 21dp from the
		// top, the downloaded badge 15dp from the right edge and the video badge 57dp from it,
		// leaving an 8dp gap between them.
		mCheckView.layout(0, 0, size, size);

		size = (int)(34*mRate);
		int left = getWidth() - size - (int)(57*mRate);
		int top = (int)(21*mRate);
		mVideoImageView.layout(left, top, left + size, top + size);

		size = (int)(34*mRate);
		left = getWidth() - size - (int)(15*mRate);
		top = (int)(21*mRate);
		mDownloadedImageView.layout(left, top, left + size, top + size);

		// Zoom view fills the page; being added first, it draws beneath the check view and badges.
		mZoomImageView.layout(0, 0, getWidth(), getHeight());

		// Feeds the pan-end threshold; every layout pass resets it to the current height.
		mInitHeight = getHeight();
	}

	/**
	 * Set image information.
	 * 
	 * @param imageInfo
	 *            Image information.
	 */
	public synchronized void setImageInfo(ImageInfo imageInfo) {
		mImageInfo = imageInfo;

		if(mImageInfo.isVideo) {
			mVideoImageView.setVisibility(VISIBLE);
		} else {
			mVideoImageView.setVisibility(INVISIBLE);
		}

		mCheckView.setStatus(mImageInfo.checked);

		if(mImageInfo.downloaded) {
			mDownloadedImageView.setVisibility(VISIBLE);
		} else {
			mDownloadedImageView.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Set image.
	 * 
	 * @param info
	 *            Image information.
	 * @param bitmap
	 *            Bitmap.
	 * @param size
	 *            Image size.
	 */
	public synchronized void setImage(ImageInfo info, Bitmap bitmap, Point size) {
		// Synchronized with setImageInfo so the id comparison sees a complete info; bitmaps for a
		// different image id are ignored.
		if (mImageInfo.imageId != info.imageId) {
			return;
		}
		mZoomImageView.setImage(bitmap);
		mZoomImageView.setBackgroundColor(Color.BLACK);
	}

	public void resetZoom() {
		mZoomImageView.reset();
	}

	/**
	 * Set selectable state.
	 * 
	 * @param isSelectable
	 *            Show check view.
	 */
	public void setSelectable(boolean isSelectable) {
		if(isSelectable) {
			mCheckView.setVisibility(VISIBLE);
		} else {
			mCheckView.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Set callback.
	 * 
	 * @param callback
	 *            Callback.
	 */
	public void setCallback(AlbumPagerAdaper.AlbumPagerAdapterCallback callback) {
		mCallback = callback;
	}
}
