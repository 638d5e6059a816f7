/*
 * Holds the display and state values of one camera entry in a list. The constructor takes all
 * eleven values at once, and there is a getter for each field and a setter for every field except
 * isREDCamera, which is fixed after construction. Nothing is checked, so nulls are stored as
 * given.
 */
package com.syreria.app.remoteshooter;

import android.graphics.Bitmap;

/**
 * BT接続可能機器のデータ
 */
public class BTStatusListItem {
    /**
     * カメラの製品名
     */
    private String mProductName;

    /**
     * カメラのssid
     */
    private String mSsid;

    /**
     * Device local name, kept separately from the product name and the SSID.
     */
    private String mLocalName;

    /**
     * Image resource id, held alongside mBitmap; both are set independently and neither replaces
     * the other.
     */
    private int mCameraImageResourceId;

    /** カメラの製造番号 */
    private String mSerialNumber;

    /** BLE接続状態 */
    private boolean mIsConnected;

    /** BTに対応してるかどうか */
    private boolean mHasBluetooth;

    /* 選択中のカメラかどうか*/
    private boolean mIsCurrent;

    /* 注記を表示するかどうか*/
    private boolean mIsNote;

    /* カメラーイメージ */
    private Bitmap mBitmap;

    /**
     * Has no setter, so the value passed to the constructor holds for the life of the item.
     */
    private boolean isREDCamera;

    /**
     * The parameter order differs from the field order (serial comes fourth, then the id and
     * bitmap before the current and note flags), and several neighbouring parameters share a type,
     * so swapped arguments compile without error.
     */
    public BTStatusListItem(String product, String ssid, String localName, String serial, boolean isConnected, boolean hasBt, int id, Bitmap bmp, boolean isCurrent, boolean isNote, boolean isREDCamera){
        mProductName = product;
        mSsid = ssid;
        mLocalName = localName;
        mIsConnected = isConnected;
        mHasBluetooth = hasBt;
        mSerialNumber = serial;
        mCameraImageResourceId = id;
        mIsCurrent = isCurrent;
        mIsNote = isNote;
        mBitmap = bmp;
        // The this prefix is needed here because the parameter has the same name as the field.
        this.isREDCamera = isREDCamera;
    }

    public String getmProductName() {
        return mProductName;
    }

    public void setmProductName(String mProductName) {
        this.mProductName = mProductName;
    }

    public String getmSsid() {
        return mSsid;
    }

    public void setmSsid(String mSsid) {
        this.mSsid = mSsid;
    }

    public boolean ismIsConnected() {
        return mIsConnected;
    }

    public void setmIsConnected(boolean mIsConnected) {
        this.mIsConnected = mIsConnected;
    }

    public boolean ismHasBluetooth() {
        return mHasBluetooth;
    }

    public void setmHasBluetooth(boolean mHasBluetooth) {
        this.mHasBluetooth = mHasBluetooth;
    }

    public String getmSerialNumber() {
        return mSerialNumber;
    }

    public void setmSerialNumber(String mSerialNumber) {
        this.mSerialNumber = mSerialNumber;
    }

    public int getmCameraImageResourceId() {
        return mCameraImageResourceId;
    }

    public void setmCameraImageResourceId(int mCameraImageResourceId) {
        this.mCameraImageResourceId = mCameraImageResourceId;
    }

    public boolean ismIsCurrent() {
        return mIsCurrent;
    }

    public void setmIsCurrent(boolean mIsCurrent) {
        this.mIsCurrent = mIsCurrent;
    }

    public String getmLocalName() {
        return mLocalName;
    }

    public void setmLocalName(String mLocalName) {
        this.mLocalName = mLocalName;
    }

    public boolean ismIsNote() {
        return mIsNote;
    }

    public void setmIsNote(boolean mIsNote) {
        this.mIsNote = mIsNote;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }

    public boolean getIsREDCamera() {
        return isREDCamera;
    }
}
