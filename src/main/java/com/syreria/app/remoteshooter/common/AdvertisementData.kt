/*
 * Mutable data holder pairing productName with serialNumber, with generated equality and copy.
 */
package com.syreria.app.remoteshooter.common

data class AdvertisementData(
    var productName: String = "",
    var serialNumber: String = ""
)
