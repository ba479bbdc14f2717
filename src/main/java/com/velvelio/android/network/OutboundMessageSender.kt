/*
 * Serializes outgoing protocol writes and stamps each message with a sequence number.
 */
package com.velvelio.android.network

import com.velvelio.android.protocol.ProtocolMessage
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class OutboundMessageSender(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val writeMutex = Mutex()
    private val sequence = AtomicLong(0)

    suspend fun send(
        createMessage: (Long) -> ProtocolMessage,
        write: (ProtocolMessage) -> Unit,
    ) {
        withContext(dispatcher) {
            writeMutex.withLock {
                // The number is taken inside the lock, so messages are written in strictly
                // increasing sequence order starting at 1.
                write(createMessage(sequence.incrementAndGet()))
            }
        }
    }
}
