/*
 * Builds the body of a colour picker dialog from shared hue, saturation, value and hex-text states
 * that the caller owns and passes in. Dragging the saturation/value square or the hue strip goes
 * through updateFromPicker with the same four states. Typing in the hex field writes the hex text,
 * and a parsable value also moves hue, saturation and value. The swatch, its label and the Apply
 * button show the selectedComposeColor and selectedColor values given when the object is built, so
 * the caller rebuilds this object to reflect new picks.
 */
package com.velvelio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvelio.android.localization.LocalizedStrings
import com.velvelio.android.model.formatRgbHex
import com.velvelio.android.model.parseRgbHex
import com.velvelio.android.model.rgbToHsv

/**
 * Holds no state of its own; all four MutableState fields are read and written through the picker
 * helper functions, so a caller can keep them across recompositions.
 */
internal class ColorPickerDialogContent(
    private val hueState: MutableState<Float>,
    private val saturationState: MutableState<Float>,
    private val valueState: MutableState<Float>,
    private val colorTextState: MutableState<String>,
    private val strings: LocalizedStrings,
    private val onDismiss: () -> Unit,
    private val selectedComposeColor: Color,
    private val selectedColor: Long,
    private val onConfirm: (Long) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(strings.text("colour_picker"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                // A weighted spacer pushes the dismiss button to the far end of the header.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { DismissButtonLabel(strings) }
            }
            // weight(1f) gives this row all the height left after the header, hue strip and hex
            // row are measured.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp)),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .weight(0.30f)
                        .fillMaxHeight()
                        .background(selectedComposeColor),
                    contentAlignment = Alignment.Center,
                ) {
                    // Chooses the label colour by the swatch's luminance; for example, white
                    // (luminance 1.0) gets black text and a dark navy gets white text.
                    Text(
                        formatRgbHex(selectedColor),
                        color = if (selectedComposeColor.luminance() > 0.5f) Color.Black else Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Of the row's width, 30% goes to the swatch and 70% goes to this square. Only
                // saturation and value come back from it, so the hue is left alone.
                SaturationValuePicker(
                    hue = pickerHue(hueState),
                    saturation = pickerSaturation(saturationState),
                    value = pickerValue(valueState),
                    onSaturationValueChange = { saturation, value ->
                        updateFromPicker(hueState, saturationState, valueState, colorTextState, saturation = saturation, value = value)
                    },
                    modifier = Modifier
                        .weight(0.70f).fillMaxHeight(),
                )
            }

            // Only the hue comes back from this strip, so the saturation and value are left alone.
            HuePicker(
                hue = pickerHue(hueState),
                onHueChange = { hue ->
                    updateFromPicker(hueState, saturationState, valueState, colorTextState, hue = hue)
                },
                modifier = Modifier.fillMaxWidth().height(34.dp),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val colorText = pickerText(colorTextState)
                // Blank text is not flagged; only non-blank text that parseRgbHex rejects shows
                // the error state.
                val isHexError = colorText.isNotBlank() && parseRgbHex(colorText) == null
                OutlinedTextField(
                    value = colorText,
                    onValueChange = { text ->
                        setPickerText(colorTextState, text.take(7))
                        parseRgbHex(pickerText(colorTextState))?.let { parsedRgb ->
                            rgbToHsv(parsedRgb).let { hsv ->
                                setPickerHue(hueState, hsv.hue)
                                // All three components are set from one parsed colour, so the
                                // square and strip move to match the typed text. Unparsable text
                                // leaves them unchanged.
                                setPickerSaturation(saturationState, hsv.saturation)
                                setPickerValue(valueState, hsv.value)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    label = { HexFieldLabel(strings) },
                    supportingText = { HexFieldSupportingText(strings) },
                    isError = isHexError,
                    singleLine = true,
                )
                // The button is enabled only while the current text parses. On click, onConfirm
                // receives selectedColor as passed to the constructor.
                Button(
                    onClick = { onConfirm(selectedColor) },
                    enabled = parseRgbHex(pickerText(colorTextState)) != null,
                ) { ApplyButtonLabel(strings) }
            }
        }
    }
}
