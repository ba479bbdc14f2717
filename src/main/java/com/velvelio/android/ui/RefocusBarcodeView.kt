/*
 * A barcode view whose camera instance can focus on demand, so a tap can trigger a focus pass.
 */
package com.velvelio.android.ui

import android.content.Context
import android.util.AttributeSet
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.RefocusCameraInstance

@Suppress("RestrictedApi")
class RefocusBarcodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : BarcodeView(context, attrs, defStyleAttr) {
    override fun createCameraInstance(): CameraInstance {
        // Copies the view's current camera settings into each new instance, so settings assigned
        // beforehand apply to it.
        return RefocusCameraInstance(context).apply { cameraSettings = this@RefocusBarcodeView.cameraSettings }
    }

    /**
     * Does nothing while no camera instance exists or it is another type.
     */
    fun requestManualFocus() {
        (cameraInstance as? RefocusCameraInstance)?.requestManualFocus()
    }
}
