/*
 * Holds one pairing challenge: its id, the discovered server, a slot number and an expiry time in
 * epoch milliseconds.
 */
package com.velvelio.android.model

data class PairingChallenge(
    val challengeId: String,
    val server: DiscoveredServer,
    val slot: Int,
    val expiresAtEpochMs: Long
)
