/*
 * Builds outgoing protocol messages and turns incoming JSON payloads into model objects, clamping
 * audio and media values into usable ranges. Outgoing builders fill a JSONObject and wrap it
 * through protocolMessage or the ProtocolMessage constructor. Incoming parsers read every field
 * with opt* defaults, so missing or mistyped keys yield fallback values instead of exceptions.
 * They then hand off to the *FromValues functions, which hold the range rules. Callers supply the
 * sequence number for most messages, but discoveryRequest leaves it at the constructor default.
 */
package com.velvelio.android.protocol

import com.velvelio.android.BuildConfig
import com.velvelio.android.model.AudioSpectrum
import com.velvelio.android.model.DiscoveredServer
import com.velvelio.android.model.MediaPlayerState
import com.velvelio.android.model.TouchpadContact
import org.json.JSONArray
import org.json.JSONObject

fun protocolMessage(type: String, sequence: Long, payload: JSONObject = JSONObject()): ProtocolMessage = ProtocolMessage(type = type, payload = payload, sequence = sequence)

/**
 * Caps touchpad frames at the first five contacts in list order, and extra contacts are dropped
 * without notice.
 */
fun touchpadContactsForWire(contacts: List<TouchpadContact>): List<TouchpadContact> = contacts.take(5)

/**
 * Each kept contact is written as an object with unchanged id, x and y, and an empty list gives an
 * empty contacts array.
 */
fun touchpadFramePayload(contacts: List<TouchpadContact>): JSONObject = JSONObject().put(
    "contacts",
    JSONArray().apply {
        touchpadContactsForWire(contacts).forEach { contact ->
            put(JSONObject().put("id", contact.id).put("x", contact.x).put("y", contact.y))
        }
    },
)

/**
 * Non-finite input maps to 0. Otherwise the value is narrowed to Float and clamped into [0, 1], so
 * 1.7 gives 1f and -0.2 gives 0f.
 */
private fun clampToUnit(value: Double): Float {
    if (value.isInfinite() || value.isNaN()) return 0f
    return value.toFloat().coerceIn(0f, 1f)
}

/**
 * Keeps at most 32 bands and clamps the level and each band, but the timestamp passes through
 * unchecked.
 */
fun audioSpectrumFromValues(level: Double, capturedAtEpochMs: Long, bands: List<Double>): AudioSpectrum =
    AudioSpectrum(
        level = clampToUnit(level),
        bands = bands.take(32).map(::clampToUnit),
        timestampEpochMs = capturedAtEpochMs,
    )

fun audioSpectrumFromPayload(payload: JSONObject): AudioSpectrum {
    val bandsArray = payload.optJSONArray("bands")
    // Reads at most 32 entries. A missing array gives no bands, and an entry that cannot be read
    // as a number becomes 0.0 before clamping.
    val bands = if (bandsArray == null) emptyList() else {
        (0 until minOf(bandsArray.length(), 32)).map { index ->
            bandsArray.optDouble(index, 0.0)
        }
    }
    return audioSpectrumFromValues(
        level = payload.optDouble("level", 0.0),
        capturedAtEpochMs = payload.optLong("capturedAtEpochMs", 0L),
        bands = bands,
    )
}

fun mediaPlayerStateFromValues(
    available: Boolean,
    title: String,
    artist: String,
    positionMs: Long,
    durationMs: Long,
    minSeekMs: Long,
    maxSeekMs: Long,
    isPlaying: Boolean,
    canSeek: Boolean,
): MediaPlayerState {
    // A negative duration becomes 0, which forces available and canSeek to false below.
    val safeDuration = durationMs.coerceAtLeast(0L)
    val safeMin = minSeekMs.coerceIn(0L, safeDuration)
    // A max at or below the min counts as unset and is replaced by the full duration. For example,
    // duration 10000, min 2000 and max 0 give a seek range of 2000..10000, and a position of 500
    // is then raised to 2000. safeMin already lies within 0..safeDuration, so the coerceIn bounds
    // are never inverted.
    val safeMax = if (maxSeekMs > safeMin) maxSeekMs.coerceIn(safeMin, safeDuration) else safeDuration
    return MediaPlayerState(
        available = available && safeDuration > 0L,
        title = title.trim(),
        artist = artist.trim(),
        positionMs = positionMs.coerceIn(safeMin, safeMax),
        durationMs = safeDuration,
        minSeekMs = safeMin,
        maxSeekMs = safeMax,
        isPlaying = isPlaying,
        canSeek = canSeek && safeDuration > 0L && safeMax > safeMin,
    )
}

fun mediaPlayerStateFromPayload(payload: JSONObject): MediaPlayerState = mediaPlayerStateFromValues(
    available = payload.optBoolean("available", false),
    title = payload.optString("title", ""),
    artist = payload.optString("artist", ""),
    positionMs = payload.optLong("positionMs", 0L),
    durationMs = payload.optLong("durationMs", 0L),
    minSeekMs = payload.optLong("minSeekMs", 0L),
    maxSeekMs = payload.optLong("maxSeekMs", 0L),
    isPlaying = payload.optBoolean("isPlaying", false),
    canSeek = payload.optBoolean("canSeek", false),
)

/**
 * A put that can be chained because it returns the receiver, used where a payload is built inline.
 */
fun JSONObject.withValue(key: String, value: Any?) = apply { put(key, value) }

/**
 * Adds the app version from the build config, and only requestPairing has a default.
 */
fun helloPayload(clientId: String, deviceName: String, deviceModel: String, requestPairing: Boolean = false): Map<String, Any> = mapOf(
    "clientId" to clientId,
    "deviceName" to deviceName,
    "deviceModel" to deviceModel,
    "appVersion" to BuildConfig.VERSION_NAME,
    "requestPairing" to requestPairing,
)

fun helloMessage(
    clientId: String,
    deviceName: String,
    deviceModel: String,
    sequence: Long,
    requestPairing: Boolean = false,
): ProtocolMessage {
    val payload = JSONObject()
    // Copies the map entries into the JSON payload one at a time.
    helloPayload(clientId, deviceName, deviceModel, requestPairing).forEach { (key, value) ->
        payload.put(key, value)
    }
    return protocolMessage("protocol_hello", sequence, payload)
}

/**
 * Built without a sequence, so it carries the constructor default of 0 and the current time.
 */
fun discoveryRequest(clientId: String) = ProtocolMessage(
    type = "discovery_request",
    payload = JSONObject().withValue("clientId", clientId),
)

fun parseDiscoveryResponse(message: ProtocolMessage): DiscoveredServer? {
    if (message.type != "discovery_response") return null
    // A missing addresses array is treated as empty, which leads to a null result below.
    val addresses = message.payload.optJSONArray("addresses") ?: JSONArray()
    val addressValues = (0 until addresses.length()).mapNotNull { index ->
        addresses.optString(index).takeIf { it.isNotBlank() }
    }
    // Only the first non-blank address is used, and a response with no usable address is rejected.
    val address = addressValues.firstOrNull() ?: return null
    val serverId = message.payload.optString("serverId")
    // Name, hostname and port fall back to fixed defaults when absent.
    val serverName = message.payload.optString("serverName", "Windows PC")
    val hostname = message.payload.optString("hostname", "")
    val port = message.payload.optInt("port", 45891)
    return DiscoveredServer(
        serverId = serverId,
        serverName = serverName,
        hostname = hostname,
        address = address,
        port = port,
    )
}
