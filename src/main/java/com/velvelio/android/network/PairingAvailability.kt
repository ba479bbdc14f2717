/*
 * Decides which discovered servers and which device slots are still free for pairing.
 */
package com.velvelio.android.network

import com.velvelio.android.model.DiscoveredServer
import com.velvelio.android.model.MAX_DEVICE_SLOTS
import com.velvelio.android.model.MIN_DEVICE_SLOT
import com.velvelio.android.model.PairedDevice

/**
 * Matches on case-insensitive server id when the device has one, or on equal address and port, so
 * differing ids still match at the same address and port.
 */
fun sameServer(device: PairedDevice, server: DiscoveredServer): Boolean =
    (device.serverId.isNotBlank() && server.serverId.equals(device.serverId, ignoreCase = true)) ||
        server.address == device.address && server.port == device.port

fun sameServer(first: DiscoveredServer, second: DiscoveredServer): Boolean =
    (first.serverId.isNotBlank() && second.serverId.equals(first.serverId, ignoreCase = true)) ||
        first.address == second.address && first.port == second.port

fun availablePairingServers(
    discoveredServers: List<DiscoveredServer>,
    slots: List<PairedDevice?>,
): List<DiscoveredServer> = discoveredServers.filter { server ->
    slots.filterNotNull().none { sameServer(it, server) }
}

/**
 * Slot numbers are one-based: slot n reads index n - 1, and a number past the end of the list
 * counts as free.
 */
fun availablePairingSlots(slots: List<PairedDevice?>): List<Int> =
    (MIN_DEVICE_SLOT..MAX_DEVICE_SLOTS).filter { slots.getOrNull(it - 1) == null }
