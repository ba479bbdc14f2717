/*
 * Renders the top bar, reading the Fn state's value here and handing the top bar a plain boolean.
 */
package com.velvelio.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.velvelio.android.MainUiState
import com.velvelio.android.MainViewModel

@Composable
internal fun TopBarSlot(
    ui: MainUiState,
    viewModel: MainViewModel,
    fnPressed: State<Boolean>
) {
    TopBar(ui, viewModel, fnPressed.value)
}
