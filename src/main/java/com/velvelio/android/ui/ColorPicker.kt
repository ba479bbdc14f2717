package com.velvelio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvelio.android.localization.LocalStrings
import com.velvelio.android.localization.LocalizedStrings
import com.velvelio.android.model.RgbHsv
import com.velvelio.android.model.formatRgbHex
import com.velvelio.android.model.hsvToRgb
import com.velvelio.android.model.rgbToHsv

/** Picks a colour by hue, saturation and value or by hex text, starting from [initialColor]. */
@Composable
fun ColorPickerDialog(initialColor: Long, onDismiss: () -> Unit, onColorSelected: (Long) -> Unit) {
    val strings = LocalStrings.current
    val initial = remember { rgbToHsv(initialColor) }
    val hueState = remember { mutableStateOf(initial.hue) }
    val saturationState = remember { mutableStateOf(initial.saturation) }
    val valueState = remember { mutableStateOf(initial.value) }
    val colorTextState = remember { mutableStateOf(formatRgbHex(initialColor)) }
    val selectedColor = hsvToRgb(RgbHsv(hueState.value, saturationState.value, valueState.value))
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.8f).fillMaxHeight(0.9f), shape = MaterialTheme.shapes.large) {
            ColorPickerDialogContent(
                hueState, saturationState, valueState, colorTextState, strings, onDismiss,
                Color(selectedColor), selectedColor, onColorSelected,
            )()
        }
    }
}

internal fun pickerHue(state: MutableState<Float>): Float = state.value

internal fun pickerSaturation(state: MutableState<Float>): Float = state.value

internal fun pickerValue(state: MutableState<Float>): Float = state.value

internal fun pickerText(state: MutableState<String>): String = state.value

internal fun setPickerHue(state: MutableState<Float>, hue: Float) {
    state.value = hue.coerceIn(0f, 360f)
}

internal fun setPickerSaturation(state: MutableState<Float>, saturation: Float) {
    state.value = saturation.coerceIn(0f, 1f)
}

internal fun setPickerValue(state: MutableState<Float>, value: Float) {
    state.value = value.coerceIn(0f, 1f)
}

internal fun setPickerText(state: MutableState<String>, text: String) {
    state.value = text
}

/** A picker move: the given parts change, and the hex text follows the new colour. */
internal fun updateFromPicker(
    hueState: MutableState<Float>,
    saturationState: MutableState<Float>,
    valueState: MutableState<Float>,
    colorTextState: MutableState<String>,
    hue: Float = hueState.value,
    saturation: Float = saturationState.value,
    value: Float = valueState.value,
) {
    setPickerHue(hueState, hue)
    setPickerSaturation(saturationState, saturation)
    setPickerValue(valueState, value)
    setPickerText(colorTextState, formatRgbHex(hsvToRgb(RgbHsv(hueState.value, saturationState.value, valueState.value))))
}

/** Saturation grows to the right and value upwards, over the current hue; a touch or drag picks. */
@Composable
internal fun SaturationValuePicker(
    hue: Float,
    saturation: Float,
    value: Float,
    onSaturationValueChange: (Float, Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val onChange = rememberUpdatedState(onSaturationValueChange)
    BoxWithConstraints(
        modifier
            .background(Brush.horizontalGradient(listOf(Color.White, Color.hsv(hue, 1f, 1f))))
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
            .pointerInput(Unit) {
                fun pick(position: Offset) = onChange.value(
                    (position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f),
                    1f - (position.y / size.height.coerceAtLeast(1)).coerceIn(0f, 1f),
                )
                awaitEachGesture {
                    val down = awaitFirstDown()
                    pick(down.position)
                    while (true) {
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        if (change.positionChange() != Offset.Zero) pick(change.position)
                        change.consume()
                    }
                }
            },
    ) {
        Marker(Modifier.offset(maxWidth * saturation - 8.dp, maxHeight * (1f - value) - 8.dp))
    }
}

/** The hue bar, 0 to 360 degrees from left to right. */
@Composable
internal fun HuePicker(hue: Float, onHueChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    val currentOnHueChanged = rememberUpdatedState(onHueChange)
    BoxWithConstraints(
        modifier
            .background(Brush.horizontalGradient((0..6).map { Color.hsv(it * 60f % 360f, 1f, 1f) }))
            .pointerInput(Unit) { awaitEachGesture { trackHueGesture(currentOnHueChanged) } },
    ) {
        Box(Modifier.offset(maxWidth * (hue / 360f) - 2.dp).width(4.dp).fillMaxSize().background(Color.White).border(1.dp, Color.Black))
    }
}

@Composable
private fun Marker(modifier: Modifier) {
    Box(modifier.size(16.dp).border(2.dp, Color.White, CircleShape).border(3.dp, Color.Black.copy(alpha = 0.4f), CircleShape))
}

@Composable
internal fun DismissButtonLabel(strings: LocalizedStrings) = Text(strings.text("cancel"))

@Composable
internal fun HexFieldLabel(strings: LocalizedStrings) = Text(strings.text("hex_color"))

@Composable
internal fun HexFieldSupportingText(strings: LocalizedStrings) = Text(strings.text("hex_hint"))

@Composable
internal fun ApplyButtonLabel(strings: LocalizedStrings) = Text(strings.text("apply"))
