/*
 * Holds one pairable camera's name and serial number, both fixed at construction. It also keeps a
 * selection flag that starts false and changes only through setSelect.
 */
package com.syreria.app.remoteshooter;

/**
 * ペアリング可能なBLEカメラのデータ
 */
public class ParingCameraListItem {
    /** カメラ名 */
    private String mCameraName;

    /** カメラの製造番号 */
    private String mSerialNumber;

    /** 選択中かどうか */
    private boolean mIsSelect;

    public ParingCameraListItem(String name, String serial) {
        mCameraName = name;
        mSerialNumber = serial;
    }

    public String getCameraName() {
        return mCameraName;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public boolean isSelect() {
        return mIsSelect;
    }

    public void setSelect(boolean isSelect) {
        mIsSelect = isSelect;
    }
}
