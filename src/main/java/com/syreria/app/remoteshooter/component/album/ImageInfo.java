/*
 * Holds the metadata for one media item in the album: its place (section and number), MediaStore
 * id and content Uri, file path, date, size and pixel dimensions. Rotation is read lazily: the
 * first time getRotate finds the INIT_ROTATE marker, it reads the file's EXIF orientation and
 * keeps the result. Equality and hash depend only on imageId, so hash sets collapse items that
 * share an id.
 */
package com.syreria.app.remoteshooter.component.album;

import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;

import com.syreria.app.remoteshooter.PhotoGateUtil;

import java.io.IOException;

public class ImageInfo {
    private final String    LOG_TAG = ImageInfo.class.getName();

    /**
     * Marker meaning the rotation has not been read yet; getRotate replaces it on first use.
     */
    public static int INIT_ROTATE = -1;

    public int     section    = 0;                 // セクション番号
    public int     imageId;                       // 画像のID
    public int     number     = 0;                 // 画像表示順番号
    public Uri     imageUri;                      // サムネイル取得用URI
    public boolean isVideo    = false;             // 動画
    public String  imagePath  = "";                // 画像パス
    public long    date;                          // 作成日付
    public String  createDate = "";                // 作成日付
    public int     size;                          // 画像ファイルサイズ
    public Point   imageSize  = new Point();      // 画像サイズ
    private int    rotate     = INIT_ROTATE;        // 回転角度

    public boolean checked = false;               // 選択されたか
    public boolean downloaded = false;            // ダウンロードされたか


    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public int getRotate() {
        if (this.rotate == INIT_ROTATE) {
            // The computed value is cached, including 0 after a failed read, so the file is opened
            // at most once unless setRotate restores the marker.
            this.rotate = getImageRotate(this.imagePath);
        }
        return this.rotate;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only imageId, so hash-based sets stay consistent.
        return imageId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ImageInfo) {
            if (this.imageId == ((ImageInfo)obj).imageId) {
                return true;
            }
        }
        return false;
    }

    private int getImageRotate(String imagePath) {
        int ret = 0;

        // Only .jpg or .jpeg paths, in any letter case, are read; every other file, including the
        // default empty path, reports 0.
        if (imagePath.toLowerCase().endsWith(".jpg") || imagePath.toLowerCase().endsWith(".jpeg")) {
            try {
                ExifInterface exifInterface = new ExifInterface(imagePath);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:        ret =   0;         break;
                    case ExifInterface.ORIENTATION_ROTATE_90:     ret =   90;        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:    ret =   180;       break;
                    case ExifInterface.ORIENTATION_ROTATE_270:    ret =   270;       break;
                    // Flipped, transposed and undefined orientations fall through here and report
                    // 0.
                    default: break;
                }
            }
            catch (IOException e) {
                PhotoGateUtil.writeLog(LOG_TAG, e);
            }
        }

        return ret;
    }
}
