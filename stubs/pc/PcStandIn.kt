// Stand-in for the PC program that the app pairs with and drives: on a real PC it is a host that
// injects input into the computer; it is not rebuilt here. This one listens on 127.0.0.1 only,
// answers discovery (UDP 45892) and sessions (TCP 45891), pairs by a code it makes and prints (with
// its QR text), accepts sessions with a token it gave, and prints every input message as a readable
// line instead of injecting it. It keeps the lock state that the lock keys toggle, answers pings,
// and plays a pretend media player whose audio spectrum it reports while playing.
// Start it with: mvn -q test-compile exec:java -Dexec.mainClass=com.velvelio.stubs.PcStandInKt -Dexec.classpathScope=test
package com.velvelio.stubs

import com.velvelio.android.protocol.ProtocolMessage
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class PcStandIn(
    var nativeTouchpad: Boolean = true,
    private val log: (String) -> Unit = ::println,
) : AutoCloseable {
    data class Challenge(val id: String, val code: String, val expiresAt: Long) {
        val qrText: String get() = JSONObject().put("challengeId", id).put("code", code).put("expiresAt", expiresAt).toString()
    }

    val serverId = "standin-" + UUID.randomUUID().toString().take(8)
    val serverName = "Stand-in PC"

    /** Every input message received, as the readable line that was printed. */
    val received = CopyOnWriteArrayList<String>()

    @Volatile var challenge: Challenge? = null
        private set
    @Volatile var capsLock = false
    @Volatile var numLock = false
    @Volatile var scrollLock = false

    private val random = SecureRandom()
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val tokens = mutableSetOf<String>()
    private val sessions = CopyOnWriteArrayList<Session>()
    private val tracks = listOf("Stand-in Song" to "Loopback Band", "Second Song" to "Loopback Band")
    private var track = 0
    private var playing = false
    private var positionMs = 0L
    private val durationMs = 180_000L
    private lateinit var udp: DatagramSocket
    private lateinit var tcp: ServerSocket
    @Volatile private var closed = false

    fun start(): PcStandIn {
        udp = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(loopback, DISCOVERY_PORT)) }
        tcp = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(loopback, SESSION_PORT)) }
        thread(isDaemon = true, name = "pc-discovery") { answerDiscovery() }
        thread(isDaemon = true, name = "pc-accept") {
            while (!closed) {
                val socket = runCatching { tcp.accept() }.getOrNull() ?: break
                val session = Session(socket).also(sessions::add)
                thread(isDaemon = true, name = "pc-session") { session.run() }
            }
        }
        thread(isDaemon = true, name = "pc-player") {
            while (!closed) {
                Thread.sleep(200)
                if (!playing) continue
                positionMs = (positionMs + 200).coerceAtMost(durationMs)
                val now = System.currentTimeMillis()
                val bands = JSONArray((0 until 16).map { band -> (0.5 + 0.5 * sin(now / 180.0 + band)).coerceIn(0.0, 1.0) })
                broadcast("audio_spectrum", JSONObject().put("level", 0.7).put("bands", bands).put("capturedAtEpochMs", now))
                if (positionMs % 1_000L == 0L) broadcast("media_state", mediaState())
            }
        }
        log("PC stand-in '$serverName' ($serverId) on 127.0.0.1: discovery UDP $DISCOVERY_PORT, sessions TCP $SESSION_PORT")
        return this
    }

    /** Sets the PC's own lock state, as a key pressed on the PC would, and reports it. */
    fun setLockState(caps: Boolean, num: Boolean, scroll: Boolean) {
        capsLock = caps; numLock = num; scrollLock = scroll
        broadcast("lock_state", lockState())
    }

    /** Ends every session without a word, as a PC that went away. */
    fun dropSessions() = sessions.forEach { it.close() }

    override fun close() {
        closed = true
        runCatching { udp.close() }
        runCatching { tcp.close() }
        dropSessions()
    }

    private fun answerDiscovery() {
        val buffer = ByteArray(65_536)
        while (!closed) {
            val packet = DatagramPacket(buffer, buffer.size)
            if (runCatching { udp.receive(packet) }.isFailure) break
            val request = ProtocolMessage.parse(String(packet.data, 0, packet.length, Charsets.UTF_8)) ?: continue
            if (request.type != "discovery_request") continue
            val reply = ProtocolMessage(
                "discovery_response",
                JSONObject().put("serverId", serverId).put("serverName", serverName).put("hostname", "standin")
                    .put("addresses", JSONArray(listOf("127.0.0.1"))).put("port", SESSION_PORT),
            ).toWire().toByteArray()
            runCatching { udp.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
        }
    }

    private fun broadcast(type: String, payload: JSONObject) = sessions.filter { it.authenticated }.forEach { it.send(type, payload) }

    private fun lockState() = JSONObject().put("capsLock", capsLock).put("numLock", numLock).put("scrollLock", scrollLock)

    private fun mediaState() = JSONObject().put("available", true).put("title", tracks[track].first).put("artist", tracks[track].second)
        .put("positionMs", positionMs).put("durationMs", durationMs).put("isPlaying", playing).put("canSeek", true)

    private fun welcome() = JSONObject().put("serverId", serverId).put("serverName", serverName).put("hostname", "standin")
        .put("nativeTouchpad", nativeTouchpad)

    private inner class Session(private val socket: Socket) {
        private val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        private val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
        @Volatile var authenticated = false
        private var clientId = ""

        fun run() {
            try {
                while (true) handle(ProtocolMessage.parse(reader.readLine() ?: break) ?: continue)
            } catch (_: Exception) {
            } finally {
                close()
            }
        }

        fun close() {
            authenticated = false
            sessions.remove(this)
            runCatching { socket.close() }
        }

        fun send(type: String, payload: JSONObject) = synchronized(this) {
            runCatching {
                writer.write(ProtocolMessage(type, payload).toWire())
                writer.write("\n")
                writer.flush()
            }
        }

        private fun handle(message: ProtocolMessage) {
            val payload = message.payload
            when (message.type) {
                "protocol_hello" -> {
                    clientId = payload.optString("clientId")
                    if (payload.optBoolean("requestPairing")) {
                        val code = (random.nextInt(900_000) + 100_000).toString()
                        val made = Challenge(UUID.randomUUID().toString(), code, System.currentTimeMillis() + 120_000L)
                        challenge = made
                        log("pairing '${payload.optString("deviceName")}': code ${made.code}")
                        log("pairing QR text: ${made.qrText}")
                        send("pair_challenge", JSONObject().put("challengeId", made.id).put("expiresAt", made.expiresAt))
                    }
                }
                "pair_response" -> {
                    val pending = challenge
                    val right = pending != null && payload.optString("challengeId") == pending.id &&
                        payload.optString("code") == pending.code && System.currentTimeMillis() <= pending.expiresAt
                    challenge = null
                    if (!right) {
                        log("pairing refused: wrong code")
                        send("pair_rejected", JSONObject())
                        close()
                        return
                    }
                    val token = UUID.randomUUID().toString()
                    synchronized(tokens) { tokens += token }
                    log("paired with $clientId")
                    send("pair_accepted", welcome().put("token", token).put("deviceId", clientId))
                    startSession()
                }
                "authenticate" -> {
                    if (synchronized(tokens) { payload.optString("token") in tokens }) {
                        send("auth_ok", welcome())
                        startSession()
                    } else {
                        log("session refused: unknown token")
                        send("auth_failed", JSONObject())
                        close()
                    }
                }
                "ping" -> send("pong", JSONObject().put("sentAt", payload.optLong("sentAt")))
                else -> if (authenticated) input(message.type, payload)
            }
        }

        private fun startSession() {
            authenticated = true
            send("lock_state", lockState())
            send("media_state", mediaState())
        }

        private fun input(type: String, payload: JSONObject) {
            val line = when (type) {
                "key_down", "key_up", "key_repeat" -> "${type.replace('_', ' ')} ${payload.optString("key")}"
                "mouse_down", "mouse_up" -> "${type.replace('_', ' ')} ${payload.optString("button")}"
                "mouse_move" -> "mouse move ${payload.optInt("deltaX")} ${payload.optInt("deltaY")}"
                "mouse_wheel" -> (if (payload.optBoolean("horizontal")) "wheel horizontal " else "wheel ") + payload.optInt("delta")
                "touchpad_frame" -> "touchpad frame " + (0 until (payload.optJSONArray("contacts")?.length() ?: 0)).joinToString(" ") { index ->
                    payload.getJSONArray("contacts").getJSONObject(index).let { "${it.optInt("id")}@${it.optDouble("x")},${it.optDouble("y")}" }
                }
                "volume_command", "media_command", "brightness_command" -> "${type.replace('_', ' ')} ${payload.optString("command")}"
                "media_seek" -> "media seek ${payload.optLong("positionMs")}"
                "release_all" -> "release all"
                else -> "unknown $type"
            }
            received += line
            log(line)
            when {
                type == "key_down" -> when (payload.optString("key")) {
                    "CAPS_LOCK" -> setLockState(!capsLock, numLock, scrollLock)
                    "NUM_LOCK" -> setLockState(capsLock, !numLock, scrollLock)
                    "SCROLL_LOCK" -> setLockState(capsLock, numLock, !scrollLock)
                }
                type == "media_command" -> {
                    when (payload.optString("command")) {
                        "play_pause" -> playing = !playing
                        "stop" -> { playing = false; positionMs = 0 }
                        "next", "previous" -> { track = (track + 1) % tracks.size; positionMs = 0 }
                    }
                    broadcast("media_state", mediaState())
                }
                type == "media_seek" -> {
                    positionMs = payload.optLong("positionMs").coerceIn(0L, durationMs)
                    broadcast("media_state", mediaState())
                }
            }
        }
    }

    companion object {
        const val DISCOVERY_PORT = 45892
        const val SESSION_PORT = 45891
    }
}

fun main(args: Array<String>) {
    PcStandIn(nativeTouchpad = "--no-native-touchpad" !in args).start()
    Thread.currentThread().join()
}
