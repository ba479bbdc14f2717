/*
 * Runs MainActivity through Compose UI tests and exercises the devices dialog end to end: pairing
 * a listed PC after entering a wrong code, forgetting it, pairing from a scanned QR result,
 * pairing by a typed address when discovery finds nothing, and replacing a slot when all three are
 * full. The last test checks the QR capture activity's scanner setup. ActivityTest supplies host,
 * compose and model. pairListedPc and enterCode click through the dialog the way a user would.
 */
package com.velvelio.android

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.velvelio.android.model.ConnectionState
import com.velvelio.android.model.PairedDevice
import com.velvelio.android.network.DiscoveryManager
import com.velvelio.android.storage.DeviceRepository
import com.velvelio.android.ui.QrCaptureActivity
import com.velvelio.android.ui.RefocusBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevicesTest : ActivityTest() {
    /**
     * A getter that reads the stored devices through a fresh repository on every access.
     */
    private val saved get() = DeviceRepository(compose.activity).loadDevices()

    private fun pairListedPc() {
        waitUntil("the PC in the list") { compose.onAllNodesWithText("Stand-in PC").fetchSemanticsNodes().isNotEmpty() }
        // The first Pair button belongs to the listed PC, since it is the only one discovered.
        compose.onAllNodesWithText("Pair").onFirst().performClick()
        waitUntil("a challenge") { model.ui.value.pendingPairing != null }
    }

    private fun enterCode(code: String) {
        // Finds the code field by its label together with a set-text action, scrolls it into view
        // and replaces whatever it holds.
        compose.onNode(hasSetTextAction() and hasText("Code shown on the PC")).performScrollTo().performTextReplacement(code)
        compose.onNodeWithText("Submit").performClick()
    }

    /**
     * Also requires pairingInProgress to be false, so a connected state reached while pairing is
     * still running does not count.
     */
    private fun awaitSession() = waitUntil("the session") { model.ui.value.connectionState == ConnectionState.CONNECTED && !model.ui.value.pairingInProgress }

    @Test
    fun listedPcPairsByItsCodeAfterAWrongOneAndForgetEmptiesTheSlot() {
        openMenu("Devices")
        pairListedPc()
        val first = host.pc.challenge!!
        // A code guaranteed to differ from the PC's: 999999, or 111111 if 999999 is the real one.
        enterCode(if (first.code == "999999") "111111" else "999999")
        waitUntil("the code error") { compose.onAllNodesWithText("Pairing code incorrect.").fetchSemanticsNodes().isNotEmpty() }
        // Waits for both a new challenge id on the PC and the pairing to stop being in progress
        // before the right code is typed.
        waitUntil("a fresh challenge") { host.pc.challenge.let { it != null && it.id != first.id } && !model.ui.value.pairingInProgress }
        enterCode(host.pc.challenge!!.code)
        awaitSession()
        assertEquals(listOf(1 to host.pc.serverId), saved.map { it.slot to it.serverId })
        compose.onNodeWithText("Forget").performClick()
        waitUntil("the empty slot") { saved.isEmpty() && model.ui.value.connectionState == ConnectionState.DISCONNECTED }
        // All three slots show Empty once the only device is forgotten.
        assertEquals(3, compose.onAllNodesWithText("Empty").fetchSemanticsNodes().size)
    }

    @Test
    fun scannedQrTextPairsAndOneForAnotherChallengeIsInvalid() {
        openMenu("Devices")
        pairListedPc()
        fun scan(text: String) {
            compose.onNodeWithText("Scan QR code").performScrollTo().performClick()
            // Robolectric records the activity instead of starting it. The scan result is then
            // delivered by hand under ZXing's Intents.Scan.RESULT key.
            val started = shadowOf(compose.activity).nextStartedActivityForResult
            assertEquals(QrCaptureActivity::class.java.name, started.intent.component?.className)
            // The result is delivered on the UI thread, where activity results are normally
            // handled.
            compose.runOnUiThread {
                shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
            }
        }
        scan(host.pc.challenge!!.copy(id = "another").qrText)
        waitUntil("the QR error") { compose.onAllNodesWithText("QR code invalid.").fetchSemanticsNodes().isNotEmpty() }
        scan(host.pc.challenge!!.qrText)
        awaitSession()
        assertEquals(host.pc.serverId, saved.single().serverId)
    }

    @Test
    fun addressPairsWithoutDiscovery() {
        System.setProperty(DiscoveryManager.DISCOVERY_ADDRESS_PROPERTY, "127.0.0.2")
        try {
            // The round that started with the activity still finds the PC; the next ones find nothing.
            waitUntil("the first round") { model.ui.value.discoveredServers.isNotEmpty() }
            waitUntil("discovery to find nothing") { model.ui.value.discoveredServers.isEmpty() }
            openMenu("Devices")
            // The host is typed without a port; the check below expects 45891 to be saved anyway.
            compose.onNode(hasSetTextAction() and hasText("PC address (host or host:port)")).performTextReplacement("127.0.0.1")
            compose.onAllNodesWithText("Pair").onFirst().performClick()
            waitUntil("a challenge") { model.ui.value.pendingPairing != null }
            enterCode(host.pc.challenge!!.code)
            awaitSession()
            // Discovery still lists nothing, so the pairing came from the typed address alone.
            assertTrue(model.ui.value.discoveredServers.isEmpty())
            assertEquals(45891, saved.single().port)
        } finally {
            System.setProperty(DiscoveryManager.DISCOVERY_ADDRESS_PROPERTY, "127.0.0.1")
        }
    }

    @Test
    fun fullSlotsPostTheNoticeAndReplacePairsIntoTheChosenSlot() {
        (1..3).forEach { DeviceRepository(compose.activity).saveDevice(PairedDevice(it, "d$it", "Old PC $it", "old", "127.0.0.1", it, "old-$it", "t$it")) }
        // A restart, so the view model reads the three saved slots.
        compose.activity.viewModelStore.clear()
        // The viewModelStore was cleared just before, so recreate builds a new view model that
        // loads the three saved slots.
        compose.activityRule.scenario.recreate()
        openMenu("Devices")
        waitUntil("the PC in the list") { compose.onAllNodesWithText("Stand-in PC").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Pair").onFirst().performClick()
        waitUntil("the maximum notice") { model.ui.value.message == "Maximum of 3 paired devices reached. Choose Replace on an existing slot." }
        // The notice has to appear inside a dialog, not only in the top bar.
        compose.onNode(hasText(model.ui.value.message!!) and hasAnyAncestor(isDialog())).assertExists()
        // Clicks the second Replace button, which the wait below expects to pair into slot 2.
        compose.onAllNodesWithText("Replace")[1].performClick()
        waitUntil("a challenge") { model.ui.value.pendingPairing?.slot == 2 }
        enterCode(host.pc.challenge!!.code)
        awaitSession()
        // Only slot 2's server id changes; slots 1 and 3 keep their old devices.
        assertEquals(listOf("old-1", host.pc.serverId, "old-3"), saved.map { it.serverId })
        assertNotEquals(null, model.ui.value.slots[1])
    }

    @Test
    fun qrCaptureActivityScansWithTheRefocusingView() {
        // setup drives the activity through create, start and resume, so its layout is in place.
        val activity = Robolectric.buildActivity(QrCaptureActivity::class.java).setup().get()
        val scanner = activity.findViewById<DecoratedBarcodeView>(R.id.virboard_qr_scanner)!!
        assertTrue(scanner.barcodeView is RefocusBarcodeView)
        // Both autofocus and continuous focus must be enabled in the scanner's camera settings.
        assertTrue(scanner.cameraSettings.isAutoFocusEnabled && scanner.cameraSettings.isContinuousFocusEnabled)
    }
}
