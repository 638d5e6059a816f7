/*
 * Holds one firmware entry in public fields. The English and Japanese update texts default to
 * empty strings, but the other languages default to null, so readers must check those for null.
 * FWVersion is a boxed Double that starts at 0.0.
 */
package com.syreria.app.remoteshooter.notification.aws;

public class CameraFWInfo {
    // AWS のデータ定義用

    public String ProductName = "";
    public String FileName = "";
    public Double FWVersion = 0.0;
    public int FileSize = 0;
    public String Sha256 = "";
    public String URL = "";

    public boolean isREDCamera = false;

    public String UpdateInfo_EN = "";
    public String UpdateInfo_JA = "";

    public String UpdateInfo_DE = null;
    public String UpdateInfo_EN_rGB = null;
    public String UpdateInfo_ES = null;
    public String UpdateInfo_FR = null;
    public String UpdateInfo_IN = null;
    public String UpdateInfo_IT = null;
    public String UpdateInfo_KO = null;
    public String UpdateInfo_RU = null;
    public String UpdateInfo_TH = null;
    public String UpdateInfo_TR = null;
    public String UpdateInfo_ZH_rCN = null;
}
