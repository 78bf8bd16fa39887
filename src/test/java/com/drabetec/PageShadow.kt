package com.drabetec

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/** The page's side of the WebView: keeps every script the app hands to the page, in order. */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before the base call, so a script that throws there is still kept.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Iteration reads a snapshot, so a test can walk the list while another thread adds to it.
         */
        val scripts = CopyOnWriteArrayList<String>()
    }
}
