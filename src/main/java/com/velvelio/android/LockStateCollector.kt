/*
 * Records every lock-state update per device key, but pushes it into UI state only when that key
 * belongs to the active slot.
 */
package com.velvelio.android

import com.velvelio.android.model.LockStateUpdate

import kotlinx.coroutines.flow.FlowCollector

internal class LockStateCollector(private val model: MainViewModel) : FlowCollector<LockStateUpdate> {
    override suspend fun emit(value: LockStateUpdate) {
        val updatedState = model.lockStates.replace(value.deviceKey, value.state)
        if (value.deviceKey == model.activeLockStateKey()) model._ui.value = model._ui.value.copy(lockState = updatedState)
    }
}
