/*
 * Mutable pair of camera model name and minimum supported firmware version string.
 */
package com.syreria.app.remoteshooter.common;

public class XappSupportCameraInfo{
    public String cameraName;
    public String fwVersion;

    //コンストラクタ
    public XappSupportCameraInfo(String cameraName , String fwVersion){
        this.cameraName = cameraName;
        this.fwVersion = fwVersion;
    }
}
