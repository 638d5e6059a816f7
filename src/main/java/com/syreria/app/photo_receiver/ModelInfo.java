package com.syreria.app.photo_receiver;

/**
 * @~English
 * The information of model
 * for the data on the D/S extension and camera model.
 *
 * D/S拡張とカメラ機種のデータ用情報
 *
 */
public class ModelInfo {

    /**
     * Lengths of the two fixed-size wide-string buffers below.
     */
    private final int PTP_DSC_GUID = 16;
    private final int PTP_PRODUCT_STRING_MAX = 20;
    private final String UNKNOWN_CAMERA_NAME = "unKnown";

    // VendorExtension Desc
    public char[] vendorExtensionDesc = new char[PTP_DSC_GUID];// wString

    // 機種名
    // Camera model name
    public short[] wProductNameCharCode = new short[PTP_PRODUCT_STRING_MAX];// wString

    /**
     * Starts as the placeholder and setProductName never stores null or empty, so getProductName
     * never returns null.
     */
    private String wProductName = UNKNOWN_CAMERA_NAME;

    public String getProductName() {
        return wProductName;
    }

    /**
     * @~English get product name and replace space to dash. 
     * @~Japanese スペースをダッシュ(-)に置換して返す
     * @return 機種名 replaced product name
     */
    public String getProductNameWithNoSpace() {
        String productName = wProductName;
        // The placeholder is returned unchanged; otherwise each single space becomes a dash, e.g.
        // "A B C" gives "A-B-C" and two spaces give two dashes.
        if (!productName.equals(UNKNOWN_CAMERA_NAME)) {
            productName = productName.replaceAll(" ", "-");
        }
        return productName;
    }

    /**
     * @~English set productname, if productname is null or empty the unknown name is set
     * @~Japanese 商品名を設定する、null または空の場合は不明な機種名を設定する
     *
     * @param wProductName the product name
     */
    public void setProductName(String wProductName) {
        // Null and empty both fall back to the placeholder.
        if (wProductName == null || wProductName.length() == 0) {
            this.wProductName = UNKNOWN_CAMERA_NAME;
        } else {
            this.wProductName = wProductName;
        }
    }
}
