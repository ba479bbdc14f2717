/*
 * Draws the scrollable body of the settings dialog, in which every control reads its current value
 * from the passed AppSettings and reports each change to MainViewModel. General options are sent
 * as a full settings copy through updateSettings, the numpad switch through setShowNumpad, and RGB
 * options as a copy of settings.rgb through updateRgb. Which dropdown is open, the hex text being
 * typed and whether the colour picker is shown live in MutableState objects owned by the caller,
 * so they survive recomposition and can be reset from outside. Controls show a new value only
 * after the caller recomposes with the updated settings.
 */
package com.velvelio.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvelio.android.BuildConfig
import com.velvelio.android.MainViewModel
import com.velvelio.android.localization.LanguageOption
import com.velvelio.android.localization.LocalizedStrings
import com.velvelio.android.model.AppSettings
import com.velvelio.android.model.AppearanceMode
import com.velvelio.android.model.RgbEffect
import com.velvelio.android.model.SwitchSound
import com.velvelio.android.model.formatRgbHex
import com.velvelio.android.model.parseRgbHex
import com.velvelio.android.model.singleColor
import com.velvelio.android.model.usesSingleColor
import com.velvelio.android.model.withSingleColor

/**
 * Each callback copies the settings instance captured in this composition, so every change is
 * built on the values the dialog last rendered. All five MutableState parameters are both read and
 * written here, and selectedLanguage is only displayed, never derived from settings.
 */
@Composable
fun SettingsDialogContent(
    strings: LocalizedStrings,
    settings: AppSettings,
    viewModel: MainViewModel,
    customColorText: MutableState<String>,
    expandedLanguage: MutableState<Boolean>,
    selectedLanguage: LanguageOption,
    expandedSwitchSound: MutableState<Boolean>,
    expandedEffect: MutableState<Boolean>,
    showColorPicker: MutableState<Boolean>
) {
    // verticalScroll with a remembered state keeps the scroll position across recompositions,
    // since the dialog is taller than most screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted spacer takes all free width, pushing the close button to the far right
            // edge.
            Text(strings.text("settings_title"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Closing is delegated to the view model; this composable holds no visibility flag of
            // its own.
            TextButton(onClick = { viewModel.closeSettings() }) { Text(strings.text("close")) }
        }
        // The version string comes from the build's generated constant and is passed into the
        // template under the "version" placeholder name.
        Text(strings.text("version", "version" to BuildConfig.VERSION_NAME), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(strings.text("language"), style = MaterialTheme.typography.titleMedium)
        Box {
            OutlinedButton(onClick = { expandedLanguage.value = true }) {
                // The button label comes from selectedLanguage supplied by the caller, not from
                // settings.language, so the two must be kept in step outside this function.
                Text(selectedLanguage.name)
            }
            DropdownMenu(
                expanded = expandedLanguage.value,
                onDismissRequest = { expandedLanguage.value = false }
            ) {
                // Each menu item both saves the choice and sets expandedLanguage to false; without
                // the reset the menu would stay open after a pick.
                DropdownMenuItem(
                    text = { Text(strings.text("language_auto")) },
                    onClick = {
                        viewModel.updateSettings(settings.copy(language = LanguageOption.AUTO))
                        expandedLanguage.value = false
                    }
                )
                // AUTO is shown first with its own label; the catalog's languages follow.
                strings.languages.forEach { lang ->
                    DropdownMenuItem(
                        text = { Text(lang.name) },
                        onClick = {
                            viewModel.updateSettings(settings.copy(language = lang.code))
                            expandedLanguage.value = false
                        }
                    )
                }
            }
        }
        SettingsToggle(strings.text("keep_screen_awake"), settings.keepScreenAwake) { viewModel.updateSettings(settings.copy(keepScreenAwake = it)) }
        SettingsToggle(strings.text("reconnect_active"), settings.reconnectAutomatically) { viewModel.updateSettings(settings.copy(reconnectAutomatically = it)) }
        // Unlike its neighbours, this toggle goes through setShowNumpad instead of a settings copy
        // passed to updateSettings.
        SettingsToggle(strings.text("show_numpad"), settings.showNumpad) { viewModel.setShowNumpad(it) }
        SettingsToggle(strings.text("haptic_feedback"), settings.hapticEnabled) { viewModel.updateSettings(settings.copy(hapticEnabled = it)) }
        Text(strings.text("appearance"), style = MaterialTheme.typography.titleMedium)
        // Top alignment keeps chips of different heights lined up along their upper edges when one
        // label wraps.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The chip text may wrap to any number of lines instead of being cut off.
            AppearanceMode.values().forEach { mode ->
                FilterChip(
                    selected = settings.appearance == mode,
                    onClick = { viewModel.updateSettings(settings.copy(appearance = mode)) },
                    label = {
                        Text(
                            text = strings.appearance(mode),
                            maxLines = Int.MAX_VALUE,
                            overflow = TextOverflow.Clip,
                            textAlign = TextAlign.Center
                        )
                    }
                )
            }
        }
        // The value is formatted to one decimal place, so a sensitivity of 1.37 is shown as 1.4,
        // while the slider still stores the unrounded float.
        Text(strings.text("pointer_sensitivity", "value" to "%.1f".format(settings.pointerSensitivity)))
        // Both sensitivity sliders emit a value on every drag step, and each step is sent to the
        // view model as a new settings copy.
        Slider(value = settings.pointerSensitivity, onValueChange = { viewModel.updateSettings(settings.copy(pointerSensitivity = it)) }, valueRange = 0.5f..2.0f)
        Text(strings.text("scroll_sensitivity", "value" to "%.1f".format(settings.scrollSensitivity)))
        Slider(value = settings.scrollSensitivity, onValueChange = { viewModel.updateSettings(settings.copy(scrollSensitivity = it)) }, valueRange = 0.5f..2.0f)
        SettingsToggle(strings.text("natural_scrolling"), settings.naturalScrolling) { viewModel.updateSettings(settings.copy(naturalScrolling = it)) }
        // Repeat delay and rate are stored as Long milliseconds but edited on a Float slider.
        Text(strings.text("key_repeat_delay", "value" to settings.keyRepeatDelayMs))
        // The float is truncated by toLong, so a drag position of 437.8 is saved as 437 ms, within
        // 150 to 900.
        Slider(value = settings.keyRepeatDelayMs.toFloat(), onValueChange = { viewModel.updateSettings(settings.copy(keyRepeatDelayMs = it.toLong())) }, valueRange = 150f..900f)
        Text(strings.text("key_repeat_rate", "value" to settings.keyRepeatRateMs))
        // The rate slider covers 20 to 200 ms between repeats, and its value is truncated the same
        // way.
        Slider(value = settings.keyRepeatRateMs.toFloat(), onValueChange = { viewModel.updateSettings(settings.copy(keyRepeatRateMs = it.toLong())) }, valueRange = 20f..200f)
        SettingsToggle(strings.text("keyboard_sound"), settings.switchSoundEnabled) { viewModel.updateSettings(settings.copy(switchSoundEnabled = it)) }
        Box {
            // The sound names are the same in every language.
            OutlinedButton(onClick = { expandedSwitchSound.value = true }) { Text("${strings.text("keyboard_sound_type")}: ${strings.switchSoundName(settings.switchSound)}") }
            // The options are listed in SwitchSound.entries order, and picking one saves it and
            // closes this menu.
            DropdownMenu(expanded = expandedSwitchSound.value, onDismissRequest = { expandedSwitchSound.value = false }) {
                SwitchSound.entries.forEach { type ->
                    DropdownMenuItem(text = { Text(strings.switchSoundName(type)) }, onClick = {
                        viewModel.updateSettings(settings.copy(switchSound = type))
                        expandedSwitchSound.value = false
                    })
                }
            }
        }
        // This hint is always shown, whether the keyboard sound is on or off.
        Text(strings.text("silent_hint"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        HorizontalDivider()
        Text(strings.text("rgb_keyboard"), style = MaterialTheme.typography.titleMedium)
        // RGB options are edited on settings.rgb and sent as a whole through updateRgb, leaving
        // the other settings untouched here.
        SettingsToggle(strings.text("rgb_enabled"), settings.rgb.enabled) { viewModel.updateRgb(settings.rgb.copy(enabled = it)) }
        Box {
            OutlinedButton(onClick = { expandedEffect.value = true }) {
                // The menu items below are named the same way.
                Text("${strings.text("rgb_effect")}: ${strings.effect(settings.rgb.effect)}")
            }
            // Choosing an effect also decides which of the conditional sections below appear on
            // the next recomposition.
            DropdownMenu(expanded = expandedEffect.value, onDismissRequest = { expandedEffect.value = false }) {
                RgbEffect.entries.forEach { effect ->
                    DropdownMenuItem(
                        text = { Text(strings.effect(effect)) },
                        onClick = {
                            viewModel.updateRgb(settings.rgb.copy(effect = effect))
                            expandedEffect.value = false
                        }
                    )
                }
            }
        }
        // This explanation appears only while the audio equalizer effect is selected.
        if (settings.rgb.effect == RgbEffect.AUDIO_EQ) {
            Text(
                strings.text("audio_eq_description"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The colour controls appear only for effects that use a single colour.
        if (settings.rgb.effect.usesSingleColor()) {
            // The parse is redone on every recomposition from the current text, so the error state
            // and the apply button track each keystroke.
            val parsedCustomColor = parseRgbHex(customColorText.value)
            Text(strings.text("custom_color"))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The swatch shows the colour already stored in settings, not the colour being
                // typed in the field.
                Surface(
                    modifier = Modifier
                        .size(48.dp)
                        .semantics {
                            // Explicit semantics give the bare swatch a spoken label and button
                            // role, since it contains no text.
                            contentDescription = strings.text("open_color_picker")
                            role = Role.Button
                        }
                        .clickable(role = Role.Button) { showColorPicker.value = true },
                    shape = RoundedCornerShape(10.dp),
                    color = Color(settings.rgb.singleColor()),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                ) {}
                // Text longer than seven characters is cut, so pasting "#FF8800AA" leaves
                // "#FF8800".
                OutlinedTextField(
                    value = customColorText.value,
                    // "#" plus six hex digits
                    onValueChange = { customColorText.value = it.take(7) },
                    modifier = Modifier.weight(1f),
                    label = { Text(strings.text("hex_color")) },
                    placeholder = { Text("#RRGGBB") },
                    isError = customColorText.value.isNotBlank() && parsedCustomColor == null,
                    singleLine = true
                )
                // The button is disabled while the text does not parse, so the let block runs only
                // with a valid colour.
                Button(onClick = {
                    parsedCustomColor?.let { color ->
                        viewModel.updateRgb(settings.rgb.withSingleColor(color))
                        // After applying, the field is rewritten with the formatted colour so that
                        // it matches what was saved.
                        customColorText.value = formatRgbHex(color)
                    }
                }, enabled = parsedCustomColor != null) { Text(strings.text("use_hex")) }
            }
            // The hint switches to the error colour under the same condition as the field's
            // isError flag.
            Text(
                strings.text("hex_hint"),
                style = MaterialTheme.typography.labelSmall,
                color = if (customColorText.value.isNotBlank() && parsedCustomColor == null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The picker sits outside the single-colour block, so it shows whenever the flag is true,
        // whatever the current effect.
        if (showColorPicker.value) {
            // A chosen colour is saved, the hex field is synced to it and the dialog is closed, in
            // that order; a dismiss only clears the flag.
            ColorPickerDialog(
                initialColor = settings.rgb.singleColor(),
                onDismiss = { showColorPicker.value = false },
                onColorSelected = { color ->
                    viewModel.updateRgb(settings.rgb.withSingleColor(color))
                    customColorText.value = formatRgbHex(color)
                    showColorPicker.value = false
                }
            )
        }
        Text(strings.text("rgb_brightness"))
        // Brightness is limited to 0.1 through 1, so the slider cannot turn the lighting fully
        // dark.
        Slider(value = settings.rgb.brightness, onValueChange = { viewModel.updateRgb(settings.rgb.copy(brightness = it)) }, valueRange = 0.1f..1f)
        Text(strings.text("rgb_animation_speed"))
        // Animation speed runs from 0.1 to 1.5 and, like brightness, is always shown, even for
        // effects without animation.
        Slider(value = settings.rgb.speed, onValueChange = { viewModel.updateRgb(settings.rgb.copy(speed = it)) }, valueRange = 0.1f..1.5f)
    }
}
