/*
 * Implements Result for one call from the page, identified by id, and turns success or error into
 * a call to the page's onNativeComplete(id, result, error). String values are passed as quoted,
 * escaped JavaScript literals, while other values are inserted through toString. Errors are
 * serialized to JSON as a MethodError first.
 */
package com.drabetec.link.ui.hybrid.platform

import android.util.Log
import com.drabetec.utils.TAG
import org.apache.commons.lang3.StringEscapeUtils
import valderex.com.au.utils.GsonManager

class HybridResult(val handler: PlatformHandler, val id: String) : Result {


    companion object {
        const val CALLBACK_METHOD_NAME = "onNativeComplete"
    }


	/**
	 * Handles either direct success or failure of a method call.
	 *
	 * @param result The result, possibly null.
	 * @param error The error, possibly null.
	 */
	fun postCallbackMessage(result : Any?, error : Any?) {
		// Callbacks made before the handler is ready are dropped with only a warning.
		if(!handler.ready) {
			Log.w(TAG, "Javascript callback failed because ${TAG} has not been initialized")
			return
		}
		val resultString = when {
			result == null -> "null"
			// For example it's becomes 'it\'s', while a non-string such as 5 is inserted raw, so
			// its toString must already be valid JavaScript.
			result is String -> "'${StringEscapeUtils.escapeEcmaScript(result)}'"
			else -> result.toString()
		}
		
		val errorString = when {
			error != null -> if(error is String) {
				"'${StringEscapeUtils.escapeEcmaScript(error)}'"
			} else {
				error.toString()
			}
			else -> "null"
		}
		val script = "$CALLBACK_METHOD_NAME('${StringEscapeUtils.escapeEcmaScript(id)}',${resultString}, $errorString)"


		// post returns false when the runnable cannot be queued; only that case is logged, not
		// errors inside the script.
		if(!handler.webView.post { handler.webView.evaluateJavascript(script, null) }) {
			Log.e(TAG, "Javascript call failed")
		}
	}

	override fun success(result: Any?) {
        postCallbackMessage(result, null)
	}

	override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
		error(MethodError(errorCode, errorMessage, errorDetails))
	}

	fun error(error: MethodError) {
		// Because the MethodError becomes a JSON string, the page receives it as a quoted string
		// literal, not an object.
		postCallbackMessage(null, GsonManager.SINGLETON.toJson(error))
	}

	override fun notImplemented() {
		error(null, "Not yet implemented", null)
	}
}
