package com.syreria.app.remoteshooter.common

/**
 * Mutable camera product name, serial number and address, empty by default.
 */
data class REDCameraInfo(
    var productName: String = "",
    var serialNumber: String = "",
    var address: String = ""
){}
