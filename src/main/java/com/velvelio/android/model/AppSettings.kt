/*
 * Groups every user preference into one immutable value whose constructor defaults form the
 * starting configuration; since all fields are val, changing a setting means building a new
 * instance.
 */
package com.velvelio.android.model

/**
 * The Ms suffix marks durations in milliseconds; nothing here bounds the Float fields.
 */
data class AppSettings(
    val language: String = "en",
    val appearance: AppearanceMode = AppearanceMode.DARK,
    val pointerSensitivity: Float = 1f,
    val scrollSensitivity: Float = 1f,
    val naturalScrolling: Boolean = true,
    val tapToClick: Boolean = true,
    val doubleTapSpeedMs: Long = 280,
    val dragLock: Boolean = false,
    val hapticEnabled: Boolean = true,
    val showNumpad: Boolean = true,
    val keepScreenAwake: Boolean = true,
    val reconnectAutomatically: Boolean = true,
    val keyRepeatDelayMs: Long = 400,
    val keyRepeatRateMs: Long = 55,
    val switchSoundEnabled: Boolean = true,
    val switchSound: SwitchSound = SwitchSound.CHERRY_BLUE,
    val layoutRatio: Float = 0.70f,
    val rgb: RgbSettings = RgbSettings(),
)
