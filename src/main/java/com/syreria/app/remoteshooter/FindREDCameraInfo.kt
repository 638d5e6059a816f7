/*
 * A mutable record of a found camera's product name, serial number and last display time.
 */
package com.syreria.app.remoteshooter

import java.util.Date

data class FindREDCameraInfo(
    var productName: String = "",
    var serialNumber: String = "",
    var lastDisplayTime: Date? = null
)
