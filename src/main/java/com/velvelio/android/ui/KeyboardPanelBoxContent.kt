/*
 * Lays out the on-screen keyboard panel: KeyboardPanel prepares a pointer router, an animation
 * clock and the key layouts, then passes them to a private content class. That class sizes the
 * rows from the height the panel is given. It draws every row but the last, then the last row
 * beside the arrow cluster, then an optional media strip and numpad. A running keyOffset counts
 * the keys already drawn, so each group learns where it starts within RGB_KEY_TOTAL for the
 * lighting. All groups read the same animation time, settings, pressed keys and modifier flags.
 */
package com.velvelio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.velvelio.android.MainUiState
import com.velvelio.android.MainViewModel
import com.velvelio.android.model.AudioSpectrum
import com.velvelio.android.model.KeySpec

/**
 * Holds every input the panel body needs and is invoked with the BoxWithConstraints scope;
 * KeyboardPanel builds a new instance on each recomposition.
 */
private class KeyboardPanelBoxContent(
    private val ui: MainUiState,
    private val rows: List<List<KeySpec>>,
    private val arrowRows: List<List<KeySpec>>,
    private val audioSpectrum: AudioSpectrum,
    private val fnPressed: Boolean,
    private val shiftPressed: Boolean,
    private val pressedKeys: Set<String>,
    private val viewModel: MainViewModel,
    private val animationTime: MutableLongState,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val height = boxScope.maxHeight
        // Below 600dp the layout switches to a scrolling column with a fixed-height numpad row.
        val compactRgbLayout = height < 600.dp
        // Worked numbers: compact 540dp gives 60dp; 720dp with numpad gives (720 - 258) / 8 =
        // 57.75dp; 720dp without numpad gives 80dp, clamped to 66dp.
        val rowHeight = if (compactRgbLayout) {
            (height / 9f).coerceIn(36.dp, 66.dp)
        } else if (ui.settings.showNumpad) {
            ((height - 230.dp - 28.dp) / 8f).coerceIn(36.dp, 66.dp)
        } else {
            (height / 9f).coerceIn(38.dp, 66.dp)
        }
        // A scrolling column has no bounded height to divide by weight, so compact mode scrolls
        // while the roomy layout fills the box.
        val keyboardModifier = if (compactRgbLayout) {
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        } else {
            Modifier
                .fillMaxSize()
        }
        // Recomputed from zero on every composition; it is the index of the first key in the next
        // group drawn.
        var keyOffset = 0
        Column(
            modifier = keyboardModifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // rows must not be empty, because last() below throws on an empty list.
            rows.dropLast(1).forEach { row ->
                KeyRow(
                    keys = row,
                    keyHeight = rowHeight,
                    keyOffset = keyOffset,
                    totalKeys = RGB_KEY_TOTAL,
                    animationTime = animationTime.longValue,
                    rgbEnabled = ui.settings.rgb.enabled,
                    rgb = ui.settings.rgb,
                    audioSpectrum = audioSpectrum,
                    fnPressed = fnPressed,
                    shiftPressed = shiftPressed,
                    pressedKeys = pressedKeys,
                    hapticEnabled = ui.settings.hapticEnabled,
                    viewModel = viewModel,
                )
                // With row sizes 14, 14 and 13, the offsets come out as 0, 14 and 28.
                keyOffset += row.size
            }
            // The last row and the arrow cluster share the width in a 11.2 to 3 ratio.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                KeyRow(
                    keys = rows.last(),
                    keyHeight = rowHeight,
                    keyOffset = keyOffset,
                    totalKeys = RGB_KEY_TOTAL,
                    animationTime = animationTime.longValue,
                    rgbEnabled = ui.settings.rgb.enabled,
                    rgb = ui.settings.rgb,
                    audioSpectrum = audioSpectrum,
                    fnPressed = fnPressed,
                    shiftPressed = shiftPressed,
                    pressedKeys = pressedKeys,
                    hapticEnabled = ui.settings.hapticEnabled,
                    viewModel = viewModel,
                    modifier = Modifier.weight(11.2f),
                )
                ArrowKeyCluster(
                    rows = arrowRows,
                    keyHeight = rowHeight,
                    keyOffset = keyOffset + rows.last().size,
                    rgbEnabled = ui.settings.rgb.enabled,
                    rgb = ui.settings.rgb,
                    audioSpectrum = audioSpectrum,
                    animationTime = animationTime.longValue,
                    pressedKeys = pressedKeys,
                    fnPressed = fnPressed,
                    shiftPressed = shiftPressed,
                    hapticEnabled = ui.settings.hapticEnabled,
                    viewModel = viewModel,
                    modifier = Modifier.weight(3f),
                )
            }
            // flatten counts every arrow key across all arrow rows, so the numpad numbering starts
            // after them.
            keyOffset += rows.last().size + arrowRows.flatten().size
            if (ui.settings.showNumpad) {
                // Compact mode uses a fixed 300dp for the same reason the keyboard scrolls;
                // otherwise the row takes the column's leftover height.
                val sideModifier = if (compactRgbLayout) {
                    Modifier
                        .height(300.dp)
                        .fillMaxWidth()
                } else {
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                }
                Row(
                    modifier = sideModifier,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Media strip and numpad split the row width in a 1 to 1.1 ratio.
                    MediaStrip(ui.mediaState, viewModel, Modifier.weight(1f), ui.settings.hapticEnabled)
                    NumpadPanel(
                        viewModel = viewModel,
                        pressedKeys = pressedKeys,
                        fnPressed = fnPressed,
                        animationTime = animationTime.longValue,
                        keyOffset = keyOffset,
                        modifier = Modifier.weight(1.1f),
                        keyHeight = rowHeight,
                        rgbEnabled = ui.settings.rgb.enabled,
                        rgb = ui.settings.rgb,
                        audioSpectrum = audioSpectrum,
                        hapticEnabled = ui.settings.hapticEnabled,
                    )
                }
            }
        }
    }
}

/**
 * The keyboard side: every key is registered with one KeyboardPointerRouter, which takes the
 * touches of the whole panel, so several fingers can hold several keys.
 */
@Composable
internal fun KeyboardPanel(
    modifier: Modifier,
    ui: MainUiState,
    pressedKeys: Set<String>,
    fnPressed: Boolean,
    audioSpectrum: AudioSpectrum,
    viewModel: MainViewModel,
) {
    // A router supplied through the composition local wins; only when none is given does the panel
    // make its own.
    val provided = LocalKeyboardPointerRouter.current
    // Keyed on provided, so a new local router replaces the remembered one.
    val router = remember(provided) { provided ?: KeyboardPointerRouter() }
    // Shared clock for all key lighting, read through longValue by every group.
    val animationTime = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // LaunchedEffect cancels and restarts this effect each time the RGB enabled flag flips.
    LaunchedEffect(ui.settings.rgb.enabled) { animateKeyboardPanel(ui, animationTime) }
    // Layouts are built once and kept for as long as the panel stays in composition.
    val rows = remember { InputLayout.keyboardRows() }
    val arrowRows = remember { InputLayout.arrowRows() }
    // Either shift key counts as shift for the key labels.
    val shiftPressed = "SHIFT" in pressedKeys || "RIGHT_SHIFT" in pressedKeys
    // The router gets the panel's root coordinates after each layout, and one pointer input on the
    // whole box serves all keys.
    BoxWithConstraints(modifier.onGloballyPositioned(router::setRootCoordinates).keyboardPointerInput(router)) {
        KeyboardPanelBoxContent(ui, rows, arrowRows, audioSpectrum, fnPressed, shiftPressed, pressedKeys, viewModel, animationTime)(this)
    }
}
