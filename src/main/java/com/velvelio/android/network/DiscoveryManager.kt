/*
 * Finds servers on the local network over UDP and publishes them through the servers flow.
 * discoverOnce sends a discovery request to each address from discoveryTargets, listens for
 * replies over a fixed window and returns them deduplicated. start repeats this in a loop and
 * refresh runs it once, each overwriting the flow with the latest scan, so a server that stops
 * replying drops out after the next scan.
 */
package com.velvelio.android.network

import com.velvelio.android.model.DiscoveredServer
import com.velvelio.android.protocol.ProtocolMessage
import com.velvelio.android.protocol.discoveryRequest
import com.velvelio.android.protocol.parseDiscoveryResponse
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DiscoveryManager(
    private val clientId: String,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _servers = MutableStateFlow<List<DiscoveredServer>>(emptyList())
    val servers: StateFlow<List<DiscoveredServer>> = _servers.asStateFlow()
    private var discoveryJob: Job? = null

    fun start() {
        if (discoveryJob?.isActive == true) return
        discoveryJob = scope.launch {
            while (isActive) {
                _servers.value = discoverOnce()
                // Each pass also spends at least the 1200 ms listening window in discoverOnce, so
                // scans start about 3.7 s apart or more.
                delay(2500)
            }
        }
    }

    fun refresh() {
        scope.launch { _servers.value = discoverOnce() }
    }

    suspend fun discoverOnce(): List<DiscoveredServer> = withContext(Dispatchers.IO) {
        val request = ProtocolMessage("discovery_request", discoveryRequest(clientId).payload).toWire().toByteArray()
        val result = LinkedHashMap<String, DiscoveredServer>()
        DatagramSocket().use { socket ->
            socket.broadcast = true
            // Makes receive return regularly so the loop can recheck the deadline; a wait already
            // underway may overrun it by up to 350 ms.
            socket.soTimeout = 350
            discoveryTargets().forEach { target ->
                runCatching {
                    // A failed send to one target is dropped so the remaining targets are still
                    // tried.
                    socket.send(DatagramPacket(request, request.size, target, 45892))
                }
            }

            val deadline = System.currentTimeMillis() + DISCOVERY_DEFAULT_TIMEOUT_MS
            val buffer = ByteArray(65_536)
            while (System.currentTimeMillis() < deadline) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val text = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                    // Datagrams that are not a valid discovery response are skipped and listening
                    // continues.
                    val message = ProtocolMessage.parse(text) ?: continue
                    val response = parseDiscoveryResponse(message) ?: continue
                    // Prefer the address the reply actually came from over the advertised one.
                    val address = packet.address.hostAddress ?: response.address
                    // Keyed by server id, or by source address when the id is blank; a later reply
                    // with the same key replaces the earlier one, and the map keeps first-seen
                    // order.
                    val key = response.serverId.ifBlank { address }
                    result[key] = response.copy(address = address)
                } catch (_: SocketTimeoutException) {
                }
            }
        }
        result.values.toList()
    }

    /**
     * Targets the global broadcast address plus the broadcast address of each interface that is
     * up, not loopback and not virtual; the set drops duplicates, and if enumeration throws only
     * the global address remains.
     */
    private fun discoveryTargets(): List<InetAddress> {
        // The setting sends to that one address instead of the broadcasts (127.0.0.1 for a PC on
        // this machine).
        System.getProperty(DISCOVERY_ADDRESS_PROPERTY)?.takeIf { it.isNotBlank() }?.let { return listOf(InetAddress.getByName(it)) }
        val targets = LinkedHashSet<InetAddress>()
        targets += InetAddress.getByName("255.255.255.255")
        runCatching {
            NetworkInterface.getNetworkInterfaces().asSequence()
                .filter { it.isUp && !it.isLoopback && !it.isVirtual }
                .forEach { iface ->
                    iface.interfaceAddresses.forEach { address ->
                        address.broadcast?.let(targets::add)
                    }
                }
        }
        return targets.toList()
    }

    companion object {
        private const val DISCOVERY_DEFAULT_TIMEOUT_MS = 1_200L
        const val DISCOVERY_ADDRESS_PROPERTY = "velvelio.discovery.address"
    }
}
