/*
 * Feeds a ViewPager with one AlbumPagerView per ImageInfo, filling each page from a small shared
 * bitmap cache or, on a miss, from a background ImageLoadTask that decodes the file and posts the
 * result to the page. The cache map is shared between the UI thread and the tasks, so every read
 * and write of it holds the map's lock. Pages report check taps and the swipe-to-close gesture
 * through the AlbumPagerAdapterCallback given to the constructor.
 */
package com.syreria.app.remoteshooter.component.album.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.syreria.app.remoteshooter.component.album.ImageInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Album pager adapter.
 * 
 */
public class AlbumPagerAdaper extends PagerAdapter {
	/** Log tag. */
	private static String LOG_TAG = "AlbumPagerAdaper";

	/** Context. */
	private Context mContext;

	/** Image information. */
	private List<ImageInfo> mImageInfos;

	/** Image Map. */
	LinkedHashMap<String, Bitmap> mImageMap;

	/** Image size. */
	private Point mSize;

	/** Selectable or not flag. */
	private boolean mSelectable;

	/** Callback. */
	private AlbumPagerAdapterCallback mCallback;
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context.
	 * @param imageInfos
	 *            Image information.
	 * @param selectable
	 *            Selectable or not.
	 * @param size
	 *            Image size.
	 * @param callback
	 *            Callback.
	 */
	public AlbumPagerAdaper(Context context, List<ImageInfo> imageInfos, boolean selectable, Point size, 
			AlbumPagerAdapterCallback callback) {
		mContext = context;
		mImageInfos = imageInfos;
		mSelectable = selectable;
		// Keeps at most five decoded images.
		mImageMap = new LinkedHashMap<String, Bitmap>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				// The map keeps insertion order, so the sixth put drops the image that was cached
				// first, however recently it was shown.
				return size() > 5;
			}
		};
		mSize = size;
		mCallback = callback;
	}

	@Override
	public int getCount() {
		return mImageInfos.size();
	}

	@Override
	public Object instantiateItem(ViewGroup viewGroup, int position) {
		// The position doubles as the page's tag, and every call builds a fresh view instead of
		// reusing one.
		ImageInfo info = mImageInfos.get(position);
		AlbumPagerView pagerView;
		pagerView = new AlbumPagerView(mContext);
		pagerView.setImageInfo(info);
		pagerView.setTag(position);
		pagerView.setSelectable(mSelectable);
		Bitmap cachedImage;
		synchronized (mImageMap) {
			cachedImage = mImageMap.get(info.imagePath);
		}
		if(cachedImage != null){
			pagerView.setImage(info, cachedImage, mSize);
		}
		else{
			// The page is shown without a bitmap first; the task later calls setImage with the
			// decoded one, which the page ignores if its image id no longer matches.
			pagerView.setImage(info, null, mSize);
			(new ImageLoadTask(mImageMap, info, pagerView, mSize)).execute();
		}
		pagerView.setCallback(mCallback);
		viewGroup.addView(pagerView);

		return pagerView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Update data.
	 * 
	 * @param imageInfos
	 *            Image information.
	 * @param size
	 *            Image size.
	 */
	public void updateData(List<ImageInfo> imageInfos, Point size) {
		// Only replaces the list and size; pages already instantiated keep their previous data.
		mImageInfos = imageInfos;
		mSize = size;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page view itself is the key object returned by instantiateItem, so identity
		// comparison is enough.
		return view == object;
	}

	/**
	 * Async tasks to load image.
	 */
	private static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
		// Image Map.
		private LinkedHashMap<String, Bitmap> mImageMap;

		// Image information.
		private ImageInfo mImageInfo;

		// View to assign image.
		private AlbumPagerView mView;

		// Image size.
		private Point mSize = new Point();

		public ImageLoadTask(LinkedHashMap<String, Bitmap> imageMap, ImageInfo info, AlbumPagerView view, Point size) {
			mImageMap = imageMap;
			mImageInfo = info;
			mView = view;
			// The sampling target is a fixed 1000 by 1000 box; the size argument is not stored.
			mSize.x = 1000;
			mSize.y = 1000;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {
				if (mImageInfo.isVideo) {
					// Video thumbnails are returned without entering the cache, so each video page
					// is decoded again.
					bitmap = ThumbnailUtils.createVideoThumbnail(mImageInfo.imagePath, android.provider.MediaStore.Video.Thumbnails.MINI_KIND);
					if (bitmap == null) {
						return null;
					}
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();

					// check if image is rotated
					if(mImageInfo.getRotate() != 90 && mImageInfo.getRotate() != 270) {
						options.inSampleSize = 1;
						if (mImageInfo.imageSize.x > mImageInfo.imageSize.y) {
							if (mSize.x > mImageInfo.imageSize.x) {
								options.inSampleSize = 1;
							} else {
								options.inSampleSize = mImageInfo.imageSize.x / mSize.x;
							}
						} else {
							if (mSize.y > mImageInfo.imageSize.y) {
								options.inSampleSize = 1;
							} else {
								options.inSampleSize = mImageInfo.imageSize.y / mSize.y;
							}
						}
					} else {
						options.inSampleSize = 1;
						if (mImageInfo.imageSize.x > mImageInfo.imageSize.y) {
							if (mSize.y > mImageInfo.imageSize.x) {
								options.inSampleSize = 1;
							} else {
								options.inSampleSize = mImageInfo.imageSize.x / mSize.y;
							}
						} else {
							if (mSize.x > mImageInfo.imageSize.y) {
								options.inSampleSize = 1;
							} else {
								options.inSampleSize = mImageInfo.imageSize.y / mSize.x;
							}
						}
					}

					options.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeFile(mImageInfo.imagePath, options);

					// rotate image
					bitmap = rotateBitmap(bitmap, mImageInfo.getRotate());

					if (bitmap != null) {
						synchronized (mImageMap) {
							mImageMap.put(mImageInfo.imagePath, bitmap);
						}
					}
				}
			} catch (Exception e) {
				// On an exception the returned bitmap is whatever was last assigned, possibly
				// null, and nothing new is cached.
				Log.e(LOG_TAG, "Load image failed.", e);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread; a null result is passed on too.
			mView.setImage(mImageInfo, bitmap, mSize);
		}

		/**
		 * Rotate image.
		 *
		 * @param bitmap
		 *                Bitmap image.
		 * @param rotation
		 *                Rotation angle.
		 * @return Rotated bitmap.
		 */
		private Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
			// Angle 0 returns the decoded bitmap itself; other angles build a rotated, filtered
			// copy, so a 90 degree turn swaps width and height.
			if (rotation == 0) {
				return bitmap;
			}

			Matrix matrix = new Matrix();
			matrix.setRotate(rotation);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
					.getHeight(), matrix, true);
		}
	}

	/**
	 * Album pager adapter callback.
	 * 
	 */
	public interface AlbumPagerAdapterCallback {
		/**
		 * Check click callback.
		 * 
		 * @param section
		 *            Section.
		 * @param number
		 *            Image number.
		 * @param status
		 *            Check status.
		 */
		public void onCheckClick(int section, int number, boolean status);

		/**
		 * Return to album list.
		 */
		public void onEnd();
	}
}
