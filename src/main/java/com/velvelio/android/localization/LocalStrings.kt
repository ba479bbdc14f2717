/*
 * Supplies LocalizedStrings to composables through composition; reading it with no provider above
 * throws IllegalStateException.
 */
@file:JvmName("LocalizationCatalogKt")

package com.velvelio.android.localization

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalStrings: ProvidableCompositionLocal<LocalizedStrings> = staticCompositionLocalOf {
    error("LocalizedStrings must be provided by MainContent")
}
