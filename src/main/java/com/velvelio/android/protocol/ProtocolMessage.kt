/*
 * Represents a single JSON protocol envelope. toWire writes the version, type, timestamp,
 * sequence, optional requestId and payload into one string, and parse checks such a string and
 * reads it back, returning null for anything it rejects.
 */
package com.velvelio.android.protocol

import org.json.JSONObject

data class ProtocolMessage(
    val type: String,
    val payload: JSONObject,
    val timestamp: Long = System.currentTimeMillis(),
    val sequence: Long = 0,
    val requestId: String? = null,
    val protocolVersion: Int = 1,
) {
    fun toWire(): String = JSONObject()
        .put("protocolVersion", protocolVersion)
        .put("type", type)
        .put("timestamp", timestamp)
        .put("sequence", sequence)
        .apply { requestId?.let { put("requestId", it) } }
        .put("payload", payload)
        .toString()

    companion object {
        fun parse(line: String): ProtocolMessage? {
            // Reject empty lines and messages larger than 64 KiB
            if (line.isBlank() || line.toByteArray().size > 65536) return null
            return try {
                val json = JSONObject(line)
                // Only version 1 passes, and a missing version reads as -1 and is rejected. The
                // rebuilt message then takes the constructor default of 1.
                if (json.optInt("protocolVersion", -1) != 1) return null
                val type = json.optString("type").takeIf { it.isNotBlank() } ?: return null
                // A payload that is missing or is not an object rejects the whole message.
                val payload = json.optJSONObject("payload") ?: return null
                ProtocolMessage(
                    type = type,
                    payload = payload,
                    timestamp = json.optLong("timestamp"),
                    sequence = json.optLong("sequence"),
                    requestId = json.optString("requestId").takeIf { it.isNotBlank() },
                )
            } catch (_: Exception) {
                // Malformed JSON or any other exception becomes null, so callers only need a null
                // check.
                null
            }
        }
    }
}
