/*
 * Immutable value for a server's identity and endpoint; its timestamp defaults to creation time.
 */
package com.velvelio.android.model

data class DiscoveredServer(
    val serverId: String,
    val serverName: String,
    val hostname: String,
    val address: String,
    val port: Int,
    val discoveredAtEpochMs: Long = System.currentTimeMillis()
)
