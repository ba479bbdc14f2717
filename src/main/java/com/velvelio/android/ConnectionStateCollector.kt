package com.velvelio.android

import com.velvelio.android.model.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(private val model: MainViewModel) : FlowCollector<ConnectionState> {
    /**
     * Only the exact reconnecting notice is cleared on CONNECTED; any other message stays visible.
     */
    override suspend fun emit(value: ConnectionState) { model._ui.value = model._ui.value.copy(connectionState = value, message = if (value == ConnectionState.CONNECTED && model._ui.value.message == "Connection lost. Reconnecting…") null else model._ui.value.message) }
}
