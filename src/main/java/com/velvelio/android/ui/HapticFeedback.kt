/*
 * Gives a keyboard-tap haptic on a View only when enabled is true. The system haptic is tried
 * first, and the direct 10 ms one-shot vibration runs only if that call returns false or throws.
 * dispatchHaptic keeps this try-then-fall-back order apart from any View, so it works with plain
 * lambdas.
 */
package com.velvelio.android.ui

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View

internal fun performHapticIfEnabled(enabled: Boolean, perform: () -> Unit) {
    if (enabled) perform()
}

internal fun dispatchHaptic(
    enabled: Boolean,
    performSystem: () -> Boolean,
    performFallback: () -> Unit,
) {
    performHapticIfEnabled(enabled) {
        if (!performSystem()) performFallback()
    }
}

internal fun View.performVirBoardHaptic(enabled: Boolean) {
    dispatchHaptic(
        enabled = enabled,
        performSystem = {
            runCatching {
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            }.getOrDefault(false)
        },
        performFallback = this::performVirBoardVibration,
    )
}

@Suppress("DEPRECATION")
private fun View.performVirBoardVibration() {
    // From Android S on, the vibrator comes from VibratorManager. If the service is missing or the
    // device has no vibrator, the call ends quietly with no effect.
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        context.getSystemService(Vibrator::class.java)
    } ?: return
    if (!vibrator.hasVibrator()) return
    vibrator.vibrate(
        VibrationEffect.createOneShot(
            VIR_BOARD_VIBRATION_MILLIS,
            VibrationEffect.DEFAULT_AMPLITUDE,
        )
    )
}

private const val VIR_BOARD_VIBRATION_MILLIS = 10L
