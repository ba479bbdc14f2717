/*
 * Holds one RGB configuration; by default it is enabled, runs RAINBOW_WAVE left to right with two
 * opaque colours, and keeps brightness, speed and intensity as fractions.
 */
package com.velvelio.android.model

data class RgbSettings(
    val enabled: Boolean = true,
    val effect: RgbEffect = RgbEffect.RAINBOW_WAVE,
    val primaryColor: Long = 0xFF00E5FFL,
    val secondaryColor: Long = 0xFFFF2BD6L,
    val brightness: Float = 0.78f,
    val speed: Float = 0.55f,
    val intensity: Float = 0.80f,
    val direction: RgbDirection = RgbDirection.LEFT_TO_RIGHT,
    val preset: String = "Cyberpunk"
)
