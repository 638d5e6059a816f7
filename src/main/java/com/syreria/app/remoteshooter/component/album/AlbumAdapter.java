/*
 * Feeds a RecyclerView with two row kinds taken from a SectionInfoManager: type 0 section headers
 * and type 1 image cells. Binding a cell shows its cached square thumbnail at once. If none is
 * cached, it clears the cell and starts an ImageLoadTask, which decodes, center-crops and rotates
 * the picture or video frame off the main thread. The task stores the result in a shared,
 * size-limited LinkedHashMap and hands it back to the cell. Running tasks are tracked by image id,
 * so recycling a cell or calling cancelAllLoadImageTask stops them. Clicks on headers and cells
 * are forwarded to one optional AlbumAdapterCallback.
 */
package com.syreria.app.remoteshooter.component.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Background job for one cell. It holds the adapter's cache map and writes to it under the
     * map's own lock, the same lock onBindViewHolder reads under.
     */
    private static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private LinkedHashMap<String, Bitmap> mImageMap;
        private AlbumGridCellView mCellView;
        private ImageInfo mImageInfo;
        private int mThumbSize;

        public ImageLoadTask(LinkedHashMap<String, Bitmap> imageMap, ImageInfo imageInfo, AlbumGridCellView cellView, int thumbSize) {
            mImageMap = imageMap;
            mImageInfo = imageInfo;
            mCellView = cellView;
            mThumbSize = thumbSize;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // A task cancelled before it starts does no decoding; AsyncTask then calls onCancelled
            // instead of onPostExecute, so the cell is left untouched.
            if (isCancelled()) {
                return null;
            }

            Bitmap bitmap = null;
            try {
                if (mImageInfo.isVideo) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(
                            mImageInfo.imagePath, MediaStore.Images.Thumbnails.MINI_KIND);
                    if (bitmap == null) {
                        return null;
                    }

                    int offsetX = 0;
                    int offsetY = 0;
                    int cropSize = mThumbSize;
                    // Center-crops the frame to a square of its shorter side, so the starting
                    // mThumbSize is always overwritten. For example, a 320x240 frame gives offsetX
                    // 40 and a 240x240 result.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        offsetX = (bitmap.getWidth() - bitmap.getHeight()) / 2;
                        cropSize = bitmap.getHeight();
                    } else {
                        offsetY = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                        cropSize = bitmap.getWidth();
                    }
                    bitmap = Bitmap.createBitmap(bitmap, offsetX, offsetY, cropSize, cropSize, null, true);

                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize is the integer ratio of one image side to the thumbnail size,
                    // or 1 when the thumbnail is larger. For a 90 or 270 rotation the longer side
                    // is used, otherwise the shorter. Example: an unrotated 4000x3000 image with
                    // mThumbSize 360 gives 3000 / 360 = 8, so the decoder returns about 500x375.
                    if (mImageInfo.getRotate() == 90 || mImageInfo.getRotate() == 270) {
                        if (mImageInfo.imageSize.x > mImageInfo.imageSize.y) {
                            if (mThumbSize > mImageInfo.imageSize.x) {
                                options.inSampleSize = 1;
                            } else {
                                options.inSampleSize = mImageInfo.imageSize.x / mThumbSize;
                            }
                        } else {
                            if (mThumbSize > mImageInfo.imageSize.y) {
                                options.inSampleSize = 1;
                            } else {
                                options.inSampleSize = mImageInfo.imageSize.y / mThumbSize;
                            }
                        }
                    } else {
                        if (mImageInfo.imageSize.x > mImageInfo.imageSize.y) {
                            if (mThumbSize > mImageInfo.imageSize.y) {
                                options.inSampleSize = 1;
                            } else {
                                options.inSampleSize = mImageInfo.imageSize.y / mThumbSize;
                            }
                        } else {
                            if (mThumbSize > mImageInfo.imageSize.x) {
                                options.inSampleSize = 1;
                            } else {
                                options.inSampleSize = mImageInfo.imageSize.x / mThumbSize;
                            }
                        }
                    }
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(mImageInfo.imagePath, options);

                    int offsetX = 0;
                    int offsetY = 0;
                    int cropSize = 0;
                    // Crops a centered square that is mThumbSize wide when both sides reach it,
                    // otherwise the size of the shorter side. Continuing the 500x375 example, 360
                    // <= 375, so offsetX = 70, offsetY = 7 and the crop is 360x360.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        if (mThumbSize > bitmap.getHeight()) {
                            offsetX = (bitmap.getWidth() - bitmap.getHeight())/2;
                            cropSize = bitmap.getHeight();
                        } else {
                            offsetX = (bitmap.getWidth() - mThumbSize) / 2;
                            offsetY = (bitmap.getHeight() - mThumbSize) / 2;
                            cropSize = mThumbSize;
                        }
                    } else {
                        if (mThumbSize > bitmap.getWidth()) {
                            offsetY = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                            cropSize = bitmap.getWidth();
                        } else {
                            offsetX = (bitmap.getWidth() - mThumbSize) / 2;
                            offsetY = (bitmap.getHeight() - mThumbSize) / 2;
                            cropSize = mThumbSize;
                        }
                    }
                    bitmap = Bitmap.createBitmap(bitmap, offsetX, offsetY, cropSize, cropSize, null, true);
                    // Rotation comes after cropping, so only the square crop is rotated and it
                    // stays square.
                    bitmap = rotateBitmap(bitmap, mImageInfo.getRotate());
                }

                // Inserting may evict the eldest cached thumbnail through removeEldestEntry, set
                // up in the adapter constructor.
                synchronized (mImageMap) {
                    mImageMap.put(mImageInfo.imagePath, bitmap);
                }

            } catch (Exception e) {
                // Any failure, including an exception from a file that cannot be decoded, is only
                // logged. Nothing is cached, and the task returns the bitmap as it stood at that
                // point, which can be null.
                Log.e(LOG_TAG, "Image load failed.", e);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread; setImage drops the bitmap if the cell has since been
            // rebound to a different image id.
            mCellView.setImage(mImageInfo, bitmap);
        }

        /**
         * A rotation of 0 returns the input unchanged; any other angle rebuilds the bitmap through
         * a rotation matrix with filtering.
         */
        private Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
            if (rotate == 0) {
                return bitmap;
            } else {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotate);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
    }

    private static String LOG_TAG = "AlbumAdapter";

    /**
     * Wraps a SectionView and forwards its check clicks to the adapter's callback. The callback is
     * read at click time, so setCallback may be called after holders exist; with no callback the
     * click is ignored.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        AlbumAdapter mParent;
        SectionView view;

        public SectionViewHolder(View itemView, AlbumAdapter parent) {
            super(itemView);

            mParent = parent;
            view = (SectionView) itemView;

            view.setCallback(new SectionView.SectionViewCallback() {
                @Override
                public void onClick(int section, boolean checked) {
                    if (mParent.mCallback == null) {
                        return;
                    }
                    mParent.mCallback.onSectionCheckClick(section, checked);
                }
            });
        }
    }

    /**
     * Same forwarding for grid cells, for both check-mark clicks and whole-cell clicks. Each
     * carries the section and number from the cell's bound ImageInfo.
     */
    public static class GridCellViewHolder extends RecyclerView.ViewHolder {
        AlbumAdapter mParent;
        AlbumGridCellView view;

        public GridCellViewHolder(View itemView, AlbumAdapter parent) {
            super(itemView);

            mParent = parent;
            view = (AlbumGridCellView) itemView;

            view.setCallback(new AlbumGridCellView.AlbumGridCellViewCallback() {
                @Override
                public void onCheckClick(int section, int number, boolean checked) {
                    if (mParent.mCallback == null) {
                        return;
                    }
                    mParent.mCallback.onCellCheckClick(section, number, checked);
                }

                @Override
                public void onCellClick(int section, int number) {
                    if (mParent.mCallback == null) {
                        return;
                    }
                    mParent.mCallback.onCellClick(section, number);
                }
            });
        }
    }

    public interface AlbumAdapterCallback {
        void onSectionCheckClick(int section, boolean checked);
        void onCellCheckClick(int section, int number, boolean checked);
        void onCellClick(int section, int number);
    }

    private Context mContext;
    private boolean mIsShowSection;
    private boolean mIsSelectable;
    private boolean mIsSwitchable;
    private int mCols;
    private int mThumbSize;
    private AlbumAdapterCallback mCallback;
    /**
     * Thumbnail cache keyed by image path, shared with every ImageLoadTask and guarded by
     * synchronizing on the map itself.
     */
    private LinkedHashMap<String, Bitmap> mImageMap;
    private SectionInfoManager mSectionInfoManager;
    /**
     * Holds the latest task started for each image id. Entries are removed only when a cell is
     * recycled or cancelAllLoadImageTask runs, so finished tasks stay until then.
     */
    private Map<Integer, ImageLoadTask> mImageLoadTaskMap = new HashMap<Integer, ImageLoadTask>();

    private synchronized Map<Integer, ImageLoadTask> getImageLoadTaskMap() {
        return mImageLoadTaskMap;
    }

    public AlbumAdapter(Context context, SectionInfoManager sectionInfoManager, boolean showSection,
                        boolean isSelectable, boolean isSwitchable, int cols, final int cacheSize) {
        mContext = context;
        mSectionInfoManager = sectionInfoManager;
        mIsShowSection = showSection;
        mIsSelectable = isSelectable;
        mIsSwitchable = isSwitchable;
        mCols = cols;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Thumbnails target one column's width in pixels, e.g. 1080 / 3 = 360; cols must be
        // non-zero.
        mThumbSize = width / mCols;

        // A default LinkedHashMap keeps insertion order, so when a put makes the size exceed
        // cacheSize, the oldest inserted thumbnail is dropped. For example, with cacheSize 100 the
        // 101st put removes the first.
        mImageMap = new LinkedHashMap<String, Bitmap>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                return (size() > cacheSize);
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        View view;
        // Type 0 builds a section header and type 1 a grid cell; any other type leaves the holder
        // null.
        switch (viewType) {
            case 0: // section
                view = new SectionView(mContext);
                viewHolder = new SectionViewHolder(view, this);
                break;
            case 1: // cell
                view = new AlbumGridCellView(mContext, mCols);
                viewHolder = new GridCellViewHolder(view, this);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // A non-empty payload is treated as a check-state change, and its first element must be a
        // Boolean. Only the check mark is updated, without rebinding or reloading the thumbnail.
        if (!payloads.isEmpty()) {
            int viewType = getItemViewType(position);
            switch(viewType) {
                case 0: // section
                    SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                    sectionViewHolder.view.setCheckStatus((Boolean) payloads.get(0));
                    break;
                case 1: // cell
                    AlbumAdapter.GridCellViewHolder cellViewHolder = (AlbumAdapter.GridCellViewHolder) holder;
                    cellViewHolder.view.setCheckStatus((Boolean) payloads.get(0));
                    break;
            }
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch(viewType) {
            case 0: // section
                SectionInfo sectionInfo = mSectionInfoManager.getSectionFromPos(position);
                // A null lookup leaves the recycled view showing its previous contents.
                if (sectionInfo != null) {
                    SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                    sectionViewHolder.view.setSectionInfo(sectionInfo);
                    sectionViewHolder.view.setSelectable(mIsSelectable);
                    sectionViewHolder.view.setSwitchable(mIsSwitchable);
                    sectionViewHolder.view.setShow(mIsShowSection);
                }
                break;
            case 1: // cell
                ImageInfo imageInfo = mSectionInfoManager.getImageInfoFromPos(position);
                if (imageInfo != null) {
                    GridCellViewHolder cellViewHolder = (GridCellViewHolder) holder;
                    cellViewHolder.view.setImageInfo(imageInfo);
                    cellViewHolder.view.setSelectable(mIsSelectable);
                    boolean cached;
                    Bitmap cachedBitmap;
                    // Both lookups happen under the cache lock, so a background put or eviction
                    // cannot fall between them.
                    synchronized (mImageMap) {
                        cached = mImageMap.containsKey(imageInfo.imagePath);
                        cachedBitmap = mImageMap.get(imageInfo.imagePath);
                    }
                    if (cached) {
                        cellViewHolder.view.setImage(imageInfo, cachedBitmap);
                    } else {
                        // Clearing first keeps a recycled cell from showing the previous image
                        // while the new one loads. The task is registered under the image id that
                        // onViewRecycled later reads back from the view's id field.
                        cellViewHolder.view.setImage(imageInfo, null);
                        ImageLoadTask task
                                = new ImageLoadTask(mImageMap, imageInfo, cellViewHolder.view, mThumbSize);
                        getImageLoadTaskMap().put(imageInfo.imageId, task);
                        task.execute();
                    }
                }
                break;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof AlbumAdapter.GridCellViewHolder) {
            AlbumAdapter.GridCellViewHolder viewHolder = (AlbumAdapter.GridCellViewHolder) holder;
            // view.id was set to the bound imageId in setImageInfo, so this finds the task started
            // for the image this holder last showed. cancel(true) also interrupts it if it is
            // running.
            ImageLoadTask task = getImageLoadTaskMap().get(viewHolder.view.id);
            if (task != null) {
                task.cancel(true);
                getImageLoadTaskMap().remove(viewHolder.view.id);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        int viewType = getItemViewType(position);

        // Every type other than 0 is treated as an image row.
        if(viewType == 0){
            return mSectionInfoManager.getSectionFromPos(position).id;
        }else{
            return mSectionInfoManager.getImageInfoFromPos(position).imageId;
        }
    }

    @Override
    public int getItemCount() {
        return mSectionInfoManager.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mSectionInfoManager.getTypeFormPos(position);
    }

    public void cancelAllLoadImageTask() {
        // Cancels every tracked task, then clears the map after the loop, since removing entries
        // while iterating its key set would throw ConcurrentModificationException.
        if (getImageLoadTaskMap().size() != 0) {
            Set<Integer> keySet = getImageLoadTaskMap().keySet();
            Iterator<Integer> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                int id = (int)iterator.next();
                ImageLoadTask task = getImageLoadTaskMap().get(id);
                if (task != null) {
                    task.cancel(true);
                }
            }
            getImageLoadTaskMap().clear();
        }
    }

    /**
     * May be null; each forwarding path in the view holders checks for null before calling.
     */
    public void setCallback(AlbumAdapterCallback callback) {
        mCallback = callback;
    }
}
