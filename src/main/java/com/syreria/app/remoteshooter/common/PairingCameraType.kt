package com.syreria.app.remoteshooter.common

/**
 * Pairing kinds with Int codes; fromInt throws NoSuchElementException for unknown codes.
 */
enum class PairingCameraType(val value: Int) {
    NO_PAIRING(0),
    PAIRING_OLD(1),
    PAIRING_NEW(2);

    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
