/*
 * Posted to the main thread when the web UI is ready: hides the splash, fades the WebView in over
 * 500 ms, then reports Bluetooth on/off to the page if an adapter exists.
 */
package com.drabetec.link.ui.hybrid

import android.animation.ObjectAnimator
import android.bluetooth.BluetoothAdapter

internal class OnUiInitialisedRunnable(private val activity: HybridPageActivity) : Runnable {

    override fun run() {
        activity.splashView.alpha = 0f
        val anim = ObjectAnimator
                .ofFloat(activity.webView, "alpha", 1f)
        anim.duration = 500
        anim.start()

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter != null) {
            activity.uiPlatformHandler.bleStateChanged(bluetoothAdapter.isEnabled)
        }
    }
}
