package com.syreria.app.photo_receiver;

/**
 * @~English 
 * The FlashMode that is supported by PTP.
 *
 * @~Japanese PTP-IPでサポートされているフラッシュモード
 *
 */
public class FlashMode {

    // データコード
    // Data code
    public int devicePropertyCode;

    /**
     * Holds one int value, unlike DeviceProp, which keeps an array of long values.
     */
    public int numberOfValues;
    public int value;

    // Get/Set
    public int getSet;

    // ファクトリデフォルト値
    // Factory default value
    public int factoryDefaultValue;

    // 現在値
    // Current value
    public int currentValue;

}
