package com.velvelio.android

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : ActivityTest() {

    private fun connect() {
        pairWith(model, host.pc)
        compose.waitForIdle()
    }

    private fun SemanticsNodeInteraction.tap() = performTouchInput { down(center); up() }

    @Test
    fun startShowsKeyboardTouchpadAndNotPairedThenReleasesOnStop() {
        compose.onNodeWithText("Not paired").assertExists()
        compose.onNodeWithText("ESC").assertExists()
        compose.onNodeWithContentDescription("Touchpad").assertExists()
        compose.onNodeWithText("Left click").assertExists()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, compose.activity.requestedOrientation)
        assertTrue(compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        connect()
        // Down without up keeps A held, so stopping the activity has a key to release.
        compose.onNodeWithText("A").performTouchInput { down(center) }
        host.pc.awaitLine("key down A")
        // Moving to CREATED stops the activity; the test then expects release all at the PC and no
        // pressed keys left in the model.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        host.pc.awaitLine("release all")
        assertTrue(model.pressedKeys.value.isEmpty())
    }

    @Test
    fun keyCapsSendDownAndUpAndFnF5SendsMute() {
        connect()
        compose.onNodeWithText("Q").tap()
        // The indices in received show that key down Q arrived before key up Q.
        assertTrue(host.pc.awaitLine("key down Q") < host.pc.awaitLine("key up Q"))
        // A second pointer taps the MUTE cap while the first still holds FN, and the PC must get a
        // volume command rather than a key.
        compose.onNodeWithText("FN").performTouchInput { down(0, center) }
        compose.onNodeWithText("MUTE").performTouchInput { down(1, center); up(1) }
        compose.onNodeWithText("FN").performTouchInput { up(0) }
        host.pc.awaitLine("volume command mute")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // Text takes its real width.
    fun statusMessageLeavesTheNumpadItsTouches() {
        connect()
        // Puts a status message on screen; the numpad's 0 key must still get the tap while it
        // shows.
        model.notifyMaximumPaired()
        compose.onAllNodesWithText("0").onLast().tap()
        host.pc.awaitLine("key up NUMPAD_0")
    }

    @Test
    fun touchpadTapClicksAndTwoFingerDragScrolls() {
        connect()
        val touchpad = compose.onNodeWithContentDescription("Touchpad")
        touchpad.tap()
        assertTrue(host.pc.awaitLine("mouse down LEFT") < host.pc.awaitLine("mouse up LEFT"))
        touchpad.performTouchInput {
            down(0, center - Offset(40f, 60f))
            down(1, center + Offset(40f, -60f))
            // Both fingers move down 15 px four times, 60 px in all; the test waits for a wheel
            // line of 15, the size of one step.
            repeat(4) {
                updatePointerBy(0, Offset(0f, 15f))
                updatePointerBy(1, Offset(0f, 15f))
                move()
            }
            up(0)
            up(1)
        }
        host.pc.awaitLine("wheel 15")
    }

    @Test
    fun nativeTouchpadSendsContactFrames() {
        host.pc.nativeTouchpad = true
        connect()
        waitUntil("native support") { model.ui.value.nativeTouchpadSupported }
        compose.onNodeWithContentDescription("Touchpad").performTouchInput {
            down(0, center)
            down(1, center + Offset(50f, 0f))
            up(1)
            up(0)
        }
        // A frame line is "touchpad frame" plus one id@x,y token per contact, so four
        // space-separated parts mean two contacts.
        waitUntil("a two-contact frame") { host.pc.received.any { it.startsWith("touchpad frame ") && it.split(" ").size == 4 } }
        // awaitLine matches whole lines, so this waits for a frame that listed no contacts.
        host.pc.awaitLine("touchpad frame ")
        assertTrue(host.pc.received.none { it.startsWith("mouse") })
    }

    @Test
    fun pcReportsLightCapsAndShowMediaAndPlayPauseIsSent() {
        connect()
        host.pc.setLockState(caps = true, num = false, scroll = false)
        waitUntil("the Caps light") { compose.onAllNodes(hasText("CAPS") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        waitUntil("the media title") { compose.onAllNodes(hasText("Stand-in Song")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Play / pause").performClick()
        host.pc.awaitLine("media command play_pause")
        compose.onNodeWithText("SCRL").performClick()
        host.pc.awaitLine("key down SCROLL_LOCK")
        compose.onNodeWithText("SCRL").assertIsSelected()
    }

    @Test
    fun germanCatalogChangesTheLabels() {
        model.updateSettings(model.ui.value.settings.copy(language = "de"))
        compose.onNodeWithText("Nicht gekoppelt").assertExists()
        compose.onNodeWithText("Linksklick").assertExists()
    }
}
