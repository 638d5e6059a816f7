package com.syreria.app.photo_receiver;

/**
 * Per-image data from the camera; only dataSize is a long, and all other sizes and pixel counts
 * are ints.
 */
public class ImageInformation {

    // 画像フォーマット
    // Image Format
    public int format;

    // 画像データサイズ
    // Data size of the image
    public long dataSize;

    // サムネイルフォーマット
    // Thumbnail Format
    public int formatThumbnail;

    // サムネイルデータサイズ
    // Thumbnail data size
    public int dataSizeThumbnail;

    // 横画素
    // Horizontal pixel
    public int pixelWidth;

    // 縦画素
    // Vertical pixel
    public int pixelHeight;

    // サムネイルの横画素
    // Horizontal pixel of the thumbnail
    public int pixelWidthThumbnail;

    // サムネイルの縦画素
    // Vertical pixel of the thumbnail
    public int pixelHeightThumbnail;

    // 向き
    // Orientation
    public int orientation;

    // 画像のステータス
    // Status of the image
    public int realFileFormat;

    // 内部名称(画像付加データのみ有効)
    // Internal Name (for image appending data only)
    public String strInternalName;

    /**
     * Capture date and time, kept as a string rather than as numeric fields.
     */
    public String strCaptureDateTime;


}
