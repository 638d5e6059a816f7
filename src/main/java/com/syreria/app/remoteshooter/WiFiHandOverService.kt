package com.syreria.app.remoteshooter

/**
 * Tag for Log calls in this file.
 */
private const val LOG_TAG = "WiFiHandOverService"
