/*
 * Exposes get and post to JavaScript in the WebView so the page can run HTTP requests natively on
 * a fixed pool of worker threads. Each call takes a JSON request description, checks it, runs it
 * through TPClient2 into an in-memory buffer, and answers by evaluating the named completion or
 * error callback with the request ID on the WebView's thread. A 401 status also notifies
 * UserManager before the error callback. close stops the pool and then closes the shared
 * TPClient2.
 */
package com.drabetec.link.ui.hybrid.platform

import android.content.Context
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.drabetec.link.api.UserManager
import com.drabetec.utils.TAG
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.apache.commons.lang3.StringEscapeUtils
import valderex.com.au.api.TPClient2
import valderex.com.au.utils.GsonManager

class HttpProxyPlatformHandler(context: Context, webView: WebView) : PlatformHandler(context, webView), Closeable {

    enum class RequestType {
        get,
        post
    }

    /**
     * Fixed pool of 20 threads, so at most 20 requests run at once; later submissions wait in the
     * queue until close drops them.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(20)

    /**
     * Shape of the JSON the page sends; Gson fills these nullable fields by name, so missing keys
     * stay null.
     */
    class NativeHttpRequest {
        var type: RequestType? = null
        var url: String? = null
        var responseType: String? = null
        var headers: Map<String, String>? = null
        var data: String? = null
        var completionCallback: String? = null
        var errorCallback: String? = null
        var requestID: String? = null
    }

    @JavascriptInterface
    fun get(requestAsString: String?) {
        executor.submit(object : Runnable {
            override fun run() {
                // Parsing happens on the worker thread; Gson gives null for null or empty input,
                // which is caught just below.
                val request = GsonManager.SINGLETON.fromJson(requestAsString, NativeHttpRequest::class.java)
                if (request == null) {
                    Log.e(javaClass.simpleName, "Invalid request")
                    return
                }
                // A GET needs type get, a non-empty url and no data; any other mix falls through
                // to the invalid-parameters error.
                if (request.type == RequestType.get && request.url != null && request.url!!.isNotEmpty() && request.data == null) {
                    try {
                        ByteArrayOutputStream().use { outputStream ->
                            val response = TPClient2.SINGLETON.doGet(request.url, outputStream, request.headers)
                            if (response in 200..299) {
                                // Binary response types are Base64-encoded so they can travel as a
                                // JavaScript string; every other type is decoded as UTF-8 text.
                                if (request.responseType == "blob" || request.responseType == "arraybuffer") {
                                    val base64 = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
                                    onComplete(request, base64)
                                } else {
                                    val responseAsString = outputStream.toString("UTF-8")
                                    onComplete(request, responseAsString)
                                }
                            } else {
                                if (response == 401) {
                                    UserManager.SINGLETON!!.onUnauthorised()
                                }
                                // Error text is the status followed by the body, for example 404:
                                // Not Found.
                                onError(request, "$response: " + outputStream.toString("UTF-8"))
                            }
                        }
                    } catch (e: IOException) {
                        onError(request, e.message)
                    }
                    // Returning here keeps a handled request from also reporting invalid
                    // parameters.
                    return
                }
                onError(request, "Invalid request parameters")
            }
        })
    }

    @JavascriptInterface
    fun post(requestAsString: String?) {

        executor.submit {
            val request = GsonManager.SINGLETON.fromJson(requestAsString, NativeHttpRequest::class.java)

            // A POST needs type post, a non-empty url and non-null data.
            if (request.type == RequestType.post && request.url != null && request.url!!.isNotEmpty() && request.data != null) {
                try {
                    ByteArrayOutputStream().use { outputStream ->
                        val response = TPClient2.SINGLETON.doPost(request.data, request.url, outputStream, request.headers)
                        // The body is always read as UTF-8 text here, with no Base64 path for
                        // binary response types.
                        val responseAsString = outputStream.toString("UTF-8")
                        if (response in 200..299) {
                            onComplete(request, responseAsString)
                        } else {
                            if (response == 401) {
                                UserManager.SINGLETON!!.onUnauthorised()
                            }
                            onError(request, "$response: $responseAsString")
                        }
                    }
                } catch (e: IOException) {
                    onError(request, e.message)
                }

                return@submit
            }
            onError(request, "Invalid request parameters")
        }
    }

    override fun close() {
        // shutdownNow interrupts running tasks and discards queued ones; waiting up to 5 seconds
        // lets them finish before the shared client is closed.
        executor.shutdownNow()
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.e(TAG, "HTTP task did not terminate during close", e)
        }

        TPClient2.SINGLETON.close()
    }

    private fun onComplete(request: NativeHttpRequest, responseAsString: String) {
        // The text is first made a JSON string literal by Gson and then JSON-escaped for the
        // single-quoted argument, so a response hi reaches the callback as the string "hi" with
        // its quotes, ready to JSON-parse.
        val escapedString = StringEscapeUtils.escapeJson(GsonManager.SINGLETON.toJson(responseAsString))
        // Produces a call such as cb('42','...'); the callback name is inserted as it stands,
        // while the ID is ECMAScript-escaped.
        val code = String.format(request.completionCallback + "('%s','%s')", StringEscapeUtils.escapeEcmaScript(request.requestID), escapedString)
        try {
            // evaluateJavascript has to run on the WebView's thread, so the worker posts it there.
            webView.post { webView.evaluateJavascript(code, null) }
        } catch (e: Exception) {
            // Posting failures are ignored
        }

    }

    private fun onError(request: NativeHttpRequest, message: String?) {
        // Unlike onComplete, the message is only ECMAScript-escaped, so the error callback
        // receives plain text rather than a JSON literal.
        val code = String.format(request.errorCallback + "('%s','%s')", StringEscapeUtils.escapeEcmaScript(request.requestID), StringEscapeUtils.escapeEcmaScript(message))
        try {
            webView.post { webView.evaluateJavascript(code, null) }
        } catch (e: Exception) {
            // Posting failures are ignored
        }

    }
}
