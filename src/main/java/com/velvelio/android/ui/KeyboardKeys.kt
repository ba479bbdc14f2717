package com.velvelio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvelio.android.MainViewModel
import com.velvelio.android.input.isLockKey
import com.velvelio.android.model.AudioSpectrum
import com.velvelio.android.model.KeySpec
import com.velvelio.android.model.RgbSettings
import com.velvelio.android.rgb.RgbEngine
import java.util.Locale

/** The key total that the RGB position is spread over. */
internal const val RGB_KEY_TOTAL = 66

/** One row of keys, sized by weight; [keyOffset] is the first key's index for the RGB effect. */
@Composable
internal fun KeyRow(
    keys: List<KeySpec>,
    keyHeight: Dp,
    keyOffset: Int,
    totalKeys: Int,
    animationTime: Long,
    rgbEnabled: Boolean,
    rgb: RgbSettings,
    audioSpectrum: AudioSpectrum,
    fnPressed: Boolean,
    shiftPressed: Boolean,
    pressedKeys: Set<String>,
    hapticEnabled: Boolean,
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
) {
    Row(modifier.fillMaxWidth().height(keyHeight), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        keys.forEachIndexed { index, spec ->
            KeyCap(
                spec, keyOffset + index, totalKeys, animationTime, rgbEnabled, rgb, audioSpectrum, fnPressed, shiftPressed,
                pressedKeys, hapticEnabled, viewModel, Modifier.weight(spec.weight).fillMaxHeight(),
            )
        }
    }
}

/** ↑ over ← ↓ →, right of the bottom row. */
@Composable
internal fun ArrowKeyCluster(
    rows: List<List<KeySpec>>,
    keyHeight: Dp,
    keyOffset: Int,
    rgbEnabled: Boolean,
    rgb: RgbSettings,
    audioSpectrum: AudioSpectrum,
    animationTime: Long,
    pressedKeys: Set<String>,
    fnPressed: Boolean,
    shiftPressed: Boolean,
    hapticEnabled: Boolean,
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
) {
    Column(modifier.height(keyHeight), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        var offset = keyOffset
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // A one-key row is centred over the three below it.
                if (row.size == 1) Spacer(Modifier.weight(1f))
                row.forEachIndexed { index, spec ->
                    KeyCap(
                        spec, offset + index, RGB_KEY_TOTAL, animationTime, rgbEnabled, rgb, audioSpectrum, fnPressed, shiftPressed,
                        pressedKeys, hapticEnabled, viewModel, Modifier.weight(1f).fillMaxHeight(),
                    )
                }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
            offset += row.size
        }
    }
}

/** InputLayout.numpad(): the top row, then 7–9 … 0 . beside the + and ENT column. */
@Composable
internal fun NumpadPanel(
    viewModel: MainViewModel,
    pressedKeys: Set<String>,
    fnPressed: Boolean,
    animationTime: Long,
    keyOffset: Int,
    modifier: Modifier,
    keyHeight: Dp,
    rgbEnabled: Boolean,
    rgb: RgbSettings,
    audioSpectrum: AudioSpectrum,
    hapticEnabled: Boolean,
) {
    val layout = InputLayout.numpad()
    var index = keyOffset
    @Composable
    fun Key(spec: KeySpec, keyModifier: Modifier) = KeyCap(
        spec, index++, RGB_KEY_TOTAL, animationTime, rgbEnabled, rgb, audioSpectrum, fnPressed, false,
        pressedKeys, hapticEnabled, viewModel, keyModifier,
    )
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth().height(keyHeight), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            layout.topRow.forEach { Key(it, Modifier.weight(it.weight).fillMaxHeight()) }
        }
        Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Column(Modifier.weight(3f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                (layout.middleRows + layout.lowerRows).forEach { row ->
                    Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        row.forEach { Key(it, Modifier.weight(it.weight).fillMaxHeight()) }
                    }
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                layout.verticalOperators.forEach { Key(it, Modifier.fillMaxWidth().weight(1f)) }
            }
        }
    }
}

/**
 * One key cap: registered with the panel's router under its code, pressed through onKeyDown and
 * onKeyUp with its Fn action, labelled for Fn and Shift, coloured by the RGB effect while it is on.
 */
@Composable
private fun KeyCap(
    spec: KeySpec,
    index: Int,
    totalKeys: Int,
    animationTime: Long,
    rgbEnabled: Boolean,
    rgb: RgbSettings,
    audioSpectrum: AudioSpectrum,
    fnPressed: Boolean,
    shiftPressed: Boolean,
    pressedKeys: Set<String>,
    hapticEnabled: Boolean,
    viewModel: MainViewModel,
    modifier: Modifier,
) {
    val router = LocalKeyboardPointerRouter.current
    val view = LocalView.current
    val code = spec.code.uppercase(Locale.ROOT)
    val pressed = code in pressedKeys || (code == "FN" && fnPressed)
    // Only the three lock keys follow the lock state, each with its own light.
    val lit = isLockKey(code) && viewModel.ui.collectAsState().value.lockState.let { locks ->
        when (code) {
            "CAPS_LOCK" -> locks.capsLock
            "NUM_LOCK" -> locks.numLock
            else -> locks.scrollLock
        }
    }
    val face = when {
        rgbEnabled -> RgbEngine.colorFor(rgb, index, totalKeys, animationTime, pressed, audioSpectrum = audioSpectrum)
        pressed -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val input = router?.let {
        Modifier.keyboardKeyInput(
            it,
            code,
            onDown = {
                view.performVirBoardHaptic(hapticEnabled)
                viewModel.onKeyDown(spec.code, InputLayout.fnActionFor(spec.code))
            },
            onUp = { viewModel.onKeyUp(spec.code, InputLayout.fnActionFor(spec.code)) },
        )
    } ?: Modifier
    Box(
        modifier
            .then(input)
            .semantics { if (lit) selected = true }
            .background(face, RoundedCornerShape(6.dp))
            .border(if (lit) 2.dp else 0.dp, if (lit) Color(0xFF22C55E) else Color.Transparent, RoundedCornerShape(6.dp))
            .padding(2.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            InputLayout.displayLabelFor(spec, fnPressed, shiftPressed),
            color = if (face.luminance() > 0.45f) Color.Black else Color.White,
            fontSize = 12.sp,
            lineHeight = 13.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}
