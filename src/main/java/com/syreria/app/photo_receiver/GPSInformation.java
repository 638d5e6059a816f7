package com.syreria.app.photo_receiver;

/**
 * Position handed to the camera by the GPS assist. Every value is a string formatted for the
 * SDK (ControlFFIR fills it and passes each field to Java_SDK_SetGPSInfo as is).
 */
public class GPSInformation {

    // 緯度 ("ddmm.mmmmmm,N" または ",S")
    // Latitude
    public String Latitude;

    // 経度 ("dddmm.mmmmmm,E" または ",W")
    // Longitude
    public String Longitude;

    // 高度 ("00012.50,M")
    // Altitude in metres
    public String Altitude;

    // 速度 ("036.0,K")
    // Speed in km/h
    public String Speed;

    // 日付 (UTC, "yyyy:MM:dd")
    // Date stamp
    public String DateStamp;

    // 時刻 (UTC, "HH:mm:ss.SSS")
    // Time stamp
    public String TimeStamp;
}
