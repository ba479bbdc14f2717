package com.velvelio.android

import com.velvelio.android.model.ConnectionState
import com.velvelio.android.model.MediaPlayerState

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(private val model: MainViewModel) : FlowCollector<ConnectionState> {
    /**
     * Only the exact reconnecting notice is cleared on CONNECTED; any other message stays visible.
     */
    override suspend fun emit(value: ConnectionState) {
        model._ui.value = model._ui.value.copy(connectionState = value, message = if (value == ConnectionState.CONNECTED && model._ui.value.message == CONNECTION_LOST_MESSAGE) null else model._ui.value.message)
        // What belongs to a session (latency, spectrum, media, native touchpad) is cleared outside
        // CONNECTED, and a pairing step in flight ends with a disconnect.
        if (value == ConnectionState.CONNECTED) return
        model._ui.value = model._ui.value.copy(
            latencyMs = 0,
            audioSpectrum = DEFAULT_AUDIO_SPECTRUM,
            mediaState = MediaPlayerState(),
            nativeTouchpadSupported = false,
            pairingInProgress = model._ui.value.pairingInProgress && value != ConnectionState.DISCONNECTED,
        )
    }
}
