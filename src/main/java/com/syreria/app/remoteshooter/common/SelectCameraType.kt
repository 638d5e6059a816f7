package com.syreria.app.remoteshooter.common

/**
 * Camera selection filter with Int codes; fromInt throws NoSuchElementException otherwise.
 */
enum class SelectCameraType(val value: Int) {
    NO_RED_ONLY(0),
    RED_ONLY(1),
    BOTH(2);

    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
