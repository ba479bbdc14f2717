/*
 * Maps one pointer's horizontal position to a hue from 0 to 360 while it stays down, calling
 * whichever callback the State holds at each update.
 */
package com.velvelio.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.trackHueGesture(
    currentOnHueChanged: State<(Float) -> Unit>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    updateHue(currentOnHueChanged, down.position)
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Stops once the tracked pointer leaves the event's changes.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        updateHue(currentOnHueChanged, change.position)
        change.consume()
    }
}

private fun AwaitPointerEventScope.updateHue(
    currentOnHueChanged: State<(Float) -> Unit>,
    position: Offset
) {
    val width = size.width.toFloat().coerceAtLeast(1f)
    // Clamping x to the width means half width gives 180, and anything past the right edge gives
    // 360.
    val hue = (position.x.coerceIn(0f, width) / width) * 360f
    currentOnHueChanged.value(hue)
}
