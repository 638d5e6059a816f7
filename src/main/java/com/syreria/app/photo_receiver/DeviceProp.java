package com.syreria.app.photo_receiver;

/**
 * @~English
 * The Device property that is supported by PTP.
 *
 * @~Japanese PTP-IPでサポートされているデバイスプロパティ
 *
 */
public class DeviceProp {

    // データコード
    // Data code
    public int devicePropertyCode;

    // データの種類
    // Data type
    public int dataType;

    // Get/Set
    public int getSet;

    // ファクトリデフォルト値
    // Factory default value
    public int factoryDefaultValue;

    // データサイズ
    // Data size
    public int stepSize;

    // 現在値
    // Current value
    public long currentValue;

    // Formフラグ
    // Form flag
    public int formFlag;

    // 値1個目
    // Range Min
    public long minimumValue;

    // 値2個目
    // Range Max
    public long maximumValue;

    // 値3個目
    // Range Step
    public int numberOfValues;

    // 列挙の場合の値
    // The values in the enumeration
    public long[] values;
}
