package com.velvelio.android.network

import com.velvelio.android.model.DiscoveredServer
import com.velvelio.android.model.PairedDevice

/**
 * Always three entries: null for an empty slot, otherwise whether it was discovered.
 */
fun pairedDevicePresence(
    slots: List<PairedDevice?>,
    discoveredServers: List<DiscoveredServer>,
): List<Boolean?> = List(3) { slot ->
    slots.getOrNull(slot)?.let { paired ->
        discoveredServers.any { sameServer(paired, it) }
    }
}
