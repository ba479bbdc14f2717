/*
 * Adds a tap-to-refocus action to the scanner's camera. A request switches the camera to a manual
 * focus mode and runs one autofocus cycle on the camera thread. Afterwards it puts the earlier
 * focus mode back from the main thread. Each request gets an increasing id that is stored in
 * latestRequestId, and every later stage checks that id and the open state before acting, so
 * queued work from an older request drops out once a newer request arrives.
 */
package com.journeyapps.barcodescanner.camera

import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velvelio.android.ui.manualFocusModeFor

internal class RefocusCameraInstance(context: Context) : CameraInstance(context) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var nextRequestId = 0L

    // Only the most recent focus request may trigger autofocus or restore the focus mode.
    @Volatile
    private var latestRequestId = 0L

    fun requestManualFocus() {
        if (!isOpen || isCameraClosed) return

        // Taps one and two get ids 1 and 2; once latestRequestId is 2, the queued autofocus and
        // the restore for request 1 both return early.
        val request = ManualFocusRequest(++nextRequestId)
        latestRequestId = request.id

        super.changeCameraParameters(object : CameraParametersCallback {
            override fun changeCameraParameters(parameters: Camera.Parameters): Camera.Parameters {
                // If the camera offers no suitable mode, the parameters go back unchanged and no
                // autofocus is queued.
                val manualMode = manualFocusModeFor(parameters.supportedFocusModes.orEmpty())
                if (manualMode != null) {
                    request.manualMode = manualMode
                    // The mode in use before the switch is kept so restoreFocusMode can put it
                    // back.
                    request.restoreMode = parameters.focusMode
                    parameters.focusMode = manualMode
                    enqueueManualFocus(request)
                }
                return parameters
            }
        })
    }

    private fun enqueueManualFocus(request: ManualFocusRequest) {
        cameraThread.enqueue {
            // Checked again on the camera thread because a newer request or a close may have
            // happened after the work was enqueued.
            if (request.id != latestRequestId || !isOpen || isCameraClosed) return@enqueue

            val camera = cameraManager.camera ?: return@enqueue
            try {
                // Cancelling first stops any focus cycle already in progress, so the autofocus
                // that follows starts from this request.
                camera.cancelAutoFocus()
                camera.autoFocus { _, _ -> restoreFocusMode(request) }
            } catch (error: RuntimeException) {
                Log.w(TAG, "Manual QR scanner focus request failed", error)
                restoreFocusMode(request)
            }
        }
    }

    private fun restoreFocusMode(request: ManualFocusRequest) {
        mainHandler.post {
            if (request.id != latestRequestId || !isOpen || isCameraClosed) return@post
            // When no earlier mode was recorded, there is nothing to restore.
            val restoreMode = request.restoreMode ?: return@post
            runCatching {
                super.changeCameraParameters(object : CameraParametersCallback {
                    override fun changeCameraParameters(parameters: Camera.Parameters): Camera.Parameters {
                        // The old mode is applied only if the camera still lists it as supported;
                        // otherwise the current mode stays.
                        if (parameters.supportedFocusModes.orEmpty().contains(restoreMode)) {
                            parameters.focusMode = restoreMode
                        }
                        return parameters
                    }
                })
            }.onFailure { error ->
                Log.w(TAG, "Unable to restore QR scanner focus mode", error)
            }
        }
    }

    private data class ManualFocusRequest(
        val id: Long,
        var manualMode: String? = null,
        var restoreMode: String? = null
    )

    private companion object {
        const val TAG = "VirBoardQrCamera"
    }
}
