/*
 * Shows the settings panel as a dialog that fills most of the screen. SettingsDialog keeps the
 * remembered state for the menus, the colour text field and the colour picker, and passes it to
 * SettingsDialogContent along with the strings, settings and view model. SettingsToggle is a
 * reusable row with a switch.
 */
package com.velvelio.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvelio.android.MainViewModel
import com.velvelio.android.localization.LanguageOption
import com.velvelio.android.localization.LocalStrings
import com.velvelio.android.model.AppSettings
import com.velvelio.android.model.formatRgbHex
import com.velvelio.android.model.singleColor

/** The settings dialog, shown while showSettings is set; it owns the panel's menu and field state. */
@Composable
internal fun SettingsDialog(viewModel: MainViewModel, settings: AppSettings) {
    val strings = LocalStrings.current
    // Seeded once from the current single RGB colour as hex text. Because remember has no key, a
    // later change to settings.rgb does not overwrite what the user typed while the dialog stays
    // composed.
    val customColorText = remember { mutableStateOf(formatRgbHex(settings.rgb.singleColor())) }
    val expandedLanguage = remember { mutableStateOf(false) }
    val expandedSwitchSound = remember { mutableStateOf(false) }
    val expandedEffect = remember { mutableStateOf(false) }
    val showColorPicker = remember { mutableStateOf(false) }
    // When settings.language matches no listed code, an auto entry labelled from language_auto is
    // used, so the language menu still has a selection to show.
    val selectedLanguage = strings.languages.firstOrNull { it.code == settings.language }
        ?: LanguageOption(LanguageOption.AUTO, strings.text("language_auto"), "")
    // usePlatformDefaultWidth = false lets the Surface's 90% width and 94% height apply in place
    // of the platform's narrower default dialog width.
    Dialog(onDismissRequest = viewModel::closeSettings, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.9f).fillMaxHeight(0.94f), shape = MaterialTheme.shapes.large) {
            SettingsDialogContent(
                strings, settings, viewModel, customColorText, expandedLanguage, selectedLanguage,
                expandedSwitchSound, expandedEffect, showColorPicker,
            )
        }
    }
}

/** A labelled switch; the whole row toggles. */
@Composable
fun SettingsToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        // With onCheckedChange null, the Switch handles no clicks of its own; the row's toggleable
        // modifier takes the tap and carries the Switch role, so the row is the single touch
        // target.
        Switch(checked = checked, onCheckedChange = null)
    }
}
