/*
 * Drives MainViewModel against the PC that HostRule runs, under Robolectric, and checks both what
 * the PC receives and what the UI state shows. Each test builds a fresh view model in start and
 * closes its connection in stop. Most tests begin with pairWith, which pairs slot 1 and waits for
 * a session. Every wait goes through waitUntil, which runs the main looper, so view model work
 * posted there keeps moving between checks.
 */
package com.velvelio.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velvelio.android.model.ConnectionState
import com.velvelio.android.model.LockState
import com.velvelio.android.model.PairedDevice
import com.velvelio.android.storage.DeviceRepository
import com.velvelio.android.ui.InputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @get:Rule
    val host = HostRule()
    /**
     * A getter, so each access reads the pc that the rule started for the current test.
     */
    private val pc get() = host.pc
    private lateinit var model: MainViewModel

    @Before
    fun start() {
        model = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
    }

    @After
    fun stop() = model.connection.close()

    @Test
    fun wrongCodeShowsErrorAndFreshChallengeThenRightCodeSavesAndConnects() {
        waitUntil("discovery lists the PC") { model.ui.value.discoveredServers.any { it.serverId == pc.serverId } }
        // Pairs into slot 2 so the checks below can show the number mapped to index 1 of slots and
        // stored as the device's slot.
        model.beginPairing(model.ui.value.discoveredServers.single(), 2)
        waitUntil("a challenge") { model.ui.value.pendingPairing != null }
        val first = model.ui.value.pendingPairing!!.challengeId
        // Picks a code that cannot be the PC's: 000000, or 111111 if 000000 happens to be the real
        // one.
        model.completePairing("000000".takeIf { it != pc.challenge!!.code } ?: "111111")
        waitUntil("the code error and a new challenge") {
            // The let expression stays false while pendingPairing is null or still holds the first
            // challenge, so the wait needs both the error and a new challenge id.
            model.ui.value.pairingError == PairingError.CODE_INCORRECT && model.ui.value.pendingPairing?.challengeId.let { it != null && it != first }
        }
        model.completePairing(pc.challenge!!.code)
        waitUntil("the session") { model.ui.value.connectionState == ConnectionState.CONNECTED }
        assertEquals(pc.serverId, model.ui.value.slots[1]!!.serverId)
        assertEquals(2, model.ui.value.activeSlot)
        // A new DeviceRepository reads what was persisted, so this checks storage rather than the
        // view model's memory.
        assertEquals(listOf(2), DeviceRepository(ApplicationProvider.getApplicationContext()).loadDevices().map { it.slot })
    }

    @Test
    fun qrForAnotherChallengeIsInvalidAndTheShownOnePairs() {
        waitUntil("discovery") { model.ui.value.discoveredServers.isNotEmpty() }
        model.beginPairing(model.ui.value.discoveredServers.single(), 1)
        waitUntil("a challenge") { model.ui.value.pendingPairing != null }
        val shown = pc.challenge!!
        // Rejected immediately, with no wait: a QR for a different challenge id fails even though
        // it carries the right code.
        model.completePairingFromQr(shown.copy(id = "another").qrText)
        assertEquals(PairingError.QR_INVALID, model.ui.value.pairingError)
        // A QR whose expiry lies one minute in the past is also rejected.
        model.completePairingFromQr(shown.copy(expiresAt = System.currentTimeMillis() - 60_000).qrText)
        assertEquals(PairingError.QR_INVALID, model.ui.value.pairingError)
        model.completePairingFromQr(shown.qrText)
        waitUntil("the session") { model.ui.value.connectionState == ConnectionState.CONNECTED && model.ui.value.slots[0] != null }
    }

    @Test
    fun keysGoDownRepeatAndUpButModifiersDoNotRepeat() {
        pairWith(model, pc)
        model.onKeyDown("SHIFT")
        model.onKeyDown("a")
        val repeat = pc.awaitLine("key repeat A")
        model.onKeyUp("a")
        model.onKeyUp("SHIFT")
        val up = pc.awaitLine("key up SHIFT")
        // The key is given as "a" but arrives as A, and its repeat falls between its down and up.
        assertTrue(pc.received.indexOf("key down A") < repeat && repeat < pc.received.indexOf("key up A"))
        assertTrue("modifiers are held, not repeated", "key repeat SHIFT" !in pc.received && pc.received.indexOf("key down SHIFT") < up)
    }

    @Test
    fun quickTapsArriveWithEachKeyDownBeforeItsUp() {
        pairWith(model, pc)
        // Twenty taps alternating between A and B, each down and up issued back to back without
        // waiting.
        val taps = List(10) { listOf("A", "B") }.flatten()
        taps.forEach { model.onKeyDown(it); model.onKeyUp(it) }
        waitUntil("every tap") { pc.received.count { it.startsWith("key up ") } == taps.size }
        // Exact equality of the key lines shows that no tap was merged, dropped or reordered;
        // lines that do not start with "key " are filtered out.
        assertEquals(taps.flatMap { listOf("key down $it", "key up $it") }, pc.received.filter { it.startsWith("key ") })
    }

    @Test
    fun capsLockLightsLocallyAndThePcReportSetsTheLights() {
        pairWith(model, pc)
        model.toggleLock("CAPS_LOCK")
        // Checked before the PC replies, so the light is set locally as soon as the lock is
        // toggled.
        assertTrue(model.ui.value.lockState.capsLock)
        pc.awaitLine("key down CAPS_LOCK")
        // The PC's report wins over the local toggle: caps goes back off and num comes on.
        pc.setLockState(caps = false, num = true, scroll = false)
        waitUntil("the PC's lock report") { model.ui.value.lockState == LockState(capsLock = false, numLock = true, scrollLock = false) }
    }

    @Test
    fun fnLayerSendsCommandsAndRemappedKeys() {
        pairWith(model, pc)
        model.onKeyDown("FN")
        model.onKeyDown("F5", InputLayout.fnActionFor("F5"))
        model.onKeyDown("BACKSPACE", InputLayout.fnActionFor("BACKSPACE"))
        pc.awaitLine("volume command mute")
        pc.awaitLine("key down DELETE")
        model.onKeyUp("FN")
        // DELETE is released when FN lifts, even though BACKSPACE itself is never released.
        pc.awaitLine("key up DELETE")
        assertTrue("F5 itself is not sent under Fn", "key down F5" !in pc.received && "key down BACKSPACE" !in pc.received)
    }

    @Test
    fun droppedConnectionReconnectsWithTheNotice() {
        pairWith(model, pc)
        pc.dropSessions()
        waitUntil("the notice") {
            model.ui.value.connectionState == ConnectionState.RECONNECTING && model.ui.value.message == "Connection lost. Reconnecting…"
        }
        waitUntil("the new session") { model.ui.value.connectionState == ConnectionState.CONNECTED }
        // Reconnecting clears the notice.
        assertNull(model.ui.value.message)
    }

    @Test
    fun restartConnectsTheActiveSlotAndFnDigitsSwitchSlots() {
        pairWith(model, pc)
        // The first view model is closed so it no longer connects. Slot 2 then gets a saved device
        // that the checks below expect to be offline.
        model.connection.close()
        DeviceRepository(ApplicationProvider.getApplicationContext()).saveDevice(PairedDevice(2, "d2", "Old PC", "old", "127.0.0.1", 1, "old-2", "t2"))
        // The new view model reads the saved slots and connects the active one, slot 1, from the
        // earlier pairing.
        model = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
        waitUntil("the active slot's session at start") { model.ui.value.connectionState == ConnectionState.CONNECTED }
        model.onKeyDown("FN")
        model.onKeyDown("2")
        waitUntil("the offline notice") { model.ui.value.message == "PC is offline." && model.ui.value.connectionState == ConnectionState.DISCONNECTED }
        assertEquals(2, model.ui.value.activeSlot)
        // FN stays held, so the digit 1 still acts as a slot switch.
        model.onKeyUp("2")
        model.onKeyDown("1")
        waitUntil("slot 1 again") { model.ui.value.connectionState == ConnectionState.CONNECTED && model.ui.value.activeSlot == 1 }
        assertTrue("Fn and the digits stay on the phone", pc.received.none { it.endsWith(" FN") || it.endsWith(" 1") || it.endsWith(" 2") })
    }

    @Test
    fun forgettingTheActiveSlotDisconnects() {
        pairWith(model, pc)
        // Forgets the active slot.
        model.forgetSlot(1)
        waitUntil("the disconnect") { model.ui.value.connectionState == ConnectionState.DISCONNECTED }
        assertNull(model.ui.value.slots[0])
        assertEquals("Device Slot 1 forgotten.", model.ui.value.message)
        // assertNotEquals(true) accepts either false or null for the forgotten slot's presence.
        assertNotEquals(true, model.ui.value.slotOnline[0])
    }
}
