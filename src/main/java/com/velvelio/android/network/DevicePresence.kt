/*
 * Maps each of the MAX_DEVICE_SLOTS slots to null when nothing is paired there, otherwise to
 * whether any discovered server matches that device through sameServer.
 */
package com.velvelio.android.network

import com.velvelio.android.model.DiscoveredServer
import com.velvelio.android.model.MAX_DEVICE_SLOTS
import com.velvelio.android.model.PairedDevice

fun pairedDevicePresence(
    slots: List<PairedDevice?>,
    discoveredServers: List<DiscoveredServer>,
): List<Boolean?> = List(MAX_DEVICE_SLOTS) { slot ->
    slots.getOrNull(slot)?.let { paired ->
        discoveredServers.any { sameServer(paired, it) }
    }
}
