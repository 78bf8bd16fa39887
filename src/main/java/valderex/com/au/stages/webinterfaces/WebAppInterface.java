/*
 * Base for the JavaScript bridge objects. It holds the context and WebView, and callUISide turns a
 * callback name plus data into a one-argument script call run on the WebView's thread. Calls are
 * dropped with a warning until the page invokes initialised, which also notifies the hosting
 * activity.
 */
package valderex.com.au.stages.webinterfaces;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.apache.commons.lang3.StringEscapeUtils;

import valderex.com.au.stages.HybridPageActivity;
import valderex.com.au.utils.GsonManager;

public class WebAppInterface {

	public final String TAG;
	public Context mContext;
	/**
	 * Set only by initialised; until then every callUISide call is skipped.
	 */
	public Boolean jsIsInitialised = false;
	public WebView mWebView;

	public WebAppInterface(Context c, WebView w, String tag) {
		mContext = c;
		mWebView = w;
		TAG = tag;
	}

	public void callUISide(String callback, Object data) {
		callUISide(callback, data, true);
	}

	@JavascriptInterface
	public void initialised() {
		jsIsInitialised = true;
		HybridPageActivity.getInstance().onUIInitialised();
	}

	public void callUISide(String callback, Object data, Boolean isJson){
		try {
			// JSON mode serialises data with Gson and then escapes it for the single-quoted
			// literal; plain mode escapes data.toString(). E.g. callUISide("f", true) builds
			// f('true').
			final String js = String.format("%s('%s')", callback, (isJson?StringEscapeUtils.escapeJson(GsonManager.SINGLETON.toJson(data)):StringEscapeUtils.escapeEcmaScript(data.toString())));
			if(jsIsInitialised){
				boolean result = mWebView.post(new Runnable() {
					@Override
					public void run() {
						mWebView.evaluateJavascript(js, null);
					}
				});

				// post returns false when the runnable could not be queued; the failure is only
				// logged.
				if(!result){Log.e(TAG, String.format("%s Javascript call failed", callback));}
			} else {
				Log.w(TAG, String.format("cannot call Javascript callback %s because WebAppInterface has not been initialised", callback));
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("%s Javascript call failed", callback), e);
		}
	}
}
