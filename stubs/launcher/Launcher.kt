// The launcher: the host's part and no more. It registers the keystore stand-in, points discovery at
// 127.0.0.1, runs MainActivity under Robolectric for -Dlaunch.seconds (20 by default) beside the PC
// stand-in, writes a screenshot to target/launcher-screen.png and exits. Not part of the test run:
// mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch.seconds=20
package com.velvelio.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.velvelio.android.MainActivity
import com.velvelio.android.network.DiscoveryManager
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        if (System.getProperty(DiscoveryManager.DISCOVERY_ADDRESS_PROPERTY) == null) {
            System.setProperty(DiscoveryManager.DISCOVERY_ADDRESS_PROPERTY, "127.0.0.1")
        }
        val seconds = System.getProperty("launch.seconds")?.toLongOrNull() ?: 20L
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val until = System.currentTimeMillis() + seconds * 1_000
            // The main looper's clock follows real time, so the app's timers run as on a device.
            while (System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
            scenario.onActivity { activity ->
                val decor = activity.window.decorView
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                val out = File("target/launcher-screen.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("launcher: ran ${seconds}s, screenshot ${out.absolutePath}")
            }
        }
    }
}
