/*
 * Shows a full-screen barcode scanner locked to portrait and hands the first QR code it reads back
 * to the activity that started it. onCreate builds the layout and asks for camera permission when
 * it is missing. onResume and a granted permission result both attach this activity as the result
 * handler and start the camera, while onPause, a QR hit and back press stop it. handleResult
 * accepts only the QR format, returning its text under the "QR_CODE" extra with RESULT_OK; back
 * returns RESULT_CANCELED with no extras.
 */
package com.drabetec.link.ui.hybrid

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.zxing.Result
import com.drabetec.link.services.GlobalService

import me.dm7.barcodescanner.zxing.ZXingScannerView

import valderex.com.au.stages1.R

class QrScanningActivity : Activity(), ZXingScannerView.ResultHandler, OrientationManager.OrientationChangeListener {

    lateinit var scannerView: ZXingScannerView

    companion object

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qrscanning_page)

        // Must be assigned here, because onResume runs after onCreate and already uses the view.
        scannerView = findViewById(R.id.qrCodeScanner)!!

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // When the permission is already granted nothing is requested, and onResume alone starts
        // the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // no rationale is shown; the permission is requested the same way
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 5)
            } else {

                // otherwise, request a camera permission normally
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 5)
            }
        }

        (findViewById<View>(R.id.scanner_text) as TextView).setText(GlobalService.getInstance()?.getLanguageString(GlobalService.LanguageStringKey.qrscan_prompt))
    }

    /**
     * Any orientation change is answered by re-locking to portrait, so the scanner layout never
     * rotates.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onOrientationChanged(newOrientation: Int) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onPause() {
        super.onPause()
        scannerView.stopCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Checks the live camera permission rather than requestCode or grantResults, so a denial
        // leaves the camera off and shows the localized "feature not supported" text.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scannerView.setResultHandler(this)
            scannerView.startCamera()
        } else {
            Toast.makeText(this, GlobalService.getInstance()?.getLanguageString(GlobalService.LanguageStringKey.feature_not_supported), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        scannerView.setResultHandler(this)
        scannerView.startCamera()
    }

    override fun handleResult(rawResult: Result) {
        val code = rawResult.text
        // The format name is lowercased before comparing, e.g. QR_CODE gives "qr_code" and is
        // accepted, while EAN_13 gives "ean_13" and falls to the else branch.
        val type = rawResult.barcodeFormat.toString().toLowerCase()

        if (type == "qr_code") {
            scannerView.stopCamera()
            val intent = Intent(this, HybridPageActivity::class.java)
            intent.putExtra("QR_CODE", code)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            // Non-QR barcodes are ignored: the preview resumes with this handler so scanning
            // continues without leaving the screen.
            scannerView.resumeCameraPreview(this)
        }
    }

    override fun onBackPressed() {
        scannerView.stopCamera()
        setResult(Activity.RESULT_CANCELED, Intent(this, HybridPageActivity::class.java))
        finish()
    }
}
