/*
 * Base for objects exposed to a WebView's JavaScript. Calls into JavaScript through callUISide are
 * dropped with a warning until the page calls initialised(), which sets ready and notifies
 * HybridPageActivity. invokeMethod wraps a JavaScript request in a MethodCall and a HybridResult
 * and passes them to the handler set by setMethodCallHandler. When no handler is set, it answers
 * notImplemented.
 */
package com.drabetec.link.ui.hybrid.platform

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.drabetec.link.ui.hybrid.HybridPageActivity

import org.apache.commons.lang3.StringEscapeUtils

import valderex.com.au.utils.GsonManager

abstract class PlatformHandler(val context: Context, val webView: WebView) {
    var ready = false
    private var methodCallHandler: MethodCallHandler? = null

    @Suppress("MemberVisibilityCanBePrivate")
    fun callUISide(functionName: String, paramObject: Any, jsonify: Boolean = true) {
        try {
            // the parameter is passed to the Javascript function inside single quotes
            val param = when (jsonify) {
                // The Gson JSON is escaped for ECMAScript so that quotes inside it cannot end the
                // single-quoted literal; {"a":"x'y"} becomes {\"a\":\"x\'y\"}. With jsonify false,
                // toString() is inserted without escaping.
                true -> StringEscapeUtils.escapeEcmaScript(GsonManager.SINGLETON.toJson(paramObject))
                false -> paramObject.toString()
            }

            val js = String.format("%s('%s')", functionName, param)
            if (ready) {
                // evaluateJavascript must run on the UI thread, so the call is posted. post
                // returns false when the action could not be queued.
                val post = webView.post {
                    webView.evaluateJavascript(js, null)
                }
                if (!post) Log.e(logTag, "$functionName Javascript call failed")
            } else
                Log.w(
                    logTag, "cannot call Javascript callback ${functionName} because ${logTag} has not been initialized"
                )
        } catch (e: Exception) {
            Log.e(logTag, "$functionName Javascript call failed", e)
        }
    }

    @Suppress("unused")
    fun setMethodCallHandler(handler: MethodCallHandler) {
        methodCallHandler = handler
    }

    @Suppress("MemberVisibilityCanBePrivate")
    @JavascriptInterface
    fun initialised() {
        // Nothing in this class resets ready, so callUISide delivers calls from this point on.
        ready = true

        val pageActiv = HybridPageActivity.instance
        pageActiv?.onUIInitialised()
    }

    @JavascriptInterface
    fun invokeMethod(callbackId: String, method: String, arguments: Array<String>) {
        val methodCall = MethodCall(method, arguments)
        val result = HybridResult(this@PlatformHandler, callbackId)
        if (methodCallHandler == null) result.notImplemented()
        else methodCallHandler!!.onMethodCall(methodCall, result)
    }

    private val logTag: String
        get() = this.javaClass.name
}
