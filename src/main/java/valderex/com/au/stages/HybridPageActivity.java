/*
 * Hosts the WebView that renders the app's pages and bridges it to native code. onCreate wires six
 * JavaScript interface objects into the WebView under fixed names, loads a bundled asset page and
 * starts orientation tracking, while onDestroy closes those objects and shuts down their shared
 * thread pool. Android callbacks for back presses, activity results, orientation changes, resume
 * and Bluetooth state are forwarded to the page through CommunicationPortal, which is built in
 * onCreate and so must exist before they arrive. A static instance field lets other code reach the
 * most recently created activity.
 */
package valderex.com.au.stages;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import valderex.com.au.services.GlobalService;
import valderex.com.au.stages.webinterfaces.CommunicationPortal;
import valderex.com.au.stages.webinterfaces.HttpProxyWebInterface;
import valderex.com.au.stages.webinterfaces.UIMessage;
import valderex.com.au.stages.webinterfaces.WebAppInterfaceAuth;
import valderex.com.au.stages.webinterfaces.WebAppInterfaceDashCompanion;
import valderex.com.au.stages.webinterfaces.WebAppInterfaceDashFileCache;
import valderex.com.au.stages.webinterfaces.WebAppInterfacePersistence;
import valderex.com.au.utils.GlobalConfig;

/*
the Webview is the primary UI for the app.
The webview and its contents handle all UI related things, and is the source of truth for the *display* of content
It is initiated by SplashPageActivity.
It is very heavily dependent on GlobalService.
 */

public class HybridPageActivity extends Activity implements OrientationManager.OrientationChangeListener {
    /**
     * Returns the activity set in onCreate; nothing here resets it, so it holds the latest created
     * instance, or null before the first onCreate.
     */
    public static HybridPageActivity getInstance() {
        return instance;
    }
    public static HybridPageActivity instance;
    public GlobalService global;
    public CommunicationPortal communicationPortal;

    /**
     * Delegates to the portal, so it relies on onCreate having already built communicationPortal.
     */
    public void displayMessage(UIMessage message) {
        communicationPortal.displayMessage(message);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String msg = "onActivityResult requestCode:"+requestCode+" resultCode:"+resultCode;
        // Only successful results are handled, so a scan left with the back button in
        // QRScanningActivity (RESULT_CANCELED) is ignored without telling the page.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The Bluetooth enable result needs no follow-up here.
                case REQUEST_ENABLE_BT:
                    break;
                case SCANNED_QRCODE_RESULT:
                    // QRScanningActivity puts the decoded text under the "qrcode" extra; missing
                    // extras or a missing value end the method without notifying the page.
                    Bundle extras = intent.getExtras();
                    if (extras == null) { return; }
                    String QRCode = extras.getString("qrcode");
                    if (QRCode == null) { return; }
                    communicationPortal.scannedQRcode(QRCode);
                    break;
                default:
                    Log.w(TAG, "onActivityResult requestCode not handled: "+requestCode);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        Configuration config = this.getResources().getConfiguration();
        // Back only acts in portrait; in landscape the press is dropped, reaching neither the page
        // nor the system.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // While the page disallows back, the press is sent to the page as an event and the app
            // stays in front.
            if (! communicationPortal.isBackAllowed()) {
                communicationPortal.sendBackPressedEvent();
                return;
            }
            // Otherwise the task moves to the background instead of finishing, so the activity and
            // its WebView stay alive.
            moveTaskToBack(true);
        }
    }

    public void onBleStateChanged(boolean isOn) {
        communicationPortal.bleStateChanged(isOn);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hybrid_page);
        // Set first so static callers can reach this activity during the rest of setup.
        instance = this;
        Log.i(TAG, "onCreate");

        // GlobalService may not have created its instance yet, in which case the foreground
        // registration is skipped.
        global = GlobalService.getInstance();
        if (global != null) {
            global.setForegroundActivity(this);
        }

        splashView = findViewById(R.id.splash_view);

        mWebView = (WebView) findViewById(R.id.activity_main_webview);
        // The WebView starts fully transparent behind the splash view; onUIInitialised fades it in
        // once the page reports it is ready.
        mWebView.setAlpha(0.0f);

        //we set the WebView to debuggable mode if this is a debug (not release) build of the package, OR if the global service is in debug mode
        int appFlags = getApplicationInfo().flags;
        // Either the package's debuggable flag or the service's debug mode turns on remote
        // inspection of web content.
        boolean isDebuggable = ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) || global.isDebug();
        WebView.setWebContentsDebuggingEnabled(isDebuggable);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // One pool of 20 scheduled threads, handed only to the dash companion interface here and
        // shut down in onDestroy.
        webAppInterfaceExecutor = Executors.newScheduledThreadPool(20);
        communicationPortal = new CommunicationPortal(this, mWebView);
        nativeHttp = new HttpProxyWebInterface(this, mWebView);
        auth = new WebAppInterfaceAuth(this, mWebView);
        dashCompanion = new WebAppInterfaceDashCompanion(this, mWebView, webAppInterfaceExecutor);
        persistence = new WebAppInterfacePersistence(this, mWebView);
        dashFileCache = new WebAppInterfaceDashFileCache(this, mWebView);

        // Each object becomes a global JavaScript object under the given name; registering before
        // loadUrl means the names exist when the page first runs.
        mWebView.addJavascriptInterface(communicationPortal, "NativeUI");
        mWebView.addJavascriptInterface(auth, "NativeAuth");
        mWebView.addJavascriptInterface(persistence, "NativePersistence");
        mWebView.addJavascriptInterface(dashCompanion, "NativeDashCompanion");
        mWebView.addJavascriptInterface(dashFileCache, "NativeDashFileCache");
        mWebView.addJavascriptInterface(nativeHttp, "NativeHttp");

        // The requested page comes from the intent extra keyed by that literal string; a missing
        // value or one failing isBundledPageUrl falls back to the bundled index page.
        String requestedUrl = getIntent().getStringExtra("http://www.google.com.au");
        String url = (requestedUrl == null || !isBundledPageUrl(requestedUrl))
                ? "file:///android_asset/www/index.html"
                : requestedUrl;
        mWebView.loadUrl(url);

        // Orientation callbacks go to onOrientationChanged below, and enable starts their
        // delivery.
        orientationManager = OrientationManager.getInstance(this);
        orientationManager.setOrientationChangedListener(this);
        orientationManager.enable();
    }

    private static boolean isBundledPageUrl(String url) {
        if (!url.startsWith("file:///android_asset/www/")) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "file".equals(uri.getScheme()) && !uri.getPathSegments().contains("..");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, String.format("onDestroy"));
        // The null checks let teardown run even when creation did not get as far as building every
        // component.
        if (orientationManager != null) orientationManager.disable();
        if (global != null) {
            global.setForegroundActivity(null);
        }
        if (auth != null) {
            auth.close();
        }
        if (persistence != null) {
            persistence.close();
        }
        if (dashCompanion != null) {
            dashCompanion.close();
        }
        if (dashFileCache != null) {
            dashFileCache.close();
        }
        if (nativeHttp != null) {
            nativeHttp.close();
        }
        if (webAppInterfaceExecutor != null) {
            // Runs after the interfaces are closed; shutdown lets already submitted tasks finish
            // but accepts no new ones.
            webAppInterfaceExecutor.shutdown();
        }
        super.onDestroy();
    }


    @Override
    public void onOrientationChanged(int orientation) {
        // configures whether the webpage's orientation is locked, and what it's locked to
        boolean pageCanRotate = communicationPortal.rotatePage();
        if (!pageCanRotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        else {
            boolean localIsPortrait;
            // The current configuration picks the opposite target: portrait requests sensor
            // landscape and reports false, landscape requests portrait and reports true, so the
            // value sent is the orientation being switched to.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                localIsPortrait = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                localIsPortrait = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            communicationPortal.sendOrientation(localIsPortrait);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, String.format("onPause"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        String msg = "onRequestPermissionsResult "+requestCode+" "+Arrays.toString(permissions)+" "+Arrays.toString(grantResults);

        // If request is cancelled, the result arrays are empty. 0 is when request granted, -1 is not granted.
        if (grantResults.length == 0) {
            return;
        }
        // Any denied entry ends handling, so a setting is only turned on when every requested
        // permission was granted.
        for (int result : grantResults)
            if (result != 0) {
                return;
            }
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                break;
            case PERMISSIONS_REQUEST_RECEIVE_CALLS:
                // A granted call or SMS permission switches on the matching setting through the
                // persistence interface; the location grant needs no follow-up.
                persistence.setGlobalSettingBool(GlobalConfig.SettingsKey.SHOW_INCOMING_CALLS_BOOL.mName, true);
                break;
            case PERMISSIONS_REQUEST_RECEIVE_SMS:
                persistence.setGlobalSettingBool(GlobalConfig.SettingsKey.SHOW_INCOMING_SMS_BOOL.mName, true);
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the WebView's history from the bundle that onSaveInstanceState filled.
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, String.format("onResume"));
        // Tells the page the app is active on every resume, including the first one right after
        // onCreate.
        communicationPortal.applicationDidBecomeActive();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, String.format("onStart"));
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, String.format("onStop"));
    }


    /**
     * Wrapped in runOnUiThread so it can be called from any thread, since view properties must
     * change on the UI thread.
     */
    public void onUIInitialised() {
        // hide the splash screen and fade the web view in
        this.runOnUiThread(new Runnable() {
            public void run() {
                // The splash vanishes at once while the WebView's alpha animates from 0 to 1 over
                // 500 ms.
                splashView.setAlpha(0.0f);
                ObjectAnimator animator = ObjectAnimator.ofFloat(mWebView, "alpha", 1.0f);
                animator.setDuration(500);
                animator.start();
            }
        });
    }

    public OrientationManager orientationManager;

    // android view components
    public View splashView;
    public WebView mWebView;

    // javascript interfaces
    public HttpProxyWebInterface nativeHttp;
    public WebAppInterfaceAuth auth;
    public WebAppInterfaceDashCompanion dashCompanion;
    public WebAppInterfacePersistence persistence;
    public WebAppInterfaceDashFileCache dashFileCache;
    public ScheduledExecutorService webAppInterfaceExecutor;

    public static final String TAG = HybridPageActivity.class.getSimpleName();

    // constants
    public static final int REQUEST_ENABLE_BT = 5;
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 6;
    public static final int PERMISSIONS_REQUEST_RECEIVE_CALLS = 7;
    public static final int PERMISSIONS_REQUEST_RECEIVE_SMS = 8;
    /**
     * No branch in onActivityResult matches this code, so such results reach the default logging
     * branch.
     */
    public static final int REQUEST_CODE_GENERIC_NOTIFICATION_CLICKED = 10;
    /**
     * onActivityResult treats results with this code as a scan carrying a "qrcode" extra.
     */
    public static final int SCANNED_QRCODE_RESULT = 15;
}
