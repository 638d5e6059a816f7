package com.syreria.app.remoteshooter

/**
 * 国コード情報 (地域情報)
 */
data class ResidenceInfo (
    val countryCode : String = "",
    var countryNameKey : Int = 0,
    var analyticsBanne : Boolean = false
)
