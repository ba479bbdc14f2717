/*
 * Persists paired devices and app settings as JSON strings in a SecureStore, and keeps the client
 * id and active slot in private SharedPreferences. Device writes read the stored list, change it
 * by slot, and write the whole array back, so each slot holds at most one entry. Reads never throw
 * on bad data: unparsable JSON yields an empty list or default settings, and unknown enum names
 * fall back to defaults. Settings are saved and loaded under matching key names, so renaming a key
 * on one side loses that value on the next load.
 */
package com.velvelio.android.storage

import android.content.Context
import android.content.SharedPreferences
import com.velvelio.android.model.AppSettings
import com.velvelio.android.model.AppearanceMode
import com.velvelio.android.model.DeviceSlotPolicy
import com.velvelio.android.model.MAX_DEVICE_SLOTS
import com.velvelio.android.model.MIN_DEVICE_SLOT
import com.velvelio.android.model.PairedDevice
import com.velvelio.android.model.RgbDirection
import com.velvelio.android.model.RgbEffect
import com.velvelio.android.model.RgbSettings
import com.velvelio.android.model.SwitchSound
import com.velvelio.android.network.PairingRepository
import com.velvelio.android.protocol.Crypto
import com.velvelio.android.security.SecureStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements PairingRepository, which supplies the clientId and saveDevice members; the rest of
 * the public members are used by callers of this class directly.
 */
class DeviceRepository(context: Context) : PairingRepository {
    /**
     * Built from the application context so the store does not hold a reference to an Activity or
     * other short-lived context.
     */
    private val store = SecureStore(context.applicationContext)
    private val preferences: SharedPreferences = context.getSharedPreferences("velvelio_preferences", Context.MODE_PRIVATE)

    /**
     * The id is created only on the first read and then written with apply(), so later reads
     * return the same stored value.
     */
    override val clientId: String
        get() = preferences.getString("client_id", null) ?: Crypto.newClientId().also { id ->
            preferences.edit().putString("client_id", id).apply()
        }

    fun loadDevices(): List<PairedDevice> {
        // Having no stored list is treated as having no devices.
        val json = store.getString("paired_devices") ?: return emptyList()
        return try {
            // Entries that are not JSON objects are skipped, and devices whose slot fails
            // DeviceSlotPolicy are dropped, so callers only ever see valid slots.
            val array = JSONArray(json)
            (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toDevice() }.filter { DeviceSlotPolicy.isValidSlot(it.slot) }
        } catch (e: Exception) {
            // Any parse error discards the whole list, and the next saveDevice or removeDevice
            // then rewrites the store from that empty list.
            emptyList()
        }
    }

    override fun saveDevice(device: PairedDevice) {
        // Throws IllegalArgumentException before anything is written, so an invalid slot leaves
        // the store unchanged.
        require(DeviceSlotPolicy.isValidSlot(device.slot))
        // Replaces any existing device in the same slot. For example, saving slot 2 over [1, 2, 3]
        // removes the old 2 and appends the new one.
        val devices = loadDevices().filterNot { it.slot == device.slot } + device
        val array = JSONArray()
        // Sorting restores slot order after the append, giving [1, 2, 3] again in the example
        // above.
        devices.sortedBy { it.slot }.forEach { array.put(it.toJson()) }
        store.putString("paired_devices", array.toString())
    }

    fun removeDevice(slot: Int) {
        val array = JSONArray()
        // Keeps the order returned by loadDevices. Removing a slot that has no device rewrites the
        // same list.
        loadDevices().filterNot { it.slot == slot }.forEach { array.put(it.toJson()) }
        store.putString("paired_devices", array.toString())
    }

    fun clearPairings() {
        store.remove("paired_devices")
    }
    /**
     * Both reading and writing clamp to the slot range, so an out-of-range stored value still
     * returns a usable slot.
     */
    fun activeSlot(): Int = preferences.getInt("active_slot", 1).coerceIn(MIN_DEVICE_SLOT, MAX_DEVICE_SLOTS)
    fun setActiveSlot(slot: Int) = preferences.edit().putInt("active_slot", slot.coerceIn(MIN_DEVICE_SLOT, MAX_DEVICE_SLOTS)).apply()

    fun loadSettings(): AppSettings {
        // A missing or unparsable settings string returns AppSettings() with all of its own
        // defaults.
        val json = store.getString("settings")?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return AppSettings()
        // A missing rgb object becomes an empty one, so every RGB field falls back to its default
        // below.
        val rgb = json.optJSONObject("rgb") ?: JSONObject()
        return AppSettings(
            language = json.optString("language", "en").ifBlank { "en" },
            appearance = json.optString("appearance", AppearanceMode.DARK.name).toEnumOrDefault(AppearanceMode.DARK),
            pointerSensitivity = json.optDouble("pointerSensitivity", 1.0).toFloat(),
            scrollSensitivity = json.optDouble("scrollSensitivity", 1.0).toFloat(),
            naturalScrolling = json.optBoolean("naturalScrolling", true),
            tapToClick = json.optBoolean("tapToClick", true),
            doubleTapSpeedMs = json.optLong("doubleTapSpeedMs", 280),
            dragLock = json.optBoolean("dragLock", false),
            hapticEnabled = json.optBoolean("hapticEnabled", true),
            showNumpad = json.optBoolean("showNumpad", true),
            keepScreenAwake = json.optBoolean("keepScreenAwake", true),
            reconnectAutomatically = json.optBoolean("reconnectAutomatically", true),
            keyRepeatDelayMs = json.optLong("keyRepeatDelayMs", 400),
            keyRepeatRateMs = json.optLong("keyRepeatRateMs", 55),
            switchSoundEnabled = json.optBoolean("switchSoundEnabled", true),
            switchSound = json.optString("switchSound", SwitchSound.CHERRY_BLUE.name).toEnumOrDefault(SwitchSound.CHERRY_BLUE),
            layoutRatio = json.optDouble("layoutRatio", 0.70).toFloat().coerceIn(0.55f, 0.82f),
            rgb = RgbSettings(
                enabled = rgb.optBoolean("enabled", true),
                effect = rgb.optString("effect", RgbEffect.RAINBOW_WAVE.name).toEnumOrDefault(RgbEffect.RAINBOW_WAVE),
                primaryColor = rgb.optLong("primaryColor", 0xFF00E5FF),
                secondaryColor = rgb.optLong("secondaryColor", 0xFFFF2BD6),
                brightness = rgb.optDouble("brightness", 0.78).toFloat(),
                speed = rgb.optDouble("speed", 0.55).toFloat(),
                intensity = rgb.optDouble("intensity", 0.80).toFloat(),
                direction = rgb.optString("direction", RgbDirection.LEFT_TO_RIGHT.name).toEnumOrDefault(RgbDirection.LEFT_TO_RIGHT),
                preset = rgb.optString("preset", "Cyberpunk")
            )
        )
    }

    /**
     * Overwrites the whole settings entry. Any key that is not written here is lost, and any key
     * written here must be read under the same name in loadSettings.
     */
    fun saveSettings(settings: AppSettings) {
        val json = JSONObject()
            .put("language", settings.language)
            .put("appearance", settings.appearance.name)
            .put("pointerSensitivity", settings.pointerSensitivity)
            .put("scrollSensitivity", settings.scrollSensitivity)
            .put("naturalScrolling", settings.naturalScrolling)
            .put("tapToClick", settings.tapToClick)
            .put("doubleTapSpeedMs", settings.doubleTapSpeedMs)
            .put("dragLock", settings.dragLock)
            .put("hapticEnabled", settings.hapticEnabled)
            .put("showNumpad", settings.showNumpad)
            .put("keepScreenAwake", settings.keepScreenAwake)
            .put("reconnectAutomatically", settings.reconnectAutomatically)
            .put("keyRepeatDelayMs", settings.keyRepeatDelayMs)
            .put("keyRepeatRateMs", settings.keyRepeatRateMs)
            .put("switchSoundEnabled", settings.switchSoundEnabled)
            .put("switchSound", settings.switchSound.name)
            .put("layoutRatio", settings.layoutRatio)
            .put("rgb", JSONObject()
                .put("enabled", settings.rgb.enabled)
                .put("effect", settings.rgb.effect.name)
                .put("primaryColor", settings.rgb.primaryColor)
                .put("secondaryColor", settings.rgb.secondaryColor)
                .put("brightness", settings.rgb.brightness)
                .put("speed", settings.rgb.speed)
                .put("intensity", settings.rgb.intensity)
                .put("direction", settings.rgb.direction.name)
                .put("preset", settings.rgb.preset))
        store.putString("settings", json.toString())
    }

    /**
     * The field names must match the keys read in toDevice.
     */
    private fun PairedDevice.toJson() = JSONObject()
        .put("slot", slot).put("deviceId", deviceId).put("displayName", displayName).put("hostname", hostname)
        .put("address", address).put("port", port).put("serverId", serverId).put("token", token)
        .put("lastConnectionEpochMs", lastConnectionEpochMs).put("latencyMs", latencyMs)

    /**
     * Missing fields get defaults. A missing slot becomes 0 and is then kept or dropped by the
     * isValidSlot filter in loadDevices.
     */
    private fun JSONObject.toDevice() = PairedDevice(
        slot = optInt("slot"), deviceId = optString("deviceId"), displayName = optString("displayName", "Windows PC"),
        hostname = optString("hostname"), address = optString("address"), port = optInt("port", 45891),
        serverId = optString("serverId"), token = optString("token"), lastConnectionEpochMs = optLong("lastConnectionEpochMs"), latencyMs = optLong("latencyMs")
    )

    /**
     * enumValueOf throws for a name that is not a constant of T. runCatching turns that into the
     * default, so a stored "UNKNOWN" appearance loads as DARK.
     */
    private inline fun <reified T : Enum<T>> String.toEnumOrDefault(default: T): T =
        runCatching { enumValueOf<T>(this) }.getOrDefault(default)
}
