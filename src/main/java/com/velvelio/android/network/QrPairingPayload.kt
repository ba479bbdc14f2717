package com.velvelio.android.network

import org.json.JSONObject

/**
 * The QR code the PC shows for a pending challenge: a JSON object with challengeId, code and
 * expiresAt (epoch milliseconds).
 */
data class QrPairingPayload(
    val challengeId: String,
    val code: String,
    val expiresAtEpochMs: Long,
) {
    companion object {
        /** Null when the text is not such an object or a field is missing or blank. */
        fun parse(raw: String): QrPairingPayload? = runCatching {
            val json = JSONObject(raw.trim())
            QrPairingPayload(json.getString("challengeId"), json.getString("code"), json.getLong("expiresAt"))
        }.getOrNull()?.takeIf { it.challengeId.isNotBlank() && it.code.isNotBlank() && it.expiresAtEpochMs > 0L }
    }
}
