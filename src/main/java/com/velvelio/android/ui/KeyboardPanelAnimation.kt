/*
 * When RGB is off it returns at once; otherwise it writes the wall-clock time into animationTime
 * roughly every 34 ms until cancelled.
 */
package com.velvelio.android.ui

import androidx.compose.runtime.MutableLongState
import com.velvelio.android.MainUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.animateKeyboardPanel(ui: MainUiState, animationTime: MutableLongState) {
    if (!ui.settings.rgb.enabled) return
    while (isActive) {
        animationTime.longValue = System.currentTimeMillis()
        delay(34)
    }
}
