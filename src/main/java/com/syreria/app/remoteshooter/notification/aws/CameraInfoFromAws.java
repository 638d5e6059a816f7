/*
 * Holds one camera model's entry in public fields. The feature support flags default to false, the
 * product names and image file name to empty strings, and the order, record version and category
 * numbers to zero.
 */
package com.syreria.app.remoteshooter.notification.aws;

public class CameraInfoFromAws {
    // AWS のデータ定義

    public boolean SupportPhotoViewerFunc = false;
    public boolean SupportGPSAssistFunc = false;
    public String ProductName = "";
    public String CameraSendBLEProductName = "";
    public int OrderNumber = 0;
    public boolean SupportReservedPhotoRcvFunc = false;
    public boolean SupportRemoteFWUPFunc = false;
    public boolean SupportRemoteReleaseFunc = false;
    public int RecordVersion = 0;
    public int Category1 = 0;
    public int Category2 = 0;
    public boolean SupportRemoteFunc = false;
    public String ImageFileName = "";
    public boolean SupportSyncDateLocationFunc = false;
    public boolean SupportPhotoReceiverFunc = false;
    public String CameraSendProductName = "";
    public boolean SupportSDHotSwapFunc = false;
    public String XAppSupportVersion = "";
    public String re_later = "";
    public String re_earlier = "";
}
