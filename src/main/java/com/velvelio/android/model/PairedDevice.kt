/*
 * Immutable record linking a slot and server to a stored token, with last connection time and
 * latency defaulting to zero.
 */
package com.velvelio.android.model

data class PairedDevice(
    val slot: Int,
    val deviceId: String,
    val displayName: String,
    val hostname: String,
    val address: String,
    val port: Int,
    val serverId: String,
    val token: String,
    val lastConnectionEpochMs: Long = 0L,
    val latencyMs: Long = 0L
)
