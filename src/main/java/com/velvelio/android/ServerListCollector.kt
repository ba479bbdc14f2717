package com.velvelio.android

import com.velvelio.android.model.DiscoveredServer
import com.velvelio.android.network.pairedDevicePresence

import kotlinx.coroutines.flow.FlowCollector

internal class ServerListCollector(private val model: MainViewModel) : FlowCollector<List<DiscoveredServer>> {
    /**
     * Slot presence is recomputed from the current slots and each new server list.
     */
    override suspend fun emit(value: List<DiscoveredServer>) { model._ui.value = model._ui.value.copy(discoveredServers = value, slotOnline = pairedDevicePresence(model._ui.value.slots, value)) }
}
