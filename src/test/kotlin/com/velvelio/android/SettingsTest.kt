package com.velvelio.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import com.velvelio.android.model.AppearanceMode
import com.velvelio.android.model.RgbEffect
import com.velvelio.android.rgb.RgbEngine
import com.velvelio.android.storage.DeviceRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : ActivityTest() {
    /**
     * A new DeviceRepository on each read, so assertions see the settings as stored rather than as
     * the model holds them.
     */
    private val stored get() = DeviceRepository(compose.activity).loadSettings()

    private fun openSettings() {
        openMenu("Settings")
        compose.onNodeWithText("Language").assertExists()
    }

    /** Draws [view] as the screen shows it and reads one pixel. */
    private fun pixel(view: View, x: Int, y: Int): Int {
        compose.waitForIdle()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        return bitmap.getPixel(x, y)
    }

    /**
     * hasText also matches a text field's label, so this finds the editable field labelled Hex
     * colour.
     */
    private fun hexField() = compose.onNode(hasSetTextAction() and hasText("Hex colour"))

    @Test
    fun togglesChangeWhatTheScreenAndThePcGet() {
        pairWith(model, host.pc)
        val leftClick = compose.onNodeWithText("Left click")
        // This first click is counted later, when the test waits for two mouse up LEFT lines.
        leftClick.performTouchInput { down(center); up() }
        host.pc.awaitLine("mouse up LEFT")
        // A corner pixel stands for the background and is compared again after switching to Light.
        val background = pixel(compose.activity.window.decorView, 2, 2)
        openSettings()
        compose.onNodeWithText("Natural scrolling").performScrollTo().performClick()
        compose.onNodeWithText("Show numpad").performClick()
        compose.onNodeWithText("Light").performClick()
        compose.onNodeWithText("Haptic feedback").performScrollTo().performClick()
        compose.onNodeWithText("Close").performClick()
        // With Show numpad off, no ENT key may remain.
        compose.onNodeWithText("ENT").assertDoesNotExist()
        assertTrue(pixel(compose.activity.window.decorView, 2, 2) != background)
        // Seeing wheel 2 from onScroll(2) shows that the delta passes unchanged with natural
        // scrolling off.
        model.onScroll(2)
        host.pc.awaitLine("wheel 2")
        // A mark that a button's haptic feedback would replace.
        val composeView = (compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        // LONG_PRESS is the mark: if the click below performed haptic feedback on this view,
        // lastHapticFeedbackPerformed would report that instead.
        composeView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        leftClick.performTouchInput { down(center); up() }
        // Two mouse up LEFT lines mean the second click was fully handled before the haptic check.
        waitUntil("the second click") { host.pc.received.count { it == "mouse up LEFT" } == 2 }
        assertEquals("no haptic feedback once it is off", HapticFeedbackConstants.LONG_PRESS, shadowOf(composeView).lastHapticFeedbackPerformed())
        assertEquals(Triple(false, false, AppearanceMode.LIGHT), stored.let { Triple(it.naturalScrolling, it.showNumpad, it.appearance) })
    }

    @Test
    fun hexColourForStaticIsCheckedAppliedShownAndStored() {
        openSettings()
        compose.onNodeWithText("Effect: Rainbow Wave").performScrollTo().performClick()
        compose.onNodeWithText("Static").performClick()
        // With five hex digits, the field must show an error and the button must stay disabled.
        hexField().performScrollTo().performTextReplacement("#12AB3")
        hexField().assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        // Matching Role as well picks the clickable button among the nodes with this text.
        compose.onNode(hasText("Use hex colour") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Role)).assertIsNotEnabled()
        hexField().performTextReplacement("#12AB34")
        compose.onNode(hasText("Use hex colour") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Role)).assertIsEnabled().performClick()
        assertEquals(RgbEffect.STATIC, stored.rgb.effect)
        // The six digits are stored with a full alpha byte, so 12AB34 becomes 0xFF12AB34.
        assertEquals(0xFF12AB34, stored.rgb.primaryColor)
        val swatch = compose.onNodeWithContentDescription("Open colour picker").fetchSemanticsNode().boundsInWindow.center
        // The swatch's centre in window coordinates is read in the latest dialog's window; toInt
        // turns the Long literal into the signed ARGB int that getPixel returns.
        assertEquals(0xFF12AB34.toInt(), pixel(ShadowDialog.getLatestDialog().window!!.decorView, swatch.x.toInt(), swatch.y.toInt()))
    }

    @Test
    fun reactiveKeyLightsUpWhilePressed() {
        // Set through the model, so the key is drawn with reactive lighting without opening
        // settings.
        model.updateRgb(model.ui.value.settings.rgb.copy(effect = RgbEffect.REACTIVE))
        val key = compose.onNodeWithText("Q")
        val bounds = key.fetchSemanticsNode().boundsInWindow
        // Just above the label, on the key's face.
        val (x, y) = bounds.center.x.toInt() to bounds.top.toInt() - 4
        val released = pixel(compose.activity.window.decorView, x, y)
        key.performTouchInput { down(center) }
        // The expected colour is what RgbEngine gives for the current RGB settings with isPressed
        // true and fixed 0, 1 and 0L for its other arguments.
        val pressed = RgbEngine.colorFor(model.ui.value.settings.rgb, 0, 1, 0L, isPressed = true).toArgb()
        assertEquals(pressed, pixel(compose.activity.window.decorView, x, y))
        // Pressed must differ from released, so the equality above cannot pass with a key that
        // never changed colour.
        assertTrue(pressed != released)
    }

    @Test
    fun pickerColourReturnsToTheSettings() {
        model.updateRgb(model.ui.value.settings.rgb.copy(effect = RgbEffect.STATIC))
        openSettings()
        compose.onNodeWithContentDescription("Open colour picker").performScrollTo().performClick()
        compose.onNodeWithText("Colour picker").assertExists()
        // The last editable node reading #00E5FF is taken as the picker's hex field.
        compose.onAllNodes(hasSetTextAction() and hasText("#00E5FF")).onLast().performTextReplacement("#3366FF")
        compose.onNodeWithText("Apply").performClick()
        assertEquals(0xFF3366FF, stored.rgb.primaryColor)
        compose.onNode(hasSetTextAction() and hasText("#3366FF")).assertExists()
    }

    @Test
    fun secondLanguageChangesTheTitle() {
        openSettings()
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Deutsch").performClick()
        compose.onNodeWithText("Einstellungen").assertExists()
        // The stored language is the code de, not the name shown.
        assertEquals("de", stored.language)
    }
}
