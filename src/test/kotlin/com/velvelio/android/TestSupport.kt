package com.velvelio.android

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.velvelio.android.model.ConnectionState
import com.velvelio.stubs.AndroidKeyStoreStandIn
import com.velvelio.stubs.PcStandIn
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.annotation.Config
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

/** MainActivity as the app starts, beside the host's stand-ins, on a landscape tablet-sized screen. */
@Config(qualifiers = "w1280dp-h800dp-land")
abstract class ActivityTest {
    protected val host = HostRule()
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    protected val model get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /** Picks [item] from the top bar's overflow menu. */
    protected fun openMenu(item: String) {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(item).performClick()
    }
}
