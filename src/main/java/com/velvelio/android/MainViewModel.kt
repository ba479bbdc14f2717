/*
 * Turns user input into calls on a connection to a paired server, and keeps one MainUiState flow
 * for the UI to observe. The init block starts discovery and feeds each discovery and connection
 * flow into a collector class; each collector copies its values into _ui. If automatic
 * reconnection is on, init also reconnects to the stored active slot. Pairing is a
 * request-then-complete exchange guarded by pairingAttemptId, so a result from a superseded
 * attempt is dropped. Key handling tracks Fn chords, lock keys and auto-repeat jobs in maps, and
 * releaseAll clears them.
 */
package com.velvelio.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velvelio.android.audio.SwitchSoundPlayer
import com.velvelio.android.input.LockStateStore
import com.velvelio.android.input.PressedInputState
import com.velvelio.android.input.isLockKey
import com.velvelio.android.input.isModifierKey
import com.velvelio.android.input.lockStateKey
import com.velvelio.android.model.AppSettings
import com.velvelio.android.model.AudioSpectrum
import com.velvelio.android.model.ConnectionState
import com.velvelio.android.model.DeviceSlotPolicy
import com.velvelio.android.model.DiscoveredServer
import com.velvelio.android.model.MAX_DEVICE_SLOTS
import com.velvelio.android.model.MouseButton
import com.velvelio.android.model.PairedDevice
import com.velvelio.android.model.RgbSettings
import com.velvelio.android.model.TouchpadContact
import com.velvelio.android.network.ConnectionManager
import com.velvelio.android.network.DiscoveryManager
import com.velvelio.android.network.QrPairingPayload
import com.velvelio.android.network.pairedDevicePresence
import com.velvelio.android.network.sameServer
import com.velvelio.android.storage.DeviceRepository
import com.velvelio.android.ui.TouchpadGestureLogic
import com.velvelio.android.ui.TouchpadTapAction
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = DeviceRepository(application)
    private val switchSoundPlayer = SwitchSoundPlayer(application.applicationContext)
    private val pressedState = PressedInputState()
    internal val lockStates = LockStateStore()
    private val discovery = DiscoveryManager(repository.clientId)
    /**
     * Bumped by every pairing request, completion and cancel. A launched pairing coroutine
     * compares its captured id with this value to learn whether it was superseded.
     */
    private var pairingAttemptId = 0L
    /**
     * Holds the latest pairing coroutine; only the attempt that still owns the current id sets it
     * back to null.
     */
    private var pairingJob: Job? = null

    /**
     * Internal so the collector classes can write it directly. Slots are loaded into a fixed-size
     * list indexed by slot number minus one.
     */
    internal val _ui =
        MutableStateFlow(
            MainUiState(
                slots = repository.loadDevices().toSlots(),
                activeSlot = repository.activeSlot(),
                settings = repository.loadSettings(),
            ),
        )
    private val _fnPressed = MutableStateFlow(false)
    /**
     * Keys pressed while Fn was held and handled as Fn chords. On their key-up the normal release
     * path is skipped.
     */
    private val consumedFnKeys = mutableSetOf<String>()
    /**
     * Maps a chorded key to the remapped key sent down for it, so the matching key-up goes to the
     * same target.
     */
    private val activeFnKeyTargets = mutableMapOf<String, String>()
    /**
     * Holds one auto-repeat coroutine per held key; it is cancelled on key-up or by releaseAll.
     */
    private val repeatJobs = mutableMapOf<String, Job>()
    /**
     * reconnectEnabled reads the settings at each call, so a settings change applies to the next
     * reconnect decision without rebuilding the manager.
     */
    internal val connection =
        ConnectionManager(
            repository = repository,
            pressedState = pressedState,
            reconnectEnabled = { _ui.value.settings.reconnectAutomatically },
            reconnectingMessage = { viewModelScope.launch { postMessage(CONNECTION_LOST_MESSAGE) } },
        )

    val ui: StateFlow<MainUiState> = _ui.asStateFlow()
    val pressedKeys = pressedState.pressedKeys
    val pressedButtons = pressedState.pressedButtons
    val fnPressed = _fnPressed.asStateFlow()

    init {
        switchSoundPlayer.configure(_ui.value.settings)
        discovery.start()
        viewModelScope.launch { discovery.servers.collect(ServerListCollector(this@MainViewModel)) }
        viewModelScope.launch { connection.state.collect(ConnectionStateCollector(this@MainViewModel)) }
        viewModelScope.launch { connection.lockStateUpdates.collect(LockStateCollector(this@MainViewModel)) }
        viewModelScope.launch { connection.latencyMs.collect(LatencyCollector(this@MainViewModel)) }
        viewModelScope.launch { connection.audioSpectrum.collect(SpectrumCollector(this@MainViewModel)) }
        viewModelScope.launch { connection.mediaState.collect(MediaStateCollector(this@MainViewModel)) }
        viewModelScope.launch { connection.nativeTouchpadSupported.collect(SupportedCollector(this@MainViewModel)) }
        viewModelScope.launch { connection.messages.collect(MessageCollector(this@MainViewModel)) }
        // activeSlot is 1-based. getOrNull turns an empty or out-of-range slot into null, and then
        // no auto-connect happens.
        val activeDevice = _ui.value.slots.getOrNull(_ui.value.activeSlot - 1)
        if (activeDevice != null && _ui.value.settings.reconnectAutomatically) {
            viewModelScope.launch { connection.connect(activeDevice) }
        }
    }

    fun refreshDiscovery() {
        discovery.refresh()
    }

    fun openDevices() {
        update { it.copy(showDevices = true) }
    }

    /**
     * Bumping pairingAttemptId before cancelling makes any pairing coroutine still running discard
     * its result. Closing the connection abandons the half-finished exchange.
     */
    fun closeDevices() {
        if (_ui.value.pendingPairing != null || _ui.value.pairingInProgress) {
            pairingAttemptId += 1
            pairingJob?.cancel()
            pairingJob = viewModelScope.launch { connection.close() }
        }
        update {
            it.copy(
                pendingPairing = null,
                pairingInProgress = false,
                pairingError = null,
                showDevices = false,
            )
        }
    }

    fun notifyMaximumPaired() {
        postMessage("Maximum of 3 paired devices reached. Choose Replace on an existing slot.")
    }

    fun openSettings() {
        update { it.copy(showSettings = true) }
    }

    fun closeSettings() {
        update { it.copy(showSettings = false) }
    }

    /**
     * Returns without doing anything while another pairing is running or waiting for a code, or
     * when the slot is invalid or already filled. It also returns when the server is already
     * paired in another slot, or when the server is missing from the current discovery list and
     * its id does not start with manual:. Example: if slot 2 holds a device, a request for slot 2
     * returns before anything is sent.
     */
    fun beginPairing(
        server: DiscoveredServer,
        slot: Int,
    ) {
        val current = _ui.value
        if ((current.pairingInProgress || current.pendingPairing != null) || !DeviceSlotPolicy.isValidSlot(slot)) return
        if (current.slots.getOrNull(slot - 1) != null) return
        if (current.slots.filterNotNull().any { sameServer(it, server) }) return
        val isManualEndpoint = server.serverId.startsWith("manual:", ignoreCase = true)
        if (!isManualEndpoint && current.discoveredServers.none { sameServer(it, server) }) return
        requestPairing(server, slot)
    }

    fun clearPairingError() {
        if (_ui.value.pairingError != null) update { it.copy(pairingError = null) }
    }

    /**
     * Does nothing unless a challenge is pending. A QR code that fails to parse or carries another
     * challenge id shows QR_INVALID, and the pending challenge is kept so the user can scan again.
     * For expiry, a code that expired 20000 ms ago passes and one that expired 40000 ms ago fails.
     */
    fun completePairingFromQr(rawValue: String) {
        val challenge = _ui.value.pendingPairing ?: return
        val payload = QrPairingPayload.parse(rawValue)
        // Codes are still accepted for 30 seconds after their stated expiry.
        if (payload == null || payload.challengeId != challenge.challengeId || payload.expiresAtEpochMs < System.currentTimeMillis() - 30_000) {
            update { it.copy(pairingError = PairingError.QR_INVALID, message = null) }
            return
        }
        completePairing(payload.code)
    }

    /**
     * failure carries CODE_INCORRECT into the state of the new request. The UI can then still say
     * why a fresh code is needed after a rejected one.
     */
    private fun requestPairing(
        server: DiscoveredServer,
        slot: Int,
        failure: PairingError? = null,
    ) {
        pairingAttemptId += 1
        val attemptId = pairingAttemptId
        update {
            it.copy(
                pairingInProgress = true,
                pairingError = failure,
                showDevices = true,
                message = null,
            )
        }
        // The job is replaced without cancelling the previous one; the attempt-id check is what
        // discards stale results.
        pairingJob = viewModelScope.launch {
            val result = connection.beginPairing(slot, server)
            // A newer attempt or a cancel has superseded this one.
            if (attemptId != pairingAttemptId) return@launch
            result.fold(
                onSuccess = { challenge ->
                    update {
                        it.copy(
                            pendingPairing = challenge,
                            pairingInProgress = false,
                            pairingError = failure,
                            showDevices = true,
                            message = null,
                        )
                    }
                },
                onFailure = { throwable ->
                    update {
                        it.copy(
                            pendingPairing = null,
                            pairingInProgress = false,
                            pairingError = null,
                            message = throwable.userMessage("Unable to start pairing."),
                        )
                    }
                },
            )
            // Clears the job only while this attempt still owns the current id.
            if (attemptId == pairingAttemptId) pairingJob = null
        }
    }

    /**
     * Requires a pending challenge and no request in flight. pendingPairing stays set while the
     * code is checked, so a rejection can request again for the same server and slot.
     */
    fun completePairing(code: String) {
        if (_ui.value.pendingPairing == null || _ui.value.pairingInProgress) return
        pairingAttemptId += 1
        val attemptId = pairingAttemptId
        update { it.copy(pairingInProgress = true) }
        pairingJob = viewModelScope.launch {
            val result = connection.completePairing(code)
            // A newer attempt or a cancel has superseded this one.
            if (attemptId != pairingAttemptId) return@launch
            result.fold(
                onSuccess = { device ->
                    repository.setActiveSlot(device.slot)
                    refreshSlots()
                    update {
                        it.copy(
                            activeSlot = device.slot,
                            lockState = lockStates.stateFor(lockStateKey(device)),
                            pendingPairing = null,
                            pairingInProgress = false,
                            pairingError = null,
                            message = "Device saved to Slot ${device.slot}.",
                        )
                    }
                },
                onFailure = { throwable ->
                    val pending = _ui.value.pendingPairing
                    if (throwable is PairingCodeRejectedException && pending != null) {
                        update {
                            it.copy(
                                pairingInProgress = true,
                                pairingError = PairingError.CODE_INCORRECT,
                                message = null,
                            )
                        }
                        requestPairing(server = pending.server, slot = pending.slot, failure = PairingError.CODE_INCORRECT)
                    } else {
                        update {
                            it.copy(
                                pendingPairing = null,
                                pairingInProgress = false,
                                pairingError = null,
                                message = throwable.userMessage("Pairing code incorrect."),
                            )
                        }
                    }
                },
            )
            // After a rejected code, requestPairing has already bumped the id and installed its
            // own job. This check then keeps that job instead of nulling it.
            if (attemptId == pairingAttemptId) pairingJob = null
        }
    }

    /**
     * An unpaired slot posts a message. A paired slot goes through setActiveSlot, which persists
     * the slot and switches the connection.
     */
    fun connectSlot(slot: Int) {
        val device = _ui.value.slots.getOrNull(slot - 1)
        if (device == null) {
            postMessage("Device Slot $slot is not paired.")
            return
        }
        setActiveSlot(slot)
    }

    /**
     * The device is removed from storage first so refreshSlots sees the slot as empty. The
     * connection is closed only when the forgotten slot is the active one.
     */
    fun forgetSlot(slot: Int) {
        repository.removeDevice(slot)
        if (_ui.value.activeSlot == slot) viewModelScope.launch { connection.close() }
        refreshSlots()
        postMessage("Device Slot $slot forgotten.")
    }

    /**
     * The slot's stored lock state is shown at once, before switchTo finishes. A failed switch
     * only posts a message; activeSlot stays on the new slot.
     */
    fun setActiveSlot(slot: Int) {
        val device = _ui.value.slots.getOrNull(slot - 1)
        if (device == null) {
            postMessage("Device Slot $slot is not paired.")
            return
        }
        repository.setActiveSlot(slot)
        update {
            it.copy(
                activeSlot = slot,
                lockState = lockStates.stateFor(lockStateKey(device)),
                message = "Switching to ${device.displayName}…",
            )
        }
        viewModelScope.launch {
            connection.switchTo(device).onFailure { throwable ->
                postMessage(throwable.userMessage("PC is offline."))
            }
        }
    }

    /**
     * Keys are upper-cased with Locale.ROOT so the wire name does not depend on the device locale.
     * Fn itself only sets the flag. While Fn is held, digits 1 to 3 switch slots, and a key with
     * an fnAction becomes either a remapped key press or a named command. All other keys are
     * recorded as pressed and sent.
     */
    fun onKeyDown(key: String, fnAction: String? = null) {
        switchSoundPlayer.play()
        val wireKey = key.uppercase(Locale.ROOT)
        if (wireKey == "FN") {
            _fnPressed.value = true
            return
        }
        if (_fnPressed.value) {
            when (wireKey) {
                "DIGIT_1", "1" -> { consumedFnKeys += wireKey; setActiveSlot(1); return }
                "DIGIT_2", "2" -> { consumedFnKeys += wireKey; setActiveSlot(2); return }
                "DIGIT_3", "3" -> { consumedFnKeys += wireKey; setActiveSlot(3); return }
            }
            if (fnAction != null) {
                consumedFnKeys += wireKey
                // Only an action that starts with key: yields a target: key:F5 gives F5. For mute,
                // removePrefix leaves the text unchanged, so the target is null and the action
                // runs as a command. key: alone gives a blank target and also goes to runFnAction.
                val target = fnAction.removePrefix("key:").takeIf { it != fnAction && it.isNotBlank() }
                if (target != null) {
                    activeFnKeyTargets[wireKey] = target
                    viewModelScope.launch { connection.sendKeyDown(target) }
                } else viewModelScope.launch { runFnAction(fnAction) }
                return
            }
        }
        // When pressKey returns false the event stops here: nothing is sent and no repeat starts.
        if (!pressedState.pressKey(wireKey)) return
        // Lock keys flip the stored lock state of the active device and are sent without
        // auto-repeat.
        if (isLockKey(wireKey)) {
            val updated = lockStates.toggle(activeLockStateKey(), wireKey)
            update { it.copy(lockState = updated) }
            viewModelScope.launch { connection.sendKeyDown(wireKey) }
            return
        }
        viewModelScope.launch { connection.sendKeyDown(wireKey) }
        // Modifier keys are held without repeat; every other key starts an auto-repeat loop.
        if (!isModifierKey(wireKey) && !isLockKey(wireKey)) {
            startRepeat(wireKey)
        }
    }

    /**
     * Releasing Fn sends a key-up for every remapped target still down and forgets all consumed
     * keys. A chord key released after that goes through the normal release path.
     */
    fun onKeyUp(key: String, fnAction: String? = null) {
        val wireKey = key.uppercase(Locale.ROOT)
        if (wireKey == "FN") {
            _fnPressed.value = false
            val targets = activeFnKeyTargets.values.toList()
            activeFnKeyTargets.clear()
            if (targets.isNotEmpty()) viewModelScope.launch { sendKeyUp(this@MainViewModel, targets) }
            consumedFnKeys.clear()
            return
        }
        // A key consumed as an Fn chord sends only its remapped target's key-up, if it has one.
        // Slot and command chords send nothing on release.
        if (wireKey in consumedFnKeys) {
            consumedFnKeys.remove(wireKey)
            activeFnKeyTargets.remove(wireKey)?.let { target ->
                viewModelScope.launch { connection.sendKeyUp(target) }
            }
            return
        }
        // The repeat job is cancelled before the key leaves pressedState and before its key-up is
        // sent.
        repeatJobs.remove(wireKey)?.cancel()
        if (!pressedState.releaseKey(wireKey)) return
        viewModelScope.launch { connection.sendKeyUp(wireKey) }
    }

    /**
     * Sends a full press and release through the normal handlers, so the switch sound plays, and
     * for lock keys the down half flips the stored lock state.
     */
    fun toggleLock(key: String) {
        onKeyDown(key)
        onKeyUp(key)
    }

    /**
     * The mouse-down is sent only when pressButton returns true; onMouseUp gates its send on
     * releaseButton in the same way.
     */
    fun onMouseDown(button: MouseButton) {
        if (pressedState.pressButton(button)) viewModelScope.launch { connection.sendMouseDown(button) }
    }

    fun onMouseUp(button: MouseButton) {
        if (pressedState.releaseButton(button)) viewModelScope.launch { connection.sendMouseUp(button) }
    }

    /**
     * Deltas are scaled and then truncated toward zero. At sensitivity 1.5, dx 3 gives 4.5 and
     * sends 4, and dx -3 sends -4. At sensitivity 0.5, dx 1 sends 0.
     */
    fun onMouseMove(dx: Int, dy: Int) {
        val sensitivity = _ui.value.settings.pointerSensitivity
        viewModelScope.launch {
            connection.sendMouseMove(
                deltaX = (dx * sensitivity).toInt(),
                deltaY = (dy * sensitivity).toInt(),
            )
        }
    }

    fun onTouchpadFrame(contacts: List<TouchpadContact>) {
        viewModelScope.launch { connection.sendTouchpadFrame(contacts) }
    }

    /**
     * Natural scrolling flips the sign. Delta 2 at sensitivity 1.5 with natural scrolling on gives
     * (2 * 1.5 * -1).toInt() = -3.
     */
    fun onScroll(delta: Int, horizontal: Boolean = false) {
        val sensitivity = _ui.value.settings.scrollSensitivity
        val direction = if (_ui.value.settings.naturalScrolling) -1 else 1
        viewModelScope.launch { connection.sendWheel((delta * sensitivity * direction).toInt(), horizontal) }
    }

    /**
     * Uses the scroll sensitivity but ignores natural scrolling, and sends no horizontal flag.
     * Zero deltas return before any coroutine is launched.
     */
    fun onZoom(delta: Int) {
        if (delta == 0) return
        val sensitivity = _ui.value.settings.scrollSensitivity
        viewModelScope.launch {
            connection.sendWheel((delta * sensitivity).toInt())
        }
    }

    fun sendCommand(type: String, command: String) {
        viewModelScope.launch { connection.sendCommand(type, command) }
    }

    fun seekMedia(positionMs: Long) {
        viewModelScope.launch { connection.seekMedia(positionMs) }
    }

    fun onTap(button: MouseButton = MouseButton.LEFT, count: Int = 1) {
        viewModelScope.launch { sendTap(this@MainViewModel, count, button) }
    }

    /**
     * tapAction maps a finger count to an action, and null means no action. Notification-center
     * and custom taps look up a key shortcut and send nothing when there is none.
     */
    fun onTouchpadTap(fingerCount: Int) {
        when (val action = TouchpadGestureLogic.tapAction(fingerCount)) {
            null -> Unit
            TouchpadTapAction.LEFT_CLICK -> onTap(MouseButton.LEFT)
            TouchpadTapAction.RIGHT_CLICK -> onTap(MouseButton.RIGHT)
            TouchpadTapAction.MIDDLE_CLICK -> onTap(MouseButton.MIDDLE)
            TouchpadTapAction.NOTIFICATION_CENTER, TouchpadTapAction.CUSTOM_ACTION -> {
                val shortcut = TouchpadGestureLogic.shortcutForTap(action)
                if (shortcut != null) sendShortcutAsync(shortcut)
            }
        }
    }

    fun onTouchpadSwipe(fingerCount: Int, direction: ThreeFingerDirection) {
        val shortcut = TouchpadGestureLogic.swipeShortcut(fingerCount, direction)
        if (shortcut != null) sendShortcutAsync(shortcut)
    }

    /**
     * One finger holds the left button and three fingers hold the middle button. The button is
     * returned so the caller can later release it with onMouseUp. Any other count fires a hold
     * shortcut, if one exists, and returns null.
     */
    fun onTouchpadHold(fingerCount: Int): MouseButton? = when (fingerCount) {
        1 -> {
            onMouseDown(MouseButton.LEFT)
            MouseButton.LEFT
        }
        3 -> {
            onMouseDown(MouseButton.MIDDLE)
            MouseButton.MIDDLE
        }
        else -> {
            val shortcut = TouchpadGestureLogic.shortcutForHold(fingerCount)
            if (shortcut != null) sendShortcutAsync(shortcut)
            null
        }
    }

    fun onThreeFingerSwipe(direction: ThreeFingerDirection) {
        onTouchpadSwipe(3, direction)
    }

    /**
     * Reconfigures the sound, persists the settings, then publishes them. updateRgb and
     * setShowNumpad copy the current settings, so all other fields are kept.
     */
    fun updateSettings(settings: AppSettings) {
        switchSoundPlayer.configure(settings)
        repository.saveSettings(settings)
        update { it.copy(settings = settings) }
    }

    fun updateRgb(settings: RgbSettings) {
        updateSettings(_ui.value.settings.copy(rgb = settings))
    }

    fun setShowNumpad(show: Boolean) {
        updateSettings(_ui.value.settings.copy(showNumpad = show))
    }

    /**
     * Clears the local Fn and repeat bookkeeping right away; the connection's own releaseAll runs
     * in a launched coroutine.
     */
    fun releaseAll() {
        repeatJobs.values.forEach(Job::cancel)
        repeatJobs.clear()
        consumedFnKeys.clear()
        activeFnKeyTargets.clear()
        _fnPressed.value = false
        viewModelScope.launch { connection.releaseAll() }
    }

    override fun onCleared() {
        releaseAll()
        switchSoundPlayer.release()
        // viewModelScope is already cancelled here, so the session is closed directly.
        connection.close()
        super.onCleared()
    }

    /**
     * Waits keyRepeatDelayMs, at least 100 ms, then sends a repeat every keyRepeatRateMs clamped
     * to 20..250 ms while the key stays in pressedState. Example: a delay of 50 becomes 100 and a
     * rate of 10 becomes 20. Both settings are read before each wait, so changes apply during a
     * repeat.
     */
    private fun startRepeat(key: String) {
        // Any earlier loop for the same key is cancelled, so at most one loop runs per key.
        repeatJobs[key]?.cancel()
        repeatJobs[key] =
            viewModelScope.launch {
                delay(_ui.value.settings.keyRepeatDelayMs.coerceAtLeast(100L))
                while (key in pressedState.snapshotKeys()) {
                    connection.sendKeyRepeat(key)
                    delay(_ui.value.settings.keyRepeatRateMs.coerceIn(20L, 250L))
                }
            }
    }

    /**
     * volume_up sends volume_command "up". mute sends "mute", because removePrefix leaves it
     * unchanged. brightness_down sends brightness_command "down". Unknown actions do nothing.
     */
    private suspend fun runFnAction(action: String) = when (action) {
        "volume_up", "volume_down", "mute" -> connection.sendCommand("volume_command", action.removePrefix("volume_"))
        "previous", "next", "stop" -> connection.sendCommand("media_command", action)
        "play_pause" -> connection.sendCommand("media_command", action)
        "brightness_up", "brightness_down" -> connection.sendCommand("brightness_command", action.removePrefix("brightness_"))
        else -> Unit
    }

    /**
     * Presses the keys in list order and releases them in reverse. For [A, B] the order is A down,
     * B down, B up, A up.
     */
    private suspend fun sendShortcut(keys: List<String>) {
        keys.forEach { key -> connection.sendKeyDown(key) }
        keys.asReversed().forEach { key -> connection.sendKeyUp(key) }
    }

    private fun sendShortcutAsync(keys: List<String>) {
        viewModelScope.launch { sendShortcut(keys) }
    }

    /**
     * Presence is recomputed against the current discovery list because the slot contents may have
     * changed.
     */
    private fun refreshSlots() {
        val slots = repository.loadDevices().toSlots()
        update {
            it.copy(
                slots = slots,
                slotOnline = pairedDevicePresence(slots, it.discoveredServers),
            )
        }
    }

    /**
     * Applies transform to the value read now and writes the result; the collector classes write
     * _ui in the same read-copy-write way.
     */
    private inline fun update(transform: (MainUiState) -> MainUiState) {
        _ui.value = transform(_ui.value)
    }

    /**
     * Uses the paired device's lock key when the active slot holds a device, otherwise "slot:<n>".
     * An empty slot 2 gives "slot:2", so lock toggles still have a key to store under.
     */
    internal fun activeLockStateKey(): String =
        _ui.value.slots.getOrNull(_ui.value.activeSlot - 1)?.let(::lockStateKey)
            ?: "slot:${_ui.value.activeSlot}"

    internal fun postMessage(message: String) {
        update { it.copy(message = message) }
    }

    /**
     * Builds exactly MAX_DEVICE_SLOTS entries, where index i holds the first device whose slot
     * equals i + 1, or null. Devices with slot numbers outside that range are left out.
     */
    private fun List<PairedDevice>.toSlots(): List<PairedDevice?> =
        ArrayList<PairedDevice?>(MAX_DEVICE_SLOTS).apply {
            repeat(MAX_DEVICE_SLOTS) { index -> add(this@toSlots.firstOrNull { it.slot == index + 1 }) }
        }
}

/**
 * The connection-state collector clears the message on reconnect only when it still equals this
 * text, so other messages survive a reconnect.
 */
internal const val CONNECTION_LOST_MESSAGE = "Connection lost. Reconnecting…"

/**
 * A null or blank exception message falls back to the given text.
 */
private fun Throwable.userMessage(fallback: String): String = message?.takeIf { it.isNotBlank() } ?: fallback

/**
 * Shown while no PC is connected: its zero timestamp reads as silence.
 */
internal val DEFAULT_AUDIO_SPECTRUM = AudioSpectrum()

/**
 * Only a connected PC's spectrum is shown; any other state shows DEFAULT_AUDIO_SPECTRUM.
 */
internal fun audioSpectrumForState(state: ConnectionState, spectrum: AudioSpectrum): AudioSpectrum =
    if (state == ConnectionState.CONNECTED) spectrum else DEFAULT_AUDIO_SPECTRUM
