/*
 * Lets keyboard key elements register their layout coordinates and callbacks with a
 * KeyboardPointerRouter, and feeds that router each pointer's press and release by id. One
 * modifier on a container reads raw events, and each key re-registers whenever it is positioned.
 */
package com.velvelio.android.ui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Defaults to null, so readers must handle the case where no router is provided.
 */
val LocalKeyboardPointerRouter: ProvidableCompositionLocal<KeyboardPointerRouter?> =
    staticCompositionLocalOf<KeyboardPointerRouter?> { null }

internal fun LayoutCoordinates.boundsIn(root: LayoutCoordinates): Rect {
    // The origin of this layout is mapped into root's space, and the size is added for the far
    // corner, e.g. origin (10,20) with size 40x30 gives Rect(10,20,50,50).
    val topLeft = root.localPositionOf(this)
    return Rect(topLeft, topLeft + Offset(size.width.toFloat(), size.height.toFloat()))
}

fun Modifier.keyboardPointerInput(router: KeyboardPointerRouter): Modifier = pointerInput(router) {
    try {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees each event before child elements do.
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                for (change in event.changes) {
                    if (!change.previousPressed && change.pressed) {
                        router.onPointerDown(change.id, change.position)
                    } else if (change.previousPressed && !change.pressed) {
                        router.onPointerUp(change.id)
                    }
                }
            }
        }
    } finally {
        // Runs when the loop's coroutine is cancelled, such as when router changes or the element
        // leaves.
        router.releaseAll()
    }
}

/**
 * Registers this element's layout bounds with [router] under [key] and unregisters it
 * when the element leaves the composition.
 */
fun Modifier.keyboardKeyInput(
    router: KeyboardPointerRouter,
    key: String,
    onDown: () -> Unit,
    onUp: () -> Unit,
    enabled: Boolean = true,
): Modifier = composed {
    // The registered lambdas read these states, so they always see the latest callbacks and
    // enabled flag.
    val currentOnDown by rememberUpdatedState(onDown)
    val currentOnUp by rememberUpdatedState(onUp)
    val currentEnabled by rememberUpdatedState(enabled)
    DisposableEffect(router, key) {
        onDispose { router.unregisterKey(key) }
    }
    // Fires on each placement change, so key is registered again with fresh coordinates.
    onGloballyPositioned { coordinates ->
        router.registerKey(
            key = key,
            coordinates = coordinates,
            onDown = { currentOnDown() },
            onUp = { currentOnUp() },
            isEnabled = { currentEnabled },
        )
    }
}
