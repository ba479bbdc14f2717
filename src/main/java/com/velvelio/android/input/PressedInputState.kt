/*
 * Tracks which keys and mouse buttons are held and publishes each change as a new immutable set
 * through StateFlows for collectors. Press and release report whether they changed anything, so
 * callers can skip duplicate events. releaseAll clears both sets together, and isModifierKey
 * matches the listed modifier names regardless of case.
 */
package com.velvelio.android.input

import com.velvelio.android.model.MouseButton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PressedInputState {
    private val _pressedKeys = MutableStateFlow<Set<String>>(emptySet())
    private val _pressedButtons = MutableStateFlow<Set<MouseButton>>(emptySet())

    val pressedKeys: StateFlow<Set<String>> = _pressedKeys.asStateFlow()

    val pressedButtons: StateFlow<Set<MouseButton>> = _pressedButtons.asStateFlow()

    /**
     * Returns false and leaves the flow untouched when the key is already held; otherwise it
     * assigns a new set, so collectors receive an update.
     */
    fun pressKey(key: String): Boolean {
        if (key in _pressedKeys.value) return false
        _pressedKeys.value = _pressedKeys.value + key
        return true
    }

    fun releaseKey(key: String): Boolean {
        if (key !in _pressedKeys.value) return false
        _pressedKeys.value = _pressedKeys.value - key
        return true
    }

    fun pressButton(button: MouseButton): Boolean {
        if (button in _pressedButtons.value) return false
        _pressedButtons.value = _pressedButtons.value + button
        return true
    }

    fun releaseButton(button: MouseButton): Boolean {
        if (button !in _pressedButtons.value) return false
        _pressedButtons.value = _pressedButtons.value - button
        return true
    }

    /**
     * StateFlow does not re-emit a value equal to the current one, so clearing already-empty sets
     * notifies nobody.
     */
    fun releaseAll() {
        _pressedKeys.value = emptySet()
        _pressedButtons.value = emptySet()
    }

    fun snapshotKeys(): Set<String> = _pressedKeys.value

    fun snapshotButtons(): Set<MouseButton> = _pressedButtons.value
}

fun isModifierKey(key: String): Boolean = key.uppercase() in
    setOf("CTRL", "RIGHT_CTRL", "SHIFT", "RIGHT_SHIFT", "ALT", "RIGHT_ALT", "WIN", "RIGHT_WIN")
