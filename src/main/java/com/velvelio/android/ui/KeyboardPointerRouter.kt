/*
 * Routes touch pointers to registered on-screen keys by hit-testing each key's bounds in one root
 * coordinate space, then fires that key's onDown and onUp callbacks. A key gets bounds only once
 * root coordinates are known, and setRootCoordinates recomputes all of them. A pointer stays tied
 * to the key it pressed until it lifts or releaseAll runs.
 */
package com.velvelio.android.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.layout.LayoutCoordinates

class KeyboardPointerRouter {
    private var rootCoordinates: LayoutCoordinates? = null
    private val registeredKeys = linkedMapOf<String, RegisteredKey>()
    private val bindings = linkedMapOf<String, KeyBinding>()
    private val activePointers = linkedMapOf<PointerId, KeyBinding>()

    // Several pointers may hold the same key; onDown fires on the first press, onUp on the last release.
    private val activeKeyCounts = linkedMapOf<String, Int>()

    /**
     * Keys registered before the first call have no binding, so presses miss them until this runs.
     */
    fun setRootCoordinates(coordinates: LayoutCoordinates) {
        rootCoordinates = coordinates
        registeredKeys.values.forEach(::refreshBinding)
    }

    fun registerKey(
        key: String,
        coordinates: LayoutCoordinates,
        onDown: () -> Unit,
        onUp: () -> Unit,
        isEnabled: () -> Boolean = { true },
    ) {
        // Registering an existing key replaces its entry and binding but keeps its place in map
        // order.
        registeredKeys[key] = RegisteredKey(key, coordinates, onDown, onUp, isEnabled)
        refreshBinding(registeredKeys.getValue(key))
    }

    fun unregisterKey(key: String) {
        registeredKeys.remove(key)
        bindings.remove(key)
    }

    fun onPointerDown(pointerId: PointerId, position: Offset) {
        if (pointerId in activePointers) return

        // Where keys overlap, the earliest registered enabled key wins; a press on no key is
        // ignored.
        val binding = bindings.values.firstOrNull { binding ->
            position in binding.bounds && binding.isEnabled()
        } ?: return

        activePointers[pointerId] = binding
        // With two pointers on one key the count goes 1 then 2, so only the first pointer calls
        // onDown.
        val activeCount = activeKeyCounts.getOrDefault(binding.key, 0) + 1
        activeKeyCounts[binding.key] = activeCount
        if (activeCount == 1) binding.onDown()
    }

    fun onPointerUp(pointerId: PointerId) {
        val binding = activePointers.remove(pointerId) ?: return
        // A missing count defaults to 1, so the release still calls onUp.
        val remaining = activeKeyCounts.getOrDefault(binding.key, 1) - 1
        if (remaining <= 0) {
            activeKeyCounts.remove(binding.key)
            binding.onUp()
        } else {
            activeKeyCounts[binding.key] = remaining
        }
    }

    fun releaseAll() {
        // onUp runs once per held key, however many pointers hold it.
        activePointers.values.distinctBy { it.key }.forEach { it.onUp() }
        activePointers.clear()
        activeKeyCounts.clear()
    }

    private fun refreshBinding(registered: RegisteredKey) {
        val root = rootCoordinates ?: return
        bindings[registered.key] = KeyBinding(
            key = registered.key,
            bounds = registered.coordinates.boundsIn(root),
            onDown = registered.onDown,
            onUp = registered.onUp,
            isEnabled = registered.isEnabled,
        )
    }

    private data class RegisteredKey(
        val key: String,
        val coordinates: LayoutCoordinates,
        val onDown: () -> Unit,
        val onUp: () -> Unit,
        val isEnabled: () -> Boolean,
    )
}
