/*
 * Shows the QR scanner screen from a custom layout and turns on auto and continuous focus. When a
 * tap finishes anywhere on the scanner, it requests a manual focus.
 */
package com.velvelio.android.ui

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.velvelio.android.R

@Suppress("RestrictedApi")
class QrCaptureActivity : CaptureActivity() {
    private lateinit var scannerView: DecoratedBarcodeView
    private val tapToRefocus = TapToRefocusGesture()

    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.virboard_qr_capture)
        scannerView = findViewById<DecoratedBarcodeView>(R.id.virboard_qr_scanner)!!
        return scannerView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This must run first because the base activity fills scannerView through
        // initializeContent here.
        super.onCreate(savedInstanceState)
        scannerView.cameraSettings = configureQrScannerCameraSettings(scannerView.cameraSettings)
        // There is no tap-to-focus if the layout's inner view is another type.
        val refocusableView = scannerView.barcodeView as? RefocusBarcodeView ?: return
        val refocusListener = View.OnTouchListener { _, event: MotionEvent ->
            if (tapToRefocus.onAction(event.actionMasked)) refocusableView.requestManualFocus()
            // Returning false leaves the event unconsumed for the views' own handling.
            false
        }
        scannerView.setOnTouchListener(refocusListener)
        scannerView.barcodeView.setOnTouchListener(refocusListener)
        scannerView.viewFinder.setOnTouchListener(refocusListener)
    }
}
