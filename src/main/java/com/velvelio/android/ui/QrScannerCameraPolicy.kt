/*
 * Sets the scanner's focus choices: settings get auto and continuous focus, and manual focus
 * prefers auto over macro.
 */
package com.velvelio.android.ui

import com.journeyapps.barcodescanner.camera.CameraSettings

/**
 * Changes and returns the same settings object.
 */
internal fun configureQrScannerCameraSettings(settings: CameraSettings): CameraSettings {
    settings.isAutoFocusEnabled = true
    settings.isContinuousFocusEnabled = true
    return settings
}

/**
 * Returns null when neither mode is supported.
 */
internal fun manualFocusModeFor(supportedFocusModes: List<String>): String? = when {
    "auto" in supportedFocusModes -> "auto"
    "macro" in supportedFocusModes -> "macro"
    else -> null
}
