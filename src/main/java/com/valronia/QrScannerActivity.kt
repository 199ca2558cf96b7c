/*
 * Shows a camera scanner that decodes only QR codes and returns the first result it reads, then
 * finishes. The camera runs only while the permission is held: it is resumed in onResume or once
 * the permission is granted, and paused in onPause. If the user denies the permission, the
 * activity finishes without setting a result.
 */
package com.valronia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/** Scans one QR code and returns its text as [EXTRA_TEXT] (MainActivity.scanQr imports it). */
class QrScannerActivity : AppCompatActivity() {

    private lateinit var barcodeView: DecoratedBarcodeView

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) barcodeView.resume() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)
        barcodeView = findViewById(R.id.zxing_barcode_scanner)
        // Restricting the decoder to QR codes keeps other barcode formats from producing a result.
        barcodeView.barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        barcodeView.setStatusText("") // the layout shows scan_qr_prompt above the frame
        // decodeSingle delivers only the first decoded code, so onScanned runs once.
        barcodeView.decodeSingle { result -> onScanned(result.text) }
        findViewById<View>(R.id.qr_cancel).setOnClickListener { finish() }
        // When the permission is missing, onResume skips the camera; the grant callback resumes it
        // instead.
        if (!hasCamera()) cameraPermission.launch(Manifest.permission.CAMERA)
    }

    override fun onResume() {
        super.onResume()
        if (hasCamera()) barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        // Pausing releases the camera while the activity is in the background.
        barcodeView.pause()
    }

    internal fun onScanned(text: String) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_TEXT, text))
        finish()
    }

    private fun hasCamera() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    companion object {
        const val EXTRA_TEXT = "scan_result"
    }
}
