/*
 * Binds the catalog to one language code and turns app model values and runtime status messages
 * into text in that language. Every helper derives a catalog key and goes through text, so an
 * unknown key or an unfilled placeholder throws. runtimeMessage translates only the exact English
 * messages it recognizes and passes anything else through.
 */
package com.velvelio.android.localization

import com.velvelio.android.model.AppearanceMode
import com.velvelio.android.model.ConnectionState
import com.velvelio.android.model.MouseButton
import com.velvelio.android.model.RgbEffect
import com.velvelio.android.model.SwitchSound

class LocalizedStrings(
    private val catalog: LocalizationCatalog,
    val languageCode: String
) {
    val languages get() = catalog.languages

    /**
     * Uses the part before the first hyphen, lowercased: "fa-IR" gives "fa", which is in the
     * right-to-left set, while "en" is not.
     */
    val isRtl: Boolean
        get() = languageCode.substringBefore('-').lowercase() in RTL_LANGUAGE_CODES

    fun text(key: String, vararg arguments: Pair<String, Any?>): String =
        catalog.text(languageCode, key, *arguments)

    /**
     * The key is the constant's name lowercased, so catalog keys must match these names.
     */
    fun appearance(mode: AppearanceMode): String = text(mode.name.lowercase())

    fun effect(effect: RgbEffect): String = text("effect_${effect.name.lowercase()}")

    fun mouseButton(button: MouseButton): String = text(
        when (button) {
            MouseButton.LEFT -> "left_click"
            MouseButton.MIDDLE -> "middle_click"
            MouseButton.RIGHT -> "right_click"
        }
    )

    /**
     * Three in-progress states share the reconnecting text. A disconnected slot reads as not
     * paired when it is empty and as offline otherwise.
     */
    fun connectionState(state: ConnectionState, emptySlot: Boolean): String = when (state) {
        ConnectionState.CONNECTED -> text("connected")
        ConnectionState.RECONNECTING,
        ConnectionState.CONNECTING,
        ConnectionState.DISCOVERING -> text("reconnecting")
        ConnectionState.PAIRING -> text("pairing")
        ConnectionState.DISCONNECTED -> if (emptySlot) text("not_paired") else text("offline")
    }

    /**
     * The name comes from the sound itself, not from the catalog, so it is the same in every
     * language.
     */
    fun switchSoundName(sound: SwitchSound): String = sound.displayName

    // Maps known English runtime messages to catalog entries; unknown messages are returned unchanged.
    fun runtimeMessage(raw: String): String {
        // Trimming only affects matching; an unrecognized message is returned with its original
        // whitespace.
        val message = raw.trim()
        return when {
            message == "Connection lost. Reconnecting…" -> text("connection_lost")
            message == "Maximum of 3 paired devices reached. Choose Replace on an existing slot." ->
                text("max_paired_notice")
            message == "Pairing code incorrect." -> text("pairing_incorrect")
            message == "Unable to start pairing." -> text("operation_failed")
            message == "PC is offline." -> text("pc_offline")
            // matches requires the whole trimmed message to fit the pattern, so matchEntire cannot
            // return null here. Example: "Device saved to Slot 2." yields device_saved with slot
            // 2.
            DEVICE_SAVED.matches(message) ->
                text("device_saved", "slot" to DEVICE_SAVED.matchEntire(message)!!.groupValues[1])
            DEVICE_NOT_PAIRED.matches(message) ->
                text("device_not_paired", "slot" to DEVICE_NOT_PAIRED.matchEntire(message)!!.groupValues[1])
            DEVICE_FORGOTTEN.matches(message) ->
                text("device_forgotten", "slot" to DEVICE_FORGOTTEN.matchEntire(message)!!.groupValues[1])
            // The greedy group takes everything before the final ellipsis, so "Switching to Desk
            // PC…" passes "Desk PC" as device.
            SWITCHING_DEVICE.matches(message) ->
                text("switching_device", "device" to SWITCHING_DEVICE.matchEntire(message)!!.groupValues[1])
            else -> raw
        }
    }

    private companion object {
        private val RTL_LANGUAGE_CODES = setOf("ar", "dv", "fa", "he", "ku", "ps", "sd", "ug", "ur", "yi")
        private val DEVICE_SAVED = Regex("Device saved to Slot (\\d+)\\.")
        private val DEVICE_NOT_PAIRED = Regex("Device Slot (\\d+) is not paired\\.")
        private val DEVICE_FORGOTTEN = Regex("Device Slot (\\d+) forgotten\\.")
        private val SWITCHING_DEVICE = Regex("Switching to (.+)…")
    }
}
