/*
 * Bridges the hosted web page and the native app. The page calls the @JavascriptInterface methods
 * to set the back and rotation flags, store language strings, or open native screens through the
 * foreground activity. Native code calls the other public methods to push events into the page
 * through callUISide. The two flags are written only by script and read only through isBackAllowed
 * and rotatePage, so they hold whatever the page last set. Events sent before the page calls
 * initialised are dropped by the base class with a warning.
 */
package valderex.com.au.stages.webinterfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.internal.Primitives;

import java.util.Map;

import valderex.com.au.ble.BleDeviceControl;
import valderex.com.au.services.GlobalService;
import valderex.com.au.stages.QRScanningActivity;
import valderex.com.au.utils.GsonManager;

public class CommunicationPortal extends WebAppInterface {
    /**
     * False until the page calls enableRotation; native code reads it through rotatePage().
     */
    public boolean rotatePage = false;
	/**
	 * Starts true so back navigation works before the page says otherwise; backDisabled and
	 * backAllowed flip it.
	 */
	public boolean backAllowed = true;
	public String playStoreURL = "https://play.google.com/store/apps/details?id=valderex.com.au.stages1";

    public CommunicationPortal(Context activity, WebView webView) {
		super(activity, webView, CommunicationPortal.class.getSimpleName());
    }

	/**
	 * Sends the activation event first, then the current Bluetooth state. Both go through the JSON
	 * path, so the empty string reaches the page JSON-encoded.
	 */
	public void applicationDidBecomeActive() {
		callUISide("applicationDidBecomeActive", "");
		bleStateChanged(BleDeviceControl.isBluetoothEnabled());
	}

	@JavascriptInterface
	public void backAllowed() {
		backAllowed = true;
	}


	@JavascriptInterface
	public void backDisabled() {
		backAllowed = false;
	}

	@JavascriptInterface
	public void hideLoader() {
	}

	public void bleStateChanged(boolean state) {
		callUISide("bleStateChanged", state);
	}

	@JavascriptInterface
	public void disableRotation() {
		rotatePage = false;
	}

	/**
	 * Sends only the message key with isJson false, so the page receives the raw key escaped as a
	 * JavaScript literal rather than JSON; e.g. UIMessage.unauthorised sends its messageID.
	 */
	public void displayMessage(UIMessage message) {
		callUISide("displayMessage", message.getID(), false);
	}

	@JavascriptInterface
	public void enableRotation() {
		rotatePage = true;
	}

	@JavascriptInterface
	public void finish() {
		// Acts on whichever activity is in the foreground when called, which need not be the one
		// hosting this WebView; nothing happens if there is none.
		Activity activity = GlobalService.getInstance().getForegroundActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	public boolean isBackAllowed() {
		return backAllowed;
	}

	@JavascriptInterface
	public void languageStrings(String jsonString) {
		// Parses the page's JSON object into an untyped Map; Primitives.wrap returns Map.class
		// unchanged, so the cast only checks the type before the map is stored globally.
		Map result = GsonManager.SINGLETON.fromJson(jsonString, Map.class);
		result = Primitives.wrap(Map.class).cast(result);

		GlobalService.getInstance().setLanguageStrings((Map<String,Object>)result);
	}

	@JavascriptInterface
	public void launchSystemBrowser(String url) {
		if( !(url.startsWith("http://") || url.startsWith("https://")) ){
			url = "http://" + url;
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		this.mContext.startActivity(i);
	}

	@JavascriptInterface
	public void requestQrScan() {
		Activity activity = GlobalService.getInstance().getForegroundActivity();
		Intent intent = new Intent(activity, QRScanningActivity.class);
		// Request code 15 is what the activity's result handler receives when the scan activity
		// returns; scannedQRcode is the native-to-page method for delivering a scan string.
		activity.startActivityForResult(intent, 15);
	}

	public boolean rotatePage() {
        return rotatePage;
    }

	/**
	 * Sent with isJson false, so the scanned text is escaped as a JavaScript string literal, not
	 * JSON-encoded.
	 */
	public void scannedQRcode(String result) {
		callUISide("scannedQRcode", result, false);
	}

	public void sendBackPressedEvent() {
		callUISide("onBackPressed", "");
	}

	/**
	 * Goes through the JSON path, so true arrives in the page as orientationChanged('true'), a
	 * string rather than a boolean.
	 */
	public void sendOrientation(Boolean orientation) {
		callUISide("orientationChanged", orientation);
	}

	@JavascriptInterface
	public void showAppStore() {
		Activity activity = GlobalService.getInstance().getForegroundActivity();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(this.playStoreURL));
		// setPackage pins the view intent to one handler app, so no chooser is offered.
		intent.setPackage("com.android.vending");
		activity.startActivity(intent);
	}

	@JavascriptInterface
	public void showKeyboard() {
	}

	@JavascriptInterface
	public void showLoader() {
	}

	@JavascriptInterface
	public void showNativeBleSettings() {
		Activity activity = GlobalService.getInstance().getForegroundActivity();
		// Opens the system Bluetooth settings screen from the current foreground activity.
		activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
	}

	@JavascriptInterface
    public String version() {
	    // Returns the installed versionName, or an empty string if the package lookup throws
	    // NameNotFoundException.
	    String result = "";
	    try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            result =  pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
	        result = "";
            e.printStackTrace();
        }
        return result;
    }
}
