/*
 * Copies each latency value the connection emits into UI state as latencyMs.
 */
package com.velvelio.android

import kotlinx.coroutines.flow.FlowCollector

internal class LatencyCollector(private val model: MainViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) { model._ui.value = model._ui.value.copy(latencyMs = value) }
}
