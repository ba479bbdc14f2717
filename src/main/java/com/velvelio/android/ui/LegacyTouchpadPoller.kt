/*
 * Runs the legacy touchpad gesture handler once per gesture, repeating for each new gesture, and
 * passes along the haptic view, view model and shared last-tap time.
 */
package com.velvelio.android.ui

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.velvelio.android.MainUiState
import com.velvelio.android.MainViewModel

internal suspend fun PointerInputScope.pollLegacyTouchpad(
    ui: MainUiState,
    hapticView: View,
    viewModel: MainViewModel,
    lastTapAt: MutableLongState
) = awaitEachGesture {
    legacyTouchpadGesture(ui, hapticView, viewModel, lastTapAt)
}
