/*
 * Lets page script make HTTP GET and POST calls through native code. Each call hands a JSON
 * request description to a thread pool, which parses and validates it and runs it through
 * TPClient2. The result is reported by evaluating the request's own completion or error callback
 * on the WebView's thread, with the request ID so the page can match replies to callers. A 401
 * status also notifies UserManager before the error is reported. close stops the pool, waits up to
 * five seconds, then closes the shared client.
 */
package valderex.com.au.stages.webinterfaces;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;

import valderex.com.au.api.TPClient2;
import valderex.com.au.api.UserManager;
import valderex.com.au.utils.GsonManager;

public class HttpProxyWebInterface extends WebAppInterface implements Closeable {

	/**
	 * Fixed at 20 threads, so at most 20 requests run at once and further submissions from get and
	 * post queue behind them.
	 */
	public final ExecutorService executor = Executors.newFixedThreadPool(20);

	public HttpProxyWebInterface(Context activity, WebView webView) { super(activity, webView, HttpProxyWebInterface.class.getSimpleName());}

	/**
	 * shutdownNow tries to interrupt running requests and drops queued ones; the shared client is
	 * closed only after the wait, which is bounded at five seconds.
	 */
	public void close() {
		executor.shutdownNow();
		try {
			executor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			Log.e(TAG, "HTTP task did not terminate during close", e);
		}
		TPClient2.SINGLETON.close();
	}

	/**
	 * Lowercase constants match the type strings in the page's JSON, since Gson maps enum
	 * constants by their names.
	 */
	public enum RequestType {get, post};

	@JavascriptInterface
	public void get(final String requestAsString) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// Parsing runs on the pool thread, so the script call returns immediately. A null
				// result, as with empty input, is only logged and no callback fires.
				NativeHttpRequest request = GsonManager.SINGLETON.fromJson(requestAsString, NativeHttpRequest.class);
				if (request == null) {
					Log.e(getClass().getSimpleName(), "Invalid request");
					return;
				}
				// A GET must carry no data; a request typed post, or with a null or empty URL,
				// gets the generic error callback instead.
				if (request.type == RequestType.get && request.url != null && !request.url.isEmpty() && request.data == null) {
					try(final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
						int statusCode = TPClient2.SINGLETON.doGet(request.url, os, request.headers);
						// Any 2xx counts as success; e.g. 204 completes with an empty body string.
						if (statusCode >= 200 && statusCode < 300) {
							// With responseType "blob" the body bytes are Base64-encoded so binary
							// data survives as a JavaScript string; any other value decodes the
							// body as UTF-8.
							if( request.responseType != null && request.responseType.equals("blob")) {
								Log.i(getClass().getSimpleName(), "sending map!");
								onComplete(request, Base64.encodeToString(os.toByteArray(), Base64.DEFAULT));
							} else {
								onComplete(request, os.toString("UTF-8"));
							}
						} else {
							if (statusCode == 401) {
								UserManager.SINGLETON.onUnauthorised();
							}
							// The message starts with the status code; e.g. a 404 with body "nf"
							// yields "404: nf".
							onError(request, statusCode + ": " + os.toString("UTF-8"));
						}
					} catch (IOException e) {
						onError(request, e.getMessage());
					}
				} else {
					onError(request, "Invalid request parameters");
				}
			}
		});
	}

	/**
	 * Gson-encodes the body into a JSON string literal, then escapes it again for the
	 * single-quoted argument. The callback name is inserted unescaped, so it must be a valid
	 * JavaScript expression. E.g. callback cb, ID 7 and body ok give cb('7','\"ok\"').
	 */
	public final void onComplete(NativeHttpRequest request, String responseBody) {
		final String response = StringEscapeUtils.escapeJson(GsonManager.SINGLETON.toJson(responseBody));
		final String js = String.format(request.completionCallback + "('%s','%s')", request.requestID, response);
		String.format("%s", js);
		try {
			// Posting moves evaluation onto the WebView's thread, since this runs on a pool thread
			// and evaluateJavascript must be called on the UI thread.
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					mWebView.evaluateJavascript(js, null);
				}
			});
		} catch(Exception e) {
			;
		}
	}

	public final void onError(NativeHttpRequest request, String message) {
		// Unlike onComplete, the message is only escaped as a JavaScript literal, not
		// JSON-encoded, so the error callback receives plain text.
		final String js = String.format(request.errorCallback + "('%s','%s')", request.requestID, StringEscapeUtils.escapeEcmaScript(message));
		try {
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					mWebView.evaluateJavascript(js, null);
				}
			});
		} catch(Exception e) {
			;
		}
	}

	@JavascriptInterface
	public void post(final String requestAsString) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				NativeHttpRequest request = GsonManager.SINGLETON.fromJson(requestAsString, NativeHttpRequest.class);
				// A POST needs non-null data. The UTF-8 response text is used for both success and
				// error reports, and there is no blob option.
				if (request.type == RequestType.post && request.url != null && !request.url.isEmpty() && request.data != null) {
					try(final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
						int statusCode = TPClient2.SINGLETON.doPost(request.data, request.url, os, request.headers);
						final String response = os.toString("UTF-8");
						if (statusCode >= 200 && statusCode < 300) {
							onComplete(request, response);
						} else {
							if (statusCode == 401) {
								UserManager.SINGLETON.onUnauthorised();
							}
							onError(request, statusCode + ": " + response);
						}
					} catch (IOException e) {
						onError(request, e.getMessage());
					}
				} else {
					onError(request, "Invalid request parameters");
				}
			}
		});
	}
	/**
	 * Mirrors the JSON object the page passes to get and post; Gson fills the fields by name.
	 */
	public class NativeHttpRequest {
		public String url;
		public HttpProxyWebInterface.RequestType type;
		public String data;
		public String completionCallback;
		public String errorCallback;
		public String requestID;
		public String responseType;

		/**
		 * Passed as is to TPClient2 with the request; it is null when the page sends no headers
		 * field.
		 */
		public Map<String,String> headers;
	}

}
