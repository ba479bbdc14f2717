/*
 * Holds in-memory caps, num and scroll lock flags per device key and flips one of them for each
 * lock key toggled. A device that has not been seen yet reads as a default LockState until
 * replace() or toggle() stores one.
 */
package com.velvelio.android.input

import com.velvelio.android.model.LockState
import com.velvelio.android.model.PairedDevice

class LockStateStore {
    private val states = mutableMapOf<String, LockState>()

    fun stateFor(deviceKey: String): LockState = states[deviceKey] ?: LockState()

    fun replace(deviceKey: String, state: LockState): LockState {
        states[deviceKey] = state
        return state
    }

    fun toggle(deviceKey: String, key: String): LockState = stateFor(deviceKey).toggle(key).also { next ->
        states[deviceKey] = next
    }
}

/**
 * Prefers serverId, then deviceId, then the slot, each skipped if blank; e.g. both ids blank with
 * slot 2 gives "device:slot:2".
 */
fun lockStateKey(device: PairedDevice): String = "device:${device.serverId.ifBlank { device.deviceId.ifBlank { "slot:${device.slot}" } }}"

fun isLockKey(key: String): Boolean = key.uppercase() in setOf("CAPS_LOCK", "NUM_LOCK", "SCROLL_LOCK")

private fun LockState.toggle(key: String): LockState = when (key.uppercase()) {
    "CAPS_LOCK" -> copy(capsLock = !capsLock)
    "NUM_LOCK" -> copy(numLock = !numLock)
    "SCROLL_LOCK" -> copy(scrollLock = !scrollLock)
    else -> this
}
