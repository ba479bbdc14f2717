/*
 * Loads a translation catalog from JSON, validates it, and renders keyed string templates that use
 * named placeholders. load reads catalog.json from the assets as UTF-8 and passes the text to
 * fromJson. fromJson parses the languages array and one translation object per language code, and
 * fromTranslations checks the whole set before building the catalog. forLanguage then returns a
 * LocalizedStrings bound to one code, and that object calls back into text for each lookup.
 */
package com.velvelio.android.localization

import android.content.res.AssetManager
import java.io.InputStreamReader
import org.json.JSONObject

class LocalizationCatalog private constructor(
    val languages: List<LanguageOption>,
    private val translations: Map<String, Map<String, String>>
) {
    fun forLanguage(code: String): LocalizedStrings {
        // Both checks throw IllegalArgumentException, so callers must pass a code taken from
        // languages.
        require(languages.any { it.code == code }) { "Unsupported VirBoard language: $code" }
        require(code in translations) { "Missing VirBoard translation catalog: $code" }
        return LocalizedStrings(this, code)
    }

    internal fun text(
        languageCode: String,
        key: String,
        vararg arguments: Pair<String, Any?>
    ): String {
        // A missing key throws IllegalStateException instead of falling back to another language.
        val template = translations[languageCode]?.get(key)
            ?: error("Missing VirBoard translation '$key' for '$languageCode'")
        // Each pair replaces every {name} occurrence with the value's toString, and a null value
        // gives an empty string; a pair with no matching placeholder changes nothing. Example:
        // "Slot {slot} saved" with "slot" to 2 becomes "Slot 2 saved".
        val rendered = arguments.fold(template) { value, (name, replacement) ->
            value.replace("{$name}", replacement?.toString().orEmpty())
        }
        // Every {placeholder} in the template must have been supplied by the caller.
        require(PLACEHOLDER_PATTERN !in rendered) {
            "Unresolved VirBoard placeholder in '$languageCode/$key'"
        }
        return rendered
    }

    companion object {
        /**
         * Only braces around letters, digits and underscores count as placeholders, so text such
         * as {} or {a-b} passes the check in text.
         */
        private val PLACEHOLDER_PATTERN = "\\{[A-Za-z0-9_]+\\}".toRegex()

        fun load(assets: AssetManager): LocalizationCatalog =
            assets.open("catalog.json").use { input ->
                InputStreamReader(input, Charsets.UTF_8).use { reader ->
                    fromJson(reader.readText())
                }
            }

        fun fromJson(rawJson: String): LocalizationCatalog {
            val root = JSONObject(rawJson)
            val languageArray = root.getJSONArray("languages")
            val languages = List(languageArray.length()) { index ->
                val item = languageArray.getJSONObject(index)
                LanguageOption(
                    code = item.getString("code"),
                    name = item.getString("name"),
                    deeplCode = item.getString("deeplCode")
                )
            }
            require(languages.isNotEmpty()) { "VirBoard localization catalog has no languages" }
            // Duplicates must be rejected here, before associate below, because associate would
            // otherwise keep only the last locale for a repeated code.
            require(languages.map { it.code }.distinct().size == languages.size) {
                "VirBoard localization catalog has duplicate language codes"
            }

            val translationRoot = root.getJSONObject("translations")
            val translations = languages.associate { language ->
                val localeObject = translationRoot.optJSONObject(language.code)
                    ?: error("VirBoard catalog is missing locale '${language.code}'")
                val entries = buildMap {
                    val keys = localeObject.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        put(key, localeObject.getString(key))
                    }
                }
                require(entries.isNotEmpty()) {
                    "VirBoard catalog locale '${language.code}' is empty"
                }
                language.code to entries
            }
            return fromTranslations(languages, translations)
        }

        internal fun fromTranslations(
            languages: List<LanguageOption>,
            translations: Map<String, Map<String, String>>
        ): LocalizationCatalog {
            require(languages.isNotEmpty()) { "VirBoard localization catalog has no languages" }
            require(languages.map { it.code }.distinct().size == languages.size) {
                "VirBoard localization catalog has duplicate language codes"
            }
            require(languages.all { it.code in translations }) {
                "VirBoard localization catalog is missing a locale"
            }
            require(translations.values.all { it.isNotEmpty() }) {
                "VirBoard localization catalog contains an empty locale"
            }
            // first() cannot throw here because languages is non-empty and each code has a locale.
            // Comparing key sets makes a key that is missing in any locale fail at load time
            // instead of inside text.
            val keys = translations.values.first().keys
            require(translations.values.all { it.keys == keys }) {
                "VirBoard localization catalog has inconsistent key sets"
            }
            return LocalizationCatalog(languages, translations)
        }
    }
}
