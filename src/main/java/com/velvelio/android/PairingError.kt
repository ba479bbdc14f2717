/*
 * Pairing errors the UI can show: a rejected code or an invalid QR scan.
 */
package com.velvelio.android

enum class PairingError {
    CODE_INCORRECT,
    QR_INVALID,
}
