/*
 * Hue-saturation-value triple built by rgbToHsv and read by hsvToRgb, with hue in degrees and the
 * other two from 0 to 1.
 */
package com.velvelio.android.model

data class RgbHsv(
    val hue: Float,
    val saturation: Float,
    val value: Float
)
