/*
 * Waits for the next pointer event during the Initial pass, ahead of any handler reading the Main
 * pass.
 */
package com.velvelio.android.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitLegacyPointerEvent(): PointerEvent =
    awaitPointerEvent(PointerEventPass.Initial)
