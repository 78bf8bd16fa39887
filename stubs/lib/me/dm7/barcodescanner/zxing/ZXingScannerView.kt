// Stand-in for the camera QR scanner view me.dm7.barcodescanner:zxing, which is not usable here;
// written from this project's callers. The camera is a device: this view shows no preview and
// delivers no results of its own.
package me.dm7.barcodescanner.zxing

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.zxing.Result

/**
 * The scanner view: it holds the [ResultHandler] and whether the camera runs (between [startCamera]
 * and [stopCamera]); [resumeCameraPreview] sets the handler for the next code.
 */
class ZXingScannerView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet) {

    interface ResultHandler {
        fun handleResult(rawResult: Result)
    }

    private var resultHandler: ResultHandler? = null

    private var cameraStarted = false

    fun setResultHandler(resultHandler: ResultHandler?) {
        this.resultHandler = resultHandler
    }

    /**
     * Only sets a flag here; the library's view opens the device camera.
     */
    fun startCamera() {
        cameraStarted = true
    }

    fun stopCamera() {
        cameraStarted = false
    }

    fun resumeCameraPreview(resultHandler: ResultHandler?) {
        this.resultHandler = resultHandler
    }
}
