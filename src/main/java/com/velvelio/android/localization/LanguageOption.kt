package com.velvelio.android.localization

/**
 * One catalog language. The code keys the translations map and must be unique.
 */
data class LanguageOption(
    val code: String,
    val name: String,
    val deeplCode: String
) {
    companion object {
        /** The language setting that follows the device's language where the catalog has it, else English. */
        const val AUTO = "auto"
    }
}
