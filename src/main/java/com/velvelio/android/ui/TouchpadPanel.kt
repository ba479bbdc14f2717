/*
 * Lays out a touch surface above a row of mouse buttons and sends both to MainViewModel. The
 * surface's pointerInput block picks its mode from ui.nativeTouchpadSupported. In one mode,
 * sendContactFrames streams finger positions through onTouchpadFrame; in the other,
 * pollLegacyTouchpad gets the view, the view model and lastTapAt, a remembered timestamp that
 * lives across gestures. Each button from InputLayout.touchpadButtons calls onMouseDown when
 * touched and onMouseUp when lifted or cancelled, and is drawn pressed while pressedButtons
 * contains it.
 */
package com.velvelio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velvelio.android.MainUiState
import com.velvelio.android.MainViewModel
import com.velvelio.android.localization.LocalStrings
import com.velvelio.android.model.MouseButton
import com.velvelio.android.model.TouchpadContact

/**
 * The touch surface over the mouse buttons. A PC with a native touchpad gets raw contact frames;
 * any other PC gets the gestures that pollLegacyTouchpad turns into pointer, wheel and shortcuts.
 */
@Composable
internal fun TouchpadPanel(modifier: Modifier, ui: MainUiState, pressedButtons: Set<MouseButton>, viewModel: MainViewModel) {
    val strings = LocalStrings.current
    val view = LocalView.current
    // Remembered outside pointerInput, so the value survives when that block restarts after a
    // settings change. It starts at 0.
    val lastTapAt = remember { mutableLongStateOf(0L) }
    val surfaceLabel = strings.text("touchpad")
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .semantics { contentDescription = surfaceLabel }
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
                // Restarted when the settings or the PC's support change, so a gesture reads current settings.
                .pointerInput(ui.settings, ui.nativeTouchpadSupported) {
                    // This branch is evaluated once per restart of the block. A change in native
                    // support therefore switches modes only through the key above.
                    if (ui.nativeTouchpadSupported) sendContactFrames(viewModel) else pollLegacyTouchpad(ui, view, viewModel, lastTapAt)
                },
        )
        Row(Modifier.fillMaxWidth().height(52.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // weight(spec.weight) divides the row's width between the buttons in proportion to
            // their weights, and fillMaxHeight fills the 52 dp row.
            InputLayout.touchpadButtons().forEach { spec ->
                val pressed = spec.button in pressedButtons
                Box(
                    Modifier
                        .weight(spec.weight)
                        .fillMaxHeight()
                        .background(if (pressed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                        .pointerInput(spec.button, ui.settings.hapticEnabled) {
                            awaitEachGesture {
                                // The press is sent on the first touch rather than on release, so
                                // holding the button keeps it down in the view model until the
                                // finger lifts.
                                awaitFirstDown()
                                view.performVirBoardHaptic(ui.settings.hapticEnabled)
                                viewModel.onMouseDown(spec.button)
                                // waitForUpOrCancellation returns null when the press is
                                // cancelled, but onMouseUp runs in both cases, so a cancelled
                                // press still releases the button.
                                waitForUpOrCancellation()
                                viewModel.onMouseUp(spec.button)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        strings.mouseButton(spec.button),
                        color = if (pressed) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/** Every pointer event becomes one frame of the fingers down, in 0..1 of the surface; lifting all sends an empty frame. */
private suspend fun PointerInputScope.sendContactFrames(viewModel: MainViewModel) = awaitEachGesture {
    // The do-while sends the frame before checking, so the event in which the last finger lifts
    // still produces its frame before the loop ends and awaitEachGesture waits for the next first
    // touch.
    do {
        val event = awaitPointerEvent()
        // Only pointers still pressed are counted, so a finger lifting in this event is already
        // left out of this frame.
        val down = event.changes.filter { it.pressed }
        // Positions are divided by the surface size in pixels; x = 150 on a 300 px wide surface
        // becomes 0.5. A finger dragged past the edge gives values outside 0..1. The pointer id
        // stays the same for a finger across frames, so it serves as the contact id.
        viewModel.onTouchpadFrame(
            down.map { TouchpadContact(it.id.value.toInt(), it.position.x / size.width, it.position.y / size.height) },
        )
        // Consuming every change stops other pointer handlers and scrolling parents from acting on
        // the same touches.
        event.changes.forEach { it.consume() }
    } while (down.isNotEmpty())
}
