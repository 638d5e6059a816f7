/*
 * Builds date-grouped sections of media items, either from a supplied list or by querying
 * MediaStore. It maps them onto one flat list of adapter positions, where each section takes a
 * header row followed by one row per item. A single shared instance holds all state, and init must
 * run before any other call. initPos rebuilds the position map, the flat item list and the item
 * count, and empties the checked set. Position lookups, page conversions and the checked set all
 * read these structures, so any change to the sections must be followed by initPos.
 */
package com.syreria.app.remoteshooter.component.album;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;

import com.syreria.app.remoteshooter.PhotoGateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SectionInfoManager {
    private static final String LOG_TAG = "SectionInfoManager";

    /**
     * Row types returned by getTypeFormPos: a section header row or an item cell.
     */
    public static final int SECTION = 0;
    public static final int CELL    = 1;

    /**
     * Created eagerly when the class loads; getShared returns this one instance.
     */
    private static SectionInfoManager mShared = new SectionInfoManager();

    private Context mContext;
    private List<SectionInfo> mSectionInfos;
    /**
     * Maps each section's header position to its section, so a key that is present means that row
     * is a header.
     */
    private Map<Integer, SectionInfo> mSectionInfoPos = new HashMap<>();
    /**
     * Every item in section order; an index into this list is the page number used by getPage and
     * pageToPosition.
     */
    private List<ImageInfo> mImageInfos = new ArrayList<>();

    private int mItemCount = 0;

    /**
     * Checked items. ImageInfo equality uses imageId only, so two objects with the same id count
     * once. initPos empties this set.
     */
    public Set<ImageInfo> checkedImageInfo = new HashSet<>();


    private SectionInfoManager() {}

    public static SectionInfoManager getShared() {
        return mShared;
    }

    /**
     * Uses the given list as the live section list, without copying it, and recomputes positions.
     */
    public synchronized void init(Context context, List<SectionInfo> sectionInfos) {
        mContext         = context;
        mSectionInfos    = sectionInfos;

        initPos();
    }

    public synchronized void init(Context context) {
        mContext         = context;
        // Loads from MediaStore on the calling thread, so this call blocks for the whole query and
        // all image-header reads.
        mSectionInfos    = loadImage();
        initPos();
    }

    public synchronized void clear(Context context) {
        // Only the context that last called init may clear, so a different screen cannot wipe data
        // it did not load.
        if (mContext != context) {
            return;
        }

        mSectionInfos.clear();
        mSectionInfoPos.clear();
        mImageInfos.clear();
        checkedImageInfo.clear();
    }

    private void initPos() {
        mItemCount = 0;

        mSectionInfoPos.clear();
        mImageInfos.clear();
        checkedImageInfo.clear();

        int pos = 0;
        for (SectionInfo sectionInfo : mSectionInfos) {
            sectionInfo.startPosition = pos;
            // Worked example: sections with 3 and 2 items. A gets start 0 and end 4 (header 0,
            // items 1 to 3), and B gets start 4 and end 7 (header 4, items 5 and 6). End is
            // exclusive, and the total count is 7.
            sectionInfo.endPosition   = sectionInfo.startPosition + sectionInfo.imageInfos.size() + 1; // +1/section
            pos = sectionInfo.endPosition;

            mItemCount += (sectionInfo.imageInfos.size() + 1); // +1/section

            mSectionInfoPos.put(sectionInfo.startPosition, sectionInfo);

            for (ImageInfo imageInfo : sectionInfo.imageInfos) {
                mImageInfos.add(imageInfo);
            }
        }
    }

    /**
     * Appends to the end of the given section, so the item's number is the previous size. Because
     * initPos runs, every later section shifts by one and the checked set is emptied.
     */
    public int addImageInfo(int section, ImageInfo imageInfo) {
        SectionInfo sectionInfo = mSectionInfos.get(section);

        imageInfo.number = sectionInfo.imageInfos.size();
        sectionInfo.imageInfos.add(imageInfo);

        initPos();

        // Returns the new item's row: with start 0 and 3 items before it, the item becomes number
        // 3 at position 0 + 4 = 4.
        return sectionInfo.startPosition + sectionInfo.imageInfos.size();
    }

    public int getSectionInfoPosition(int section) {
        SectionInfo sectionInfo = mSectionInfos.get(section);

        return sectionInfo.startPosition;
    }

    public int getImageInfoPosition(int section, int number) {
        SectionInfo sectionInfo = mSectionInfos.get(section);

        // The +1 skips the section's header row; number 0 in a section starting at 4 sits at 5.
        return sectionInfo.startPosition + number + 1;
    }

    public List<SectionInfo> getSectionInfos() { return mSectionInfos; }
    public List<ImageInfo> getImageInfos() {
        return mImageInfos;
    }

    public int getPage(int section, int number) {
        SectionInfo sectionInfo = mSectionInfos.get(section);

        // startPosition counts one header per earlier section, so subtracting the section index
        // leaves the flat item index. Section 1 starting at 4 with number 0 gives 3, right after
        // the 3 items of section 0. This relies on section being the list index.
        int index = sectionInfo.startPosition - section + number;

        return index;
    }
    /**
     * Inverse of getPage, using the item's own section and number fields. Page 3 in the example
     * above gives 4 + 0 + 1 = 5; a page outside the item list throws.
     */
    public int pageToPosition(int page) {
        ImageInfo imageInfo = mImageInfos.get(page);

        return getImageInfoPosition(imageInfo.section, imageInfo.number);
    }


    int getTypeFormPos(int pos) {
        if (mSectionInfoPos.containsKey(pos)) {
            return SECTION;
        }
        else {
            return CELL;
        }
    }

    SectionInfo getSectionFromPos(int pos) {
        return mSectionInfoPos.get(pos);
    }

    /**
     * Header rows and positions past the last section return null.
     */
    ImageInfo getImageInfoFromPos(int pos) {
        if (getTypeFormPos(pos) == SECTION) {
            return null;
        }

        for (SectionInfo sectionInfo : mSectionInfos) {
            // The first section whose exclusive end lies past pos holds the item. Subtracting the
            // start and the header gives its index, so pos 5 in a section spanning 4 to 7 gives
            // item 0.
            if (pos < sectionInfo.endPosition) {
                return sectionInfo.imageInfos.get(pos - sectionInfo.startPosition - 1);
            }
        }

        return null;
    }

    int getItemCount() {
        return mItemCount;
    }

    private List<SectionInfo> loadImage() {
        List<SectionInfo> sectionInfos = new ArrayList<>();

        try {
            long time;
            String section;
            SectionInfo sectionInfo = new SectionInfo();

            // Searches the external volume's Files table, so images and videos come back from one
            // query.
            Uri mediaUri = MediaStore.Files.getContentUri("external");

            String[] projection = {
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns._ID
            };

            ContentResolver cr = mContext.getContentResolver();
            int number = 0;
            String lastSection = "";
            // Formats with the default locale; DATE_ADDED is in seconds, hence the multiplication
            // by 1000 below.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            // SDカード対応
            for (int volume = 0; volume < 2; volume++) {

                // The folder pattern is bound as the LIKE argument, where % matches any prefix or
                // suffix, so any path containing the folder segment matches.
                String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                        " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO +
                        ") AND " +
                        MediaStore.Files.FileColumns.DATA + " LIKE ?";

                String path = "";
                if (PhotoGateUtil.isSaveSDCard()) {
                    if (volume == 0) {
                        path = "%" + Environment.DIRECTORY_DCIM + "/Camera Remote/%";
                    } else {
                        path = "%/fujifilm/Camera Remote(SD)/%";
                    }
                } else {
                    if (volume == 0) {
                        path = "%" + PhotoGateUtil.RECEIVE_FOLDER + "/%";
                    } else {
                        path = "%" + PhotoGateUtil.RECEIVE_FOLDER_ANDROID10 + "/%";
                    }
                }

                Cursor c = cr.query(mediaUri,
                        projection,
                        selection,
                        new String[]{path},
                        MediaStore.Files.FileColumns.DATE_ADDED + " desc");

                // A null cursor skips that pass only; the other pass still runs.
                if (c == null) {
                    continue;
                }
                // On an empty cursor isAfterLast is true at once, so the loop below adds nothing.
                c.moveToFirst();

                // ボリュームごとに初期化
                sectionInfo = new SectionInfo();
                lastSection = "";
                number = 0;

                for (; ; ) {
                    if (c.isAfterLast()) {
                        break;
                    }

                    time = c.getLong(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED));

                    // The section key is a formatted calendar day, so items from the same day
                    // share a section; rows arrive newest first, so a new key usually means an
                    // older day.
                    section = DateUtils.formatDateTime(mContext, time * 1000, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);

                    PhotoGateUtil.writeLogBuildTypeDebug(String.format("[ loadImage ] date         = %s", String.valueOf(time)));
                    PhotoGateUtil.writeLogBuildTypeDebug(String.format("[ loadImage ] section name = %s", section));

                    // The search by name runs only when the day changes. If the day already has a
                    // section, from either pass, numbering continues from that section's current
                    // size.
                    if (section.compareTo(lastSection) != 0) {
                        // new Section ?
                        boolean isNewSection = true;
                        for (SectionInfo s : sectionInfos) {
                            if (s.name.compareTo(section) == 0) {
                                isNewSection = false;
                                number = s.imageInfos.size();
                                sectionInfo = s;
                                break;
                            }
                        }
                        if (isNewSection) {
                            number = 0;
                            sectionInfo = new SectionInfo();
                            // The id is the list index at creation; it is reassigned after sorting
                            // below.
                            sectionInfo.id = sectionInfos.size();
                            // The section takes the date of the first row seen for it, which is
                            // its newest item from that pass.
                            sectionInfo.date = time;
                            sectionInfo.name = DateUtils.formatDateTime(mContext, time * 1000, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
                            sectionInfos.add(sectionInfo);
                        }

                        lastSection = section;
                    }

                    // Column indexes are looked up for every row; getColumnIndex returns -1 for a
                    // missing column, unlike getColumnIndexOrThrow.
                    int image_id = c.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    int image_type_id = c.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                    int id_size = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE);

                    ImageInfo imageInfo = new ImageInfo();

                    imageInfo.number = number;
                    imageInfo.section = sectionInfo.id;
                    imageInfo.isVideo = (c.getInt(image_type_id) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
                    if (imageInfo.isVideo == true) {
                        // Videos and images get Uris under different content tables, so thumbnails
                        // can be loaded for each kind.
                        imageInfo.imageUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getInt(image_id));    // 画像ID（サムネイル取得用）
                    }
                    else {
                        imageInfo.imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getInt(image_id));    // 画像ID（サムネイル取得用）
                    }
                    imageInfo.imageId = c.getInt(image_id);                                           // 画像ID
                    imageInfo.imagePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)); // パス取得
                    imageInfo.size = c.getInt(id_size);                                            // ファイルサイズ
                    imageInfo.date = time;                                                           // 作成日付
                    imageInfo.createDate = simpleDateFormat.format(new Date(time * 1000));

                    if (imageInfo.isVideo == true) {
                        // 動画は画像サイズを取得しない

                    } else {
                        InputStream is = null;
                        try {
                            // 画像サイズ
                            is = cr.openInputStream(Uri.fromFile(new File(imageInfo.imagePath)));
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            // Bounds-only decoding reads just the header for width and height
                            // without allocating pixels; if the file is not found, the size stays
                            // 0 by 0.
                            opt.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is, null, opt);
                            imageInfo.imageSize.x = opt.outWidth;
                            imageInfo.imageSize.y = opt.outHeight;
                        } catch (FileNotFoundException e) {
                            Log.e(LOG_TAG, "get image info failed.", e);
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException ex) {
                                    // nop
                                }
                            }
                        }

                        // 回転角度は参照時に取得する
                        imageInfo.setRotate(ImageInfo.INIT_ROTATE);
                    }

                    sectionInfo.imageInfos.add(imageInfo);

                    number++;

                    c.moveToNext();
                }
                PhotoGateUtil.writeLogBuildTypeDebug("[ loadImage ]<-------- finish");

                c.close();
            } // for volume

            // sort
            for (SectionInfo s : sectionInfos) {
                // Merging two passes can interleave dates inside a section, so each section's
                // items are sorted newest first again.
                Collections.sort(s.imageInfos, ImageInfoComparator);
            }

            Collections.sort(sectionInfos, SectionInfoComparator);

            int position = 0;
            // After sorting, ids become list indexes again and item numbers restart from 0 in each
            // section, because getImageInfoPosition and getPage treat them as indexes.
            for (SectionInfo s : sectionInfos) {
                s.id = position++;

                int num = 0;

                for (ImageInfo i : s.imageInfos) {
                    i.number = num++;
                }
            }
        } catch (Exception e) {
            // Any failure ends loading, but the sections collected before it are still returned.
            PhotoGateUtil.writeLog(LOG_TAG, e);
        }

        return sectionInfos;
    }

    private int getImageRotate(String imagePath) {
        int ret = 0;

        if (imagePath.toLowerCase().endsWith(".jpg") || imagePath.toLowerCase().endsWith(".jpeg")) {
            try {
                ExifInterface exifInterface = new ExifInterface(imagePath);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:        ret =   0;         break;
                    case ExifInterface.ORIENTATION_ROTATE_90:     ret =   90;        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:    ret =   180;       break;
                    case ExifInterface.ORIENTATION_ROTATE_270:    ret =   270;       break;
                    default: break;
                }
            }
            catch (IOException e) {
                PhotoGateUtil.writeLog(LOG_TAG, e);
            }
        }

        return ret;
    }

    /**
     * Orders newest first: an older o1 returns 1, so it sorts after o2. Equal dates return 0 and
     * keep their order, since Collections.sort is stable.
     */
    Comparator<ImageInfo> ImageInfoComparator = new Comparator<ImageInfo>() {
        @Override
        public int compare(ImageInfo o1, ImageInfo o2) {
            if (o1.date < o2.date) {
                return 1;
            }
            if (o1.date == o2.date) {
                return 0;
            }
            return -1;
        }
    };

    /**
     * Applies the same newest-first rule to section dates.
     */
    Comparator<SectionInfo> SectionInfoComparator = new Comparator<SectionInfo>() {
        @Override
        public int compare(SectionInfo o1, SectionInfo o2) {
            if (o1.date < o2.date) {
                return 1;
            }
            if (o1.date == o2.date) {
                return 0;
            }
            return -1;
        }
    };

}
