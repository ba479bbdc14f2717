/*
 * Holds one immutable snapshot of what the main screen shows: device slots, connection and
 * discovery, lock, latency, audio spectrum, media, settings, pairing progress, open panels and a
 * message. The defaults describe a fresh start with every slot empty, no connection and no panel
 * open. As a data class, it is meant to be changed with copy().
 */
package com.velvelio.android

import com.velvelio.android.model.AppSettings
import com.velvelio.android.model.AudioSpectrum
import com.velvelio.android.model.ConnectionState
import com.velvelio.android.model.DiscoveredServer
import com.velvelio.android.model.LockState
import com.velvelio.android.model.MAX_DEVICE_SLOTS
import com.velvelio.android.model.MediaPlayerState
import com.velvelio.android.model.PairedDevice
import com.velvelio.android.model.PairingChallenge

/**
 * Both slot lists start with MAX_DEVICE_SLOTS null entries, so they have equal length by default.
 * A null pendingPairing or pairingError means there is no challenge or error to show.
 */
data class MainUiState(
    val slots: List<PairedDevice?> = List(MAX_DEVICE_SLOTS) { null },
    val slotOnline: List<Boolean?> = List(MAX_DEVICE_SLOTS) { null },
    val activeSlot: Int = 1,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val discoveredServers: List<DiscoveredServer> = emptyList(),
    val lockState: LockState = LockState(),
    val latencyMs: Long = 0,
    val audioSpectrum: AudioSpectrum = AudioSpectrum(),
    val mediaState: MediaPlayerState = MediaPlayerState(),
    val nativeTouchpadSupported: Boolean = false,
    val settings: AppSettings = AppSettings(),
    val pendingPairing: PairingChallenge? = null,
    val pairingInProgress: Boolean = false,
    val pairingError: PairingError? = null,
    val showDevices: Boolean = false,
    val showSettings: Boolean = false,
    val message: String? = null,
)
