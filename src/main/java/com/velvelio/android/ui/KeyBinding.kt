/*
 * Ties a key string to a Compose Rect, together with press, release and enabled-check callbacks.
 */
package com.velvelio.android.ui

import androidx.compose.ui.geometry.Rect

internal data class KeyBinding(
    val key: String,
    val bounds: Rect,
    val onDown: () -> Unit,
    val onUp: () -> Unit,
    val isEnabled: () -> Boolean,
)
