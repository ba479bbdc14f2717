package com.velvelio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.util.Locale
import com.velvelio.android.localization.LocalStrings
import com.velvelio.android.localization.LocalizationCatalog
import com.velvelio.android.ui.DevicesDialog
import com.velvelio.android.ui.KeyboardPointerRouter
import com.velvelio.android.ui.KeyboardRowSlot
import com.velvelio.android.ui.SettingsDialog
import com.velvelio.android.ui.LocalKeyboardPointerRouter
import com.velvelio.android.ui.TopBarSlot
import com.velvelio.android.ui.TouchpadRowSlot

/**
 * The whole screen: the top bar (with the status message) over the keyboard and the touchpad, and
 * the dialogs. The catalog is read once; the strings follow the language setting.
 */
@Composable
fun MainContent(viewModel: MainViewModel, uiState: MainUiState) {
    val assets = LocalContext.current.assets
    val catalog = remember(assets) { LocalizationCatalog.load(assets) }
    // Auto (or a language the catalog lacks) follows the device's language where the catalog has it, else English.
    val languageCode = listOf(uiState.settings.language, Locale.getDefault().language)
        .firstOrNull { code -> catalog.languages.any { it.code == code } } ?: "en"
    val strings = remember(catalog, languageCode) { catalog.forLanguage(languageCode) }
    val router = remember { KeyboardPointerRouter() }
    val pressedKeys = viewModel.pressedKeys.collectAsState()
    val pressedButtons = viewModel.pressedButtons.collectAsState()
    val fnPressed = viewModel.fnPressed.collectAsState()
    CompositionLocalProvider(
        LocalStrings provides strings,
        LocalLayoutDirection provides if (strings.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        LocalKeyboardPointerRouter provides router,
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    TopBarSlot(uiState, viewModel, fnPressed)
                    Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        KeyboardRowSlot(uiState, viewModel, pressedKeys, fnPressed)
                        TouchpadRowSlot(uiState, viewModel, pressedButtons)
                    }
                }
                if (uiState.showSettings) SettingsDialog(viewModel, uiState.settings)
                if (uiState.showDevices) DevicesDialog(viewModel, uiState)
            }
        }
    }
}
