package com.velvelio.android.network

import android.os.Build

import com.velvelio.android.model.ConnectionState
import com.velvelio.android.model.DiscoveredServer
import com.velvelio.android.model.PairingChallenge
import com.velvelio.android.protocol.helloMessage
import com.velvelio.android.protocol.ProtocolMessage

import java.io.BufferedReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConnectionManager(
    private val repository: PairingRepository,
) {
    suspend fun beginPairing(slot: Int, server: DiscoveredServer): Result<PairingChallenge> = withContext(Dispatchers.IO) {
        if (slot !in 1..3) return@withContext Result.failure(IllegalArgumentException("Invalid device slot."))
        // The generation tags this attempt; null means another pairing already holds the session.
        val generation = startPairingSession()
            ?: return@withContext Result.failure(IllegalStateException("Pairing already in progress."))
        // Any existing connection is dropped before the pairing socket opens.
        closeTransport(updateState = true)
        _state.value = ConnectionState.PAIRING
        try {
            openTransport(server.address, server.port)
            val activePairingReader = reader ?: throw IllegalStateException("Pairing transport is not ready.")
            sendInternal {
                helloMessage(
                    clientId = repository.getClientId(),
                    displayName = Build.MODEL,
                    deviceModel = Build.DEVICE,
                    sequence = it,
                    pairing = true,
                )
            }
            val challenge = readOne(activePairingReader)
                ?: throw IllegalStateException("Connection closed while pairing.")
            // Checked after the blocking read, because the attempt may have been superseded or
            // cancelled meanwhile.
            if (!isCurrentPairing(generation)) {
                throw IllegalStateException("Pairing was cancelled.")
            }
            if (challenge.type != "pair_challenge") throw IllegalStateException("Pairing challenge was not received.")
            val challengeId = challenge.payload.optString("challengeId")
            check(challengeId.isNotBlank()) { "Invalid pairing challenge." }
            val challengeState = PairingChallenge(
                challengeId = challengeId,
                server = server,
                slot = slot,
                expiresAtEpochMs = challenge.payload.optLong("expiresAt"),
            )
            // On success the session stays open; the pending record carries it to the next step.
            pendingPairing = PendingPairing(server, slot, challengeState, generation)
            Result.success(challengeState)
        } catch (error: Exception) {
            // Only the current attempt tears down the transport, so a newer pairing's connection
            // survives.
            if (isCurrentPairing(generation)) {
                closeTransport(updateState = true)
                _state.value = ConnectionState.DISCONNECTED
            }
            finishPairingSession(generation)
            Result.failure(error)
        }
    }

    private suspend fun readOne(reader: BufferedReader?): ProtocolMessage? = withContext(Dispatchers.IO) {
        val line = reader?.readLine() ?: return@withContext null
        ProtocolMessage.parse(line)
    }

}

/**
 * Release-all is sent only while connected.
 */
internal fun shouldSendReleaseAll(state: ConnectionState): Boolean =
    state == ConnectionState.CONNECTED
