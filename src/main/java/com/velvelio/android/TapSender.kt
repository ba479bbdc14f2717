/*
 * Sends one or two click pairs. The count is clamped to 1..2, with a 24 ms pause after each click.
 */
package com.velvelio.android

import com.velvelio.android.model.MouseButton

import kotlinx.coroutines.delay

internal suspend fun sendTap(model: MainViewModel, count: Int, button: MouseButton) {
    repeat(count.coerceIn(1, 2)) {
        model.connection.sendMouseDown(button)
        model.connection.sendMouseUp(button)
        delay(24)
    }
}
