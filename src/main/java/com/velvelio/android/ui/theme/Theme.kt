/*
 * Wraps content in MaterialTheme using one of two fixed Material 3 palettes. The palette is picked
 * from the given appearance mode, and SYSTEM defers to the device's dark-theme setting.
 */
package com.velvelio.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.velvelio.android.model.AppearanceMode

private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF67E8F9),
    secondary = Color(0xFFF0ABFC),
    tertiary = Color(0xFFA7F3D0),
    background = Color(0xFF1B1B1B),
    onBackground = Color(0xFFF1F1F1),
    surface = Color(0xFF242424),
    onSurface = Color(0xFFF1F1F1),
    surfaceVariant = Color(0xFF303030),
    onSurfaceVariant = Color(0xFFD0D0D0),
    outline = Color(0xFF777777),
)

/**
 * Roles not set here, such as the on-colors and outline, keep the lightColorScheme defaults,
 * whereas the dark palette sets them explicitly.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF006978),
    secondary = Color(0xFF8B267D),
    tertiary = Color(0xFF006B54),
    background = Color(0xFFF7FAFC),
    surface = Color.White,
    surfaceVariant = Color(0xFFE6EEF2),
)

@Composable
fun VelveLioTheme(
    mode: AppearanceMode,
    content: @Composable () -> Unit,
) {
    val colors = when (mode) {
        AppearanceMode.LIGHT -> LightColors
        AppearanceMode.DARK -> DarkColors
        // isSystemInDarkTheme is a composable read, so this branch is evaluated during
        // composition.
        AppearanceMode.SYSTEM -> if (isSystemInDarkTheme()) DarkColors else LightColors
    }
    MaterialTheme(colorScheme = colors, content = content)
}
