/*
 * Forwards each message from the connection into UI state through postMessage.
 */
package com.velvelio.android

import kotlinx.coroutines.flow.FlowCollector

internal class MessageCollector(private val model: MainViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) = model.postMessage(value)
}
