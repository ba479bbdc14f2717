/*
 * Keeps one TCP session to a PC and publishes its state and what the PC reports as flows. Pairing
 * takes two calls, beginPairing and then completePairing, which share pendingPairing and a
 * generation number so that close or a newer attempt makes an older one fail quietly. connect uses
 * a saved token instead. Both paths end in startSession, which launches a reader loop and a ping
 * loop tied to the current transportId. When the reader loop ends on a transport that is still
 * current, connectionLost closes it and keeps retrying openSession while reconnectEnabled allows
 * it.
 */
package com.velvelio.android.network

import android.os.Build

import com.velvelio.android.PairingCodeRejectedException
import com.velvelio.android.input.PressedInputState
import com.velvelio.android.input.lockStateKey
import com.velvelio.android.model.AudioSpectrum
import com.velvelio.android.model.ConnectionState
import com.velvelio.android.model.DeviceSlotPolicy
import com.velvelio.android.model.DiscoveredServer
import com.velvelio.android.model.LockState
import com.velvelio.android.model.LockStateUpdate
import com.velvelio.android.model.MediaPlayerState
import com.velvelio.android.model.MouseButton
import com.velvelio.android.model.PairedDevice
import com.velvelio.android.model.PairingChallenge
import com.velvelio.android.model.TouchpadContact
import com.velvelio.android.protocol.audioSpectrumFromPayload
import com.velvelio.android.protocol.helloMessage
import com.velvelio.android.protocol.mediaPlayerStateFromPayload
import com.velvelio.android.protocol.protocolMessage
import com.velvelio.android.protocol.touchpadFramePayload
import com.velvelio.android.protocol.ProtocolMessage

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One session with a PC at a time: newline-delimited ProtocolMessage JSON over TCP. A session
 * starts with protocol_hello, then either a pairing (pair_challenge, pair_response, pair_accepted)
 * or the saved token (authenticate, auth_ok). Input goes out only while CONNECTED.
 */
class ConnectionManager(
    private val repository: PairingRepository,
    private val pressedState: PressedInputState,
    private val reconnectEnabled: () -> Boolean,
    private val reconnectingMessage: () -> Unit,
) {
    /**
     * SupervisorJob keeps one failed session or reconnect coroutine from cancelling the others in
     * this scope; the IO dispatcher suits the blocking socket reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // One write at a time, in the order the sends were made, so a key up never passes its key down.
    private val sender = OutboundMessageSender(Dispatchers.IO.limitedParallelism(1))
    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    /**
     * While collectors lag, up to 16 updates are buffered; beyond that tryEmit in handle returns
     * false and the update is lost.
     */
    private val _lockStateUpdates = MutableSharedFlow<LockStateUpdate>(extraBufferCapacity = 16)
    /**
     * Round trip of the last pong in milliseconds; closeTransport resets it to 0, so it reads 0
     * while no session is open.
     */
    private val _latencyMs = MutableStateFlow(0L)
    private val _audioSpectrum = MutableStateFlow(AudioSpectrum())
    private val _mediaState = MutableStateFlow(MediaPlayerState())
    /**
     * Set from the welcome payload in startSession and later from capabilities messages; reset to
     * false when the transport closes.
     */
    private val _nativeTouchpadSupported = MutableStateFlow(false)
    /**
     * Notices follow the same rule as lock state updates: 16 are buffered for slow collectors, and
     * any beyond that are dropped.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 16)

    val state: StateFlow<ConnectionState> = _state.asStateFlow()
    val lockStateUpdates: SharedFlow<LockStateUpdate> = _lockStateUpdates.asSharedFlow()
    val latencyMs: StateFlow<Long> = _latencyMs.asStateFlow()
    val audioSpectrum: StateFlow<AudioSpectrum> = _audioSpectrum.asStateFlow()
    val mediaState: StateFlow<MediaPlayerState> = _mediaState.asStateFlow()
    val nativeTouchpadSupported: StateFlow<Boolean> = _nativeTouchpadSupported.asStateFlow()
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /**
     * Guards the transport fields, transportId, sessionJobs, reconnectJob and the pairing fields
     * so each group changes as one step.
     */
    private val lock = Any()
    /**
     * The transport fields are replaced only under lock, but sendInternal, beginPairing and
     * openSession read them without it, so they are volatile.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var reader: BufferedReader? = null
    @Volatile private var writer: BufferedWriter? = null
    // Each transport gets a number, so a reader that ends after its transport was replaced stays quiet.
    @Volatile private var transportId = 0L
    /**
     * Reader and ping jobs of the current session, cancelled together in closeTransport.
     */
    private var sessionJobs = emptyList<Job>()
    private var reconnectJob: Job? = null
    /**
     * Grows on each new pairing and on close; an attempt whose number no longer matches has been
     * superseded or cancelled.
     */
    private var pairingGeneration = 0L
    /**
     * True from startPairingSession until finishPairingSession or close; while it is true, another
     * beginPairing fails at once.
     */
    private var pairingActive = false
    /**
     * Set only after a valid challenge arrives; when it is null, completePairing fails with no
     * pairing in progress.
     */
    @Volatile private var pendingPairing: PendingPairing? = null

    /**
     * Carries what completePairing needs from beginPairing: the server to save, the target slot,
     * the challenge id to answer and the attempt number it belongs to.
     */
    private class PendingPairing(
        val server: DiscoveredServer,
        val slot: Int,
        val challenge: PairingChallenge,
        val generation: Long,
    )

    /**
     * Reserves the pairing session, drops any current connection and opens a fresh socket. It then
     * sends hello with requestPairing and waits for a single reply, which must be a pair_challenge
     * with a non-blank challengeId. That result is stored in pendingPairing for completePairing.
     * On any failure the socket is closed and the state set to DISCONNECTED only while this
     * attempt is still current, so a cancelled attempt never tears down whatever replaced it.
     */
    suspend fun beginPairing(slot: Int, server: DiscoveredServer): Result<PairingChallenge> = withContext(Dispatchers.IO) {
        if (!DeviceSlotPolicy.isValidSlot(slot)) return@withContext Result.failure(IllegalArgumentException("Invalid device slot."))
        val generation = startPairingSession()
            ?: return@withContext Result.failure(IllegalStateException("Pairing already in progress."))
        /**
         * This cancels the current session's reader and ping jobs and closes its socket before the
         * pairing socket opens.
         */
        closeTransport(updateState = true)
        _state.value = ConnectionState.PAIRING
        try {
            openTransport(server.address, server.port)
            // The reader is captured so the challenge is read from this attempt's socket, even if
            // the transport fields change while waiting.
            val activePairingReader = reader ?: throw IllegalStateException("Pairing transport is not ready.")
            sendInternal {
                helloMessage(
                    clientId = repository.clientId,
                    deviceName = Build.MODEL,
                    deviceModel = Build.DEVICE,
                    sequence = it,
                    requestPairing = true,
                )
            }
            // Blocks until one line arrives or the socket closes; close() from another thread
            // closes the socket, which ends this read.
            val challenge = readOne(activePairingReader)
                ?: throw IllegalStateException("Connection closed while pairing.")
            // The check comes after the blocking read because close or a newer beginPairing may
            // have run while waiting.
            if (!isCurrentPairing(generation)) {
                throw IllegalStateException("Pairing was cancelled.")
            }
            if (challenge.type != "pair_challenge") throw IllegalStateException("Pairing challenge was not received.")
            val challengeId = challenge.payload.optString("challengeId")
            check(challengeId.isNotBlank()) { "Invalid pairing challenge." }
            // A missing expiresAt becomes 0, because optLong defaults to 0.
            val challengeState = PairingChallenge(
                challengeId = challengeId,
                server = server,
                slot = slot,
                expiresAtEpochMs = challenge.payload.optLong("expiresAt"),
            )
            pendingPairing = PendingPairing(server, slot, challengeState, generation)
            Result.success(challengeState)
        } catch (error: Exception) {
            // A superseded attempt leaves the transport alone, since it may now belong to a newer
            // pairing or a connect.
            if (isCurrentPairing(generation)) {
                closeTransport(updateState = true)
                _state.value = ConnectionState.DISCONNECTED
            }
            // Clears the pairing flags only if the generation still matches, so it cannot end a
            // newer attempt.
            finishPairingSession(generation)
            Result.failure(error)
        }
    }

    /**
     * Reads one newline-terminated message and returns null when there is no reader or the stream
     * has ended.
     */
    private suspend fun readOne(reader: BufferedReader?): ProtocolMessage? = withContext(Dispatchers.IO) {
        val line = reader?.readLine() ?: return@withContext null
        ProtocolMessage.parse(line)
    }

    /**
     * Sends the code for the pending challenge. On acceptance the device is saved in its slot and
     * the session goes on as the connection; on rejection the session ends.
     */
    suspend fun completePairing(code: String): Result<PairedDevice> = withContext(Dispatchers.IO) {
        // pendingPairing is read without the lock; the generation check after the reply decides
        // whether the answer still counts.
        val pending = pendingPairing ?: return@withContext Result.failure(IllegalStateException("No pairing in progress."))
        try {
            sendInternal {
                protocolMessage("pair_response", it, JSONObject().put("challengeId", pending.challenge.challengeId).put("code", code))
            }
            // Reads through the current reader field; if the transport was closed meanwhile, that
            // field is null and pairing fails as closed.
            val reply = readOne(reader) ?: throw IllegalStateException("Connection closed while pairing.")
            if (!isCurrentPairing(pending.generation)) throw IllegalStateException("Pairing was cancelled.")
            // A wrong code surfaces as PairingCodeRejectedException, which sets it apart from the
            // IllegalStateException used for every other failure here.
            if (reply.type == "pair_rejected") throw PairingCodeRejectedException()
            if (reply.type != "pair_accepted") throw IllegalStateException("Pairing was not accepted.")
            val payload = reply.payload
            // Server name, hostname and server id fall back to the values seen at discovery when
            // the PC leaves them blank. The token uses getString, so a missing token throws and
            // pairing fails.
            val paired = PairedDevice(
                slot = pending.slot,
                deviceId = payload.optString("deviceId"),
                displayName = payload.optString("serverName").ifBlank { pending.server.serverName },
                hostname = payload.optString("hostname").ifBlank { pending.server.hostname },
                address = pending.server.address,
                port = pending.server.port,
                serverId = payload.optString("serverId").ifBlank { pending.server.serverId },
                token = payload.getString("token"),
                lastConnectionEpochMs = System.currentTimeMillis(),
            )
            // If saving throws, the catch below closes the socket and no session starts. Finishing
            // the pairing before startSession means a later beginPairing is not refused as already
            // in progress.
            repository.saveDevice(paired)
            finishPairingSession(pending.generation)
            // The pairing socket becomes the live session, and the accept payload serves as the
            // welcome, so its nativeTouchpad flag applies.
            startSession(paired, payload)
            Result.success(paired)
        } catch (error: Exception) {
            // Only closeTransport sets DISCONNECTED here; a superseded attempt leaves alone the
            // transport of whatever replaced it.
            if (isCurrentPairing(pending.generation)) {
                closeTransport(updateState = true)
            }
            finishPairingSession(pending.generation)
            Result.failure(error)
        }
    }

    /** Opens a session authenticated by the device's saved token. */
    suspend fun connect(device: PairedDevice): Result<Unit> = withContext(Dispatchers.IO) {
        // Cancelling the reconnect loop first keeps it from opening a second session over this
        // one.
        cancelReconnect()
        // updateState is false, so observers go straight to CONNECTING without a DISCONNECTED in
        // between.
        closeTransport(updateState = false)
        _state.value = ConnectionState.CONNECTING
        // openSession leaves the state alone on failure, so it is reset here.
        openSession(device).onFailure { _state.value = ConnectionState.DISCONNECTED }
    }

    suspend fun switchTo(device: PairedDevice): Result<Unit> {
        // release_all reaches the old PC while it is still CONNECTED, so no key or button stays
        // held there, and the local pressed state is cleared as well.
        releaseAll()
        return connect(device)
    }

    /** Ends the session, any pairing and any reconnect. */
    fun close() {
        // Bumping the generation makes a pairing still blocked on a read fail as cancelled, and it
        // keeps that pairing's catch block from closing a newer transport.
        synchronized(lock) {
            pairingActive = false
            pairingGeneration += 1
            pendingPairing = null
        }
        cancelReconnect()
        closeTransport(updateState = true)
    }

    suspend fun sendKeyDown(key: String) = send("key_down", JSONObject().put("key", key))

    suspend fun sendKeyUp(key: String) = send("key_up", JSONObject().put("key", key))

    suspend fun sendKeyRepeat(key: String) = send("key_repeat", JSONObject().put("key", key))

    suspend fun sendMouseDown(button: MouseButton) = send("mouse_down", JSONObject().put("button", button.name))

    suspend fun sendMouseUp(button: MouseButton) = send("mouse_up", JSONObject().put("button", button.name))

    suspend fun sendMouseMove(deltaX: Int, deltaY: Int) =
        send("mouse_move", JSONObject().put("deltaX", deltaX).put("deltaY", deltaY))

    suspend fun sendTouchpadFrame(contacts: List<TouchpadContact>) = send("touchpad_frame", touchpadFramePayload(contacts))

    suspend fun sendWheel(delta: Int, horizontal: Boolean = false) =
        send("mouse_wheel", JSONObject().put("delta", delta).put("horizontal", horizontal))

    /** The type names the command family (volume_command, media_command, brightness_command). */
    suspend fun sendCommand(type: String, command: String) = send(type, JSONObject().put("command", command))

    suspend fun seekMedia(positionMs: Long) = send("media_seek", JSONObject().put("positionMs", positionMs))

    /**
     * release_all is sent only while CONNECTED, but the local pressed state is cleared in every
     * state.
     */
    suspend fun releaseAll() {
        if (shouldSendReleaseAll(_state.value)) send("release_all", JSONObject())
        pressedState.releaseAll()
    }

    private suspend fun send(type: String, payload: JSONObject) {
        // Input is dropped silently in every other state, including CONNECTING, PAIRING and
        // RECONNECTING.
        if (_state.value != ConnectionState.CONNECTED) return
        // A failed write is left to the reader, which sees the same broken socket and reconnects.
        runCatching { sendInternal { protocolMessage(type, it, payload) } }
    }

    /**
     * Throws when no transport is open. The writer is captured before queuing, so the write goes
     * to the socket that was current when send was called. Callers use the Long passed to
     * createMessage as the message sequence.
     */
    private suspend fun sendInternal(createMessage: (Long) -> ProtocolMessage) {
        val out = writer ?: throw IllegalStateException("Not connected.")
        sender.send(createMessage) { message ->
            out.write(message.toWire())
            out.write("\n")
            out.flush()
        }
    }

    /**
     * Disabling Nagle's algorithm with tcpNoDelay sends each small input message at once. The new
     * streams and a new transportId are published together under the lock.
     */
    private fun openTransport(address: String, port: Int) {
        val opened = Socket()
        // The connect, with its 3 second timeout, runs outside the lock, so a slow connect does
        // not hold up close or other lock users.
        opened.connect(InetSocketAddress(address, port), CONNECT_TIMEOUT_MS)
        opened.tcpNoDelay = true
        synchronized(lock) {
            transportId += 1
            socket = opened
            reader = BufferedReader(InputStreamReader(opened.getInputStream(), Charsets.UTF_8))
            writer = BufferedWriter(OutputStreamWriter(opened.getOutputStream(), Charsets.UTF_8))
        }
    }

    private fun closeTransport(updateState: Boolean) {
        synchronized(lock) {
            // The new transportId tells the running reader loop, once it ends, that this close was
            // deliberate, so it does not call connectionLost.
            transportId += 1
            // Cancelling the jobs does not interrupt a blocking readLine; closing the socket just
            // after does.
            sessionJobs.forEach(Job::cancel)
            sessionJobs = emptyList()
            runCatching { socket?.close() }
            socket = null
            reader = null
            writer = null
        }
        // The reported values are reset so observers see no stale latency, spectrum, media state
        // or touchpad support after the session ends.
        _latencyMs.value = 0L
        _audioSpectrum.value = AudioSpectrum()
        _mediaState.value = MediaPlayerState()
        _nativeTouchpadSupported.value = false
        if (updateState) _state.value = ConnectionState.DISCONNECTED
    }

    /** Transport, hello and token; sets CONNECTED on success and leaves the state alone on failure. */
    private suspend fun openSession(device: PairedDevice): Result<Unit> = try {
        // Hello and authenticate are written back to back and exactly one reply is read; anything
        // other than auth_ok, including end of stream, counts as refused.
        openTransport(device.address, device.port)
        sendInternal {
            helloMessage(clientId = repository.clientId, deviceName = Build.MODEL, deviceModel = Build.DEVICE, sequence = it)
        }
        sendInternal { protocolMessage("authenticate", it, JSONObject().put("token", device.token)) }
        val reply = readOne(reader)
        if (reply?.type != "auth_ok") throw IllegalStateException("The PC refused the saved token.")
        startSession(device, reply.payload)
        Result.success(Unit)
    } catch (error: Exception) {
        // Every failure, whether the socket or the token, reaches the caller as PC is offline,
        // with the real error kept as the cause.
        closeTransport(updateState = false)
        Result.failure(IllegalStateException("PC is offline.", error))
    }

    /** The transport now open belongs to [device]: read what the PC sends and measure latency. */
    private fun startSession(device: PairedDevice, welcome: JSONObject) {
        // CONNECTED is set before the jobs start, so send does not drop the first ping.
        _nativeTouchpadSupported.value = welcome.optBoolean("nativeTouchpad", false)
        _state.value = ConnectionState.CONNECTED
        synchronized(lock) {
            // The id and reader are captured under the lock, so this loop reads its own socket and
            // can later tell whether its transport is still current.
            val id = transportId
            val activeReader = reader
            sessionJobs = listOf(
                scope.launch {
                    while (isActive) {
                        // A read error and end of stream both end the loop the same way.
                        val message = runCatching { readOne(activeReader) }.getOrNull() ?: break
                        handle(device, message)
                    }
                    // Only a transport that is still current counts as lost; close, connect and
                    // pairing have already moved transportId on through closeTransport.
                    if (transportId == id) connectionLost(device)
                },
                scope.launch {
                    while (isActive) {
                        // The PC echoes sentAt in pong, and handle subtracts it from the current
                        // time: sentAt 10000 and a pong handled at 10045 give 45 ms. Pings go out
                        // every 2 seconds, send drops them while not CONNECTED, and the loop stops
                        // when closeTransport cancels the job.
                        send("ping", JSONObject().put("sentAt", System.currentTimeMillis()))
                        delay(PING_INTERVAL_MS)
                    }
                },
            )
        }
    }

    /**
     * Unknown types are ignored. Pong latency is clamped at 0, so a clock step backwards never
     * shows a negative value, and lock state is keyed by the device this session belongs to.
     */
    private fun handle(device: PairedDevice, message: ProtocolMessage) {
        val payload = message.payload
        when (message.type) {
            "pong" -> _latencyMs.value = (System.currentTimeMillis() - payload.optLong("sentAt")).coerceAtLeast(0L)
            "lock_state" -> _lockStateUpdates.tryEmit(
                LockStateUpdate(
                    lockStateKey(device),
                    LockState(payload.optBoolean("capsLock"), payload.optBoolean("numLock"), payload.optBoolean("scrollLock")),
                ),
            )
            "audio_spectrum" -> _audioSpectrum.value = audioSpectrumFromPayload(payload)
            "media_state" -> _mediaState.value = mediaPlayerStateFromPayload(payload)
            "capabilities" -> _nativeTouchpadSupported.value = payload.optBoolean("nativeTouchpad", false)
            "notice" -> payload.optString("text").takeIf { it.isNotBlank() }?.let { _messages.tryEmit(it) }
        }
    }

    /** The PC went away without close(): retry while reconnectEnabled says so. */
    private fun connectionLost(device: PairedDevice) {
        // This runs on the reader job, which closeTransport cancels; the function is not
        // suspending, so the rest of it still runs.
        closeTransport(updateState = false)
        if (!reconnectEnabled()) {
            _state.value = ConnectionState.DISCONNECTED
            return
        }
        // RECONNECTING is set and reconnectingMessage called once per loss, not once per retry.
        _state.value = ConnectionState.RECONNECTING
        reconnectingMessage()
        synchronized(lock) {
            reconnectJob?.cancel()
            // The retry loop is launched in scope and not as a child of the cancelled reader job,
            // so it survives that cancellation.
            reconnectJob = scope.launch {
                // Tries once per second while reconnectEnabled returns true. On success,
                // openSession has already set CONNECTED and started new jobs. A failed try closes
                // its socket without touching the state, so RECONNECTING stays shown between
                // tries.
                while (isActive && reconnectEnabled()) {
                    delay(RECONNECT_DELAY_MS)
                    if (openSession(device).isSuccess) return@launch
                }
                // Cancelled by connect, switchTo, close or a pairing, which set the state themselves.
                if (isActive) _state.value = ConnectionState.DISCONNECTED
            }
        }
    }

    private fun cancelReconnect() {
        synchronized(lock) {
            reconnectJob?.cancel()
            reconnectJob = null
        }
    }

    /** Null when another pairing holds the session; otherwise the new attempt's generation. */
    private fun startPairingSession(): Long? = synchronized(lock) {
        if (pairingActive) return null
        pairingActive = true
        pairingGeneration += 1
        pendingPairing = null
        cancelReconnect()
        pairingGeneration
    }

    private fun isCurrentPairing(generation: Long): Boolean = synchronized(lock) { pairingActive && pairingGeneration == generation }

    /**
     * A stale generation returns without clearing anything, since the flags now belong to a newer
     * attempt.
     */
    private fun finishPairingSession(generation: Long) {
        synchronized(lock) {
            if (pairingGeneration != generation) return
            pairingActive = false
            pendingPairing = null
        }
    }

    private companion object {
        /**
         * All in milliseconds: the connect timeout is an Int because Socket.connect takes an int,
         * followed by the ping spacing and the wait before each reconnect try.
         */
        const val CONNECT_TIMEOUT_MS = 3_000
        const val PING_INTERVAL_MS = 2_000L
        const val RECONNECT_DELAY_MS = 1_000L
    }
}

/**
 * releaseAll uses this so release_all goes out only when send would not drop it anyway.
 */
internal fun shouldSendReleaseAll(state: ConnectionState): Boolean =
    state == ConnectionState.CONNECTED
