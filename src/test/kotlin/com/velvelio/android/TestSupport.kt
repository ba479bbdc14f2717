package com.velvelio.android

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.velvelio.android.model.ConnectionState
import com.velvelio.stubs.AndroidKeyStoreStandIn
import com.velvelio.stubs.PcStandIn
import org.junit.rules.ExternalResource
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (the view model's dispatcher) until [condition] holds; its clock moves on
 * with real time, so delays on the main thread (key repeat) run too.
 */
fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Waits for [line] among what the PC received and returns its index. */
fun PcStandIn.awaitLine(line: String): Int {
    waitUntil("the PC to receive '$line' (has $received)") { line in received }
    return received.indexOf(line)
}

/** Pairs [model] with [pc] into [slot] by the code the PC made, waits for the session and closes the devices dialog. */
fun pairWith(model: MainViewModel, pc: PcStandIn, slot: Int = 1) {
    waitUntil("discovery") { model.ui.value.discoveredServers.any { it.serverId == pc.serverId } }
    model.beginPairing(model.ui.value.discoveredServers.first { it.serverId == pc.serverId }, slot)
    waitUntil("a challenge") { model.ui.value.pendingPairing != null }
    model.completePairing(pc.challenge!!.code)
    waitUntil("the session") { model.ui.value.connectionState == ConnectionState.CONNECTED && !model.ui.value.pairingInProgress }
    model.closeDevices()
}

/** The host's part: the keystore stand-in registered and the PC stand-in running beside the app. */
class HostRule : ExternalResource() {
    lateinit var pc: PcStandIn

    override fun before() {
        // One process per test: the view-model factory singleton would keep the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        AndroidKeyStoreStandIn.install()
        pc = PcStandIn(nativeTouchpad = false, log = {}).start()
    }

    override fun after() = pc.close()
}
