/*
 * Copies whether the connection reports native touchpad support into UI state.
 */
package com.velvelio.android

import kotlinx.coroutines.flow.FlowCollector

internal class SupportedCollector(private val model: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { model._ui.value = model._ui.value.copy(nativeTouchpadSupported = value) }
}
