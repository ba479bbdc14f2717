/*
 * Places the touchpad panel in a row at full height with the current set of pressed mouse buttons.
 */
package com.velvelio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.velvelio.android.MainUiState
import com.velvelio.android.MainViewModel
import com.velvelio.android.model.MouseButton

@Composable
internal fun RowScope.TouchpadRowSlot(
    ui: MainUiState,
    viewModel: MainViewModel,
    pressedButtons: State<Set<MouseButton>>
) {
    // Takes 1 minus the layout ratio as weight, the share the keyboard slot leaves, so a ratio of
    // 0.6 leaves 0.4.
    TouchpadPanel(
        modifier = Modifier.weight(1f - ui.settings.layoutRatio).fillMaxHeight(),
        ui = ui,
        pressedButtons = pressedButtons.value,
        viewModel = viewModel
    )
}
