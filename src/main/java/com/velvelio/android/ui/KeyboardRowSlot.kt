/*
 * Places the keyboard panel in a row at full height, passing it the current pressed keys and Fn
 * state.
 */
package com.velvelio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.velvelio.android.MainUiState
import com.velvelio.android.MainViewModel

@Composable
internal fun RowScope.KeyboardRowSlot(
    ui: MainUiState,
    viewModel: MainViewModel,
    pressedKeys: State<Set<String>>,
    fnPressed: State<Boolean>
) {
    // The weight is the layout ratio and the touchpad slot takes 1 minus it, so 0.6 against 0.4
    // gives the keyboard 60 percent of the shared width.
    KeyboardPanel(
        modifier = Modifier.weight(ui.settings.layoutRatio).fillMaxHeight(),
        ui = ui,
        pressedKeys = pressedKeys.value,
        fnPressed = fnPressed.value,
        audioSpectrum = ui.audioSpectrum,
        viewModel = viewModel
    )
}
