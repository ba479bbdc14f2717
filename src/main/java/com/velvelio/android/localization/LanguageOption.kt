package com.velvelio.android.localization

/**
 * One catalog language. The code keys the translations map and must be unique.
 */
data class LanguageOption(
    val code: String,
    val name: String,
    val deeplCode: String
)
