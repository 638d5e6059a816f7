/*
 * Holds one camera model's registration data: its order within a category, up to two category
 * numbers (0 for none), names for display and for sending to the camera, an image file name,
 * several strings, and flags for each supported feature. Beyond plain getters and setters, clone
 * gives a field-by-field copy, getCameraSendProductName adjusts one specific name, and
 * isSupportBLEFunction combines four of the flags.
 */
package com.syreria.app.remoteshooter.camera_registration;

public class CameraInfo implements Cloneable{

    private int recordVersion;

    // カテゴリ内の順番
    private int orderNumber;

    // カテゴリ1（カテゴリ無しは0）
    private int category1 = 0;

    // カテゴリ2（カテゴリ無しは0）
    private int category2 = 0;

    // 商品名
    private String productName;

    /**
     * Name handed out for sending to the camera; getCameraSendProductName applies its one
     * adjustment.
     */
    private String cameraSendProductName;

    private String cameraSendBLEProductName;

    // ファイル名
    private String imageFileName;

    // カメラ付属機能対応プロパティ
    // カメラ内PhotoReceiver機能の有無
    private boolean bSupportPhotoReceiverFunc;
    // カメラ内PhotoViewer機能の有無
    private boolean bSupportPhotoViewerFunc;
    // カメラGPS機能(GPS assistData送信機能)の有無
    private boolean bSupportGPSAssistFunc;
    // カメラのリモート機能(js要求によるコマンド制御通信による機能)の有無
    private boolean bSupportRemoteFunc;
    private String xAppSupportVersion;

    private String re_later;
    private String re_earlier;

    //BLE用カメラアプリ付属機能対応プロパティ
    //BLE通信によるリモートレリーズ機能の有無
    private boolean bSupportRemoteReleaseFunc;
    //BLE通信によるリモート位置情報時刻同期機能の有無
    private boolean bSupportSyncDateLocationFunc;
    //ＢＬＥ通信による取り置き転送機能
    private boolean bSupportReservedPhotoRcvFunc;
    // カメラにてリモートファームウェアアップデート対応機能の有無
    private boolean bSupportRemoteFWUPFunc;
    // スマートフォンなどからのSDカード抜き差し検知によって保留か転送かを行う機能
    private boolean bSupportSDHotSwapFunc;


    /**
     * Only re_later and re_earlier start as empty strings; the other strings start null and the
     * flags false.
     */
    public CameraInfo() {
        re_later = "";
        re_earlier = "";

    }

    /**
     * Object.clone copies every field, sharing the String references, which is enough since
     * strings cannot change. If cloning fails, the trace is printed and a fresh default instance
     * is returned.
     */
    public CameraInfo clone() {
        CameraInfo cameraInfo = new CameraInfo();
        try {
            cameraInfo = (CameraInfo) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cameraInfo;
    }

    public int getRecordVersion() {
        return recordVersion;
    }

    public void setRecordVersion(int recordVersion) {
        this.recordVersion = recordVersion;
    }

    /**
     * Sort key for CameraInfoComparator, which places larger numbers first.
     */
    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getCategory1() {
        return category1;
    }

    public void setCategory1(int category1) {
        this.category1 = category1;
    }

    public int getCategory2() {
        return category2;
    }

    public void setCategory2(int category2) {
        this.category2 = category2;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getCameraSendProductName() {
        // For one exact model name, a trailing space is appended to the stored field itself;
        // afterwards the name no longer matches, so the space is added only once.
        if ("FinePix XP140 XP141".compareTo(cameraSendProductName) == 0) {
            cameraSendProductName = cameraSendProductName + " ";
        }

        return cameraSendProductName;
    }

    public void setCameraSendProductName(String name) {
        cameraSendProductName = name;
    }

    public String getCameraSendBLEProductName() {
        return cameraSendBLEProductName;
    }

    public void setCameraSendBLEProductName(String name) {
        cameraSendBLEProductName = name;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public boolean isbSupportPhotoReceiverFunc() {
        return bSupportPhotoReceiverFunc;
    }

    public void setbSupportPhotoReceiverFunc(boolean bSupportPhotoReceiverFunc) {
        this.bSupportPhotoReceiverFunc = bSupportPhotoReceiverFunc;
    }

    public boolean isbSupportPhotoViewerFunc() {
        return bSupportPhotoViewerFunc;
    }

    public void setbSupportPhotoViewerFunc(boolean bSupportPhotoViewerFunc) {
        this.bSupportPhotoViewerFunc = bSupportPhotoViewerFunc;
    }

    public boolean isbSupportGPSAssistFunc() {
        return bSupportGPSAssistFunc;
    }

    public void setbSupportGPSAssistFunc(boolean bSupportGPSAssistFunc) {
        this.bSupportGPSAssistFunc = bSupportGPSAssistFunc;
    }

    public boolean isbSupportRemoteFunc() {
        return bSupportRemoteFunc;
    }

    public void setbSupportRemoteFunc(boolean bSupportRemoteFunc) {
        this.bSupportRemoteFunc = bSupportRemoteFunc;
    }

    public boolean isbSupportSyncDateLocationFunc() {
        return bSupportSyncDateLocationFunc;
    }

    public void setbSupportSyncDateLocationFunc(boolean bSupportSyncDateLocationFunc) {
        this.bSupportSyncDateLocationFunc = bSupportSyncDateLocationFunc;
    }

    public boolean isbSupportReservedPhotoRcvFunc() {
        return bSupportReservedPhotoRcvFunc;
    }

    public void setbSupportReservedPhotoRcvFunc(boolean bSupportReservedPhotoRcvFunc) {
        this.bSupportReservedPhotoRcvFunc = bSupportReservedPhotoRcvFunc;
    }

    public boolean isbSupportRemoteReleaseFunc() {
        return bSupportRemoteReleaseFunc;
    }

    public void setbSupportRemoteReleaseFunc(boolean bSupportRemoteReleaseFunc) {
        this.bSupportRemoteReleaseFunc = bSupportRemoteReleaseFunc;
    }

    public boolean isbSupportRemoteFWUPFunc() {
        return bSupportRemoteFWUPFunc;
    }

    public void setbSupportRemoteFWUPFunc(boolean bSupportRemoteFWUPFunc) {
        this.bSupportRemoteFWUPFunc = bSupportRemoteFWUPFunc;
    }

    public boolean isbSupportSDHotSwapFunc() {
        return bSupportSDHotSwapFunc;
    }

    public void setbSupportSDHotSwapFunc(boolean bSupportSDHotSwapFunc) {
        this.bSupportSDHotSwapFunc = bSupportSDHotSwapFunc;
    }

    public String getXAppSupportVersion() {
        return xAppSupportVersion;
    }

    public void setXAppSupportVersion(String xAppSupportVersion) {
        this.xAppSupportVersion = xAppSupportVersion;
    }

    public String getRe_later() {
        return re_later;
    }

    public void setRe_later(String re_later) {
        this.re_later = re_later;
    }

    public String getRe_earlier() {
        return re_earlier;
    }

    public void setRe_earlier(String re_earlier) {
        this.re_earlier = re_earlier;
    }

    public boolean isSupportBLEFunction() {
        // True when any of the four flags for remote release, date and location sync, reserved
        // photo transfer or remote firmware update is set; the SD hot-swap, photo and GPS flags
        // are not counted.
        return (bSupportSyncDateLocationFunc || bSupportReservedPhotoRcvFunc || bSupportRemoteReleaseFunc || bSupportRemoteFWUPFunc);
    }
}
