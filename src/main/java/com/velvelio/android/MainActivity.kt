/*
 * Hosts the whole Compose UI in a fullscreen landscape window and ties it to the view model's
 * state. The UI state stream drives both the screen-on flag and the theme. A lifecycle observer
 * and onDestroy both call releaseAll, so the view model's resources are released when the activity
 * stops or ends. Immersive mode is set in onCreate and set again whenever the window regains
 * focus.
 */
package com.velvelio.android

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.velvelio.android.ui.theme.VelveLioTheme

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyImmersiveFullscreen()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContent {
            val uiState by viewModel.ui.collectAsState()
            val lifecycleOwner = LocalLifecycleOwner.current

            // Keyed on the flag, so the window flag is only changed when keepScreenAwake changes,
            // not on every recomposition.
            LaunchedEffect(uiState.settings.keepScreenAwake) {
                if (uiState.settings.keepScreenAwake) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_STOP) {
                        // Releasing on ON_STOP frees resources whenever the activity leaves the
                        // screen, not only when it is destroyed.
                        viewModel.releaseAll()
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                // Removing the observer when the effect is disposed or the owner changes keeps a
                // stale observer from calling releaseAll.
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }

            VelveLioTheme(uiState.settings.appearance) {
                MainContent(viewModel = viewModel, uiState = uiState)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can return after other windows have shown the bars, so they are hidden again here.
        if (hasFocus) {
            applyImmersiveFullscreen()
        }
    }

    private fun applyImmersiveFullscreen() {
        // Lets content draw into the area behind the system bars instead of being inset by it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars show briefly on a swipe from the screen edge and then hide again.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onDestroy() {
        // This runs in addition to the ON_STOP release, so releaseAll can be called twice during
        // one shutdown.
        viewModel.releaseAll()
        super.onDestroy()
    }
}
