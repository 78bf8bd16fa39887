/*
 * Hosts a WebView that runs a bundled web UI and exposes native features to its JavaScript through
 * platform handlers registered under fixed names. onCreate builds the views and configures the
 * WebView. It then creates the handlers, with only the dash handler getting the shared thread
 * pool, loads the start page and becomes the listener of the shared OrientationManager. onDestroy
 * tears these down. The page stays invisible until the web UI calls onUIInitialised. Resume,
 * back-press, activity-result and orientation events go to the UI handler, and granted permissions
 * are stored through the persistence handler.
 */
package com.drabetec.link.ui.hybrid

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import com.drabetec.dash2.ui.hybrid.platform.DashPlatformHandler
import com.drabetec.link.services.GlobalService
import com.drabetec.link.ui.hybrid.platform.AuthPlatformHandler
import com.drabetec.link.ui.hybrid.platform.DeviceFileCachePlatformHandler
import com.drabetec.link.ui.hybrid.platform.DevicePlatformHandler
import com.drabetec.link.ui.hybrid.platform.HttpProxyPlatformHandler
import com.drabetec.link.ui.hybrid.platform.PersistenceHandler
import com.drabetec.link.ui.hybrid.platform.UiPlatformHandler
import com.drabetec.smartbike.ui.hybrid.platform.SmartBikePlatformHandler
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import valderex.com.au.stages1.BuildConfig
import valderex.com.au.stages1.R
import valderex.com.au.utils.GlobalConfig.SettingsKey

/*
   This activity is the host activity for the "HybridPage", a standardised page design used to present the web UI
   in a "hybrid" app.

   It can display different content depending on content detected in the intent that launched the app.
 */
class HybridPageActivity : Activity(), OrientationManager.OrientationChangeListener {

    /**
     * Holds the most recently created activity, assigned in onCreate.
     */
    companion object {
        var instance: HybridPageActivity? = null

        private const val TAG = "HybridPageActivity"
    }

    // ---------------------------------------------------------
    // Member variables
    // ---------------------------------------------------------

    lateinit var webView: WebView
    /**
     * Made transparent by OnUiInitialisedRunnable once the page reports it is ready.
     */
    lateinit var splashView: View

    /**
     * Pool of 20 threads created in onCreate, handed only to the dash handler and shut down in
     * onDestroy.
     */
    lateinit var webAppInterfaceExecutor: ScheduledExecutorService

    /**
     * Each handler field is assigned in onCreate. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var uiPlatformHandler: UiPlatformHandler
    lateinit var authHandler: AuthPlatformHandler
    lateinit var persistenceHandler: PersistenceHandler
    lateinit var deviceFileCacheHandler: DeviceFileCachePlatformHandler
    lateinit var httpHandler: HttpProxyPlatformHandler
    lateinit var dashHandler: DashPlatformHandler
    lateinit var smartBikeHandler: SmartBikePlatformHandler

    lateinit var orientationManager: OrientationManager

    // ---------------------------------------------------------
    // Activity lifecycle
    // ---------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hybrid_page)

        // The non-null assertion on GlobalService.instance makes onCreate throw if that value is
        // not set yet.
        HybridPageActivity.instance = this
        val globalService = GlobalService.instance!!
        globalService.foregroundActivity = this

        splashView = this.findViewById(R.id.splash_view)!!
        webView = this.findViewById(R.id.activity_main_webview)!!
        // The page starts fully transparent. OnUiInitialisedRunnable fades it to 1 once the web UI
        // calls onUIInitialised.
        webView.alpha = 0f

        // Configure the WebView exactly how we want it
        WebView.setWebContentsDebuggingEnabled(
                (0 != (this.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)) || globalService.isDebug)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowUniversalAccessFromFileURLs = true

        // One scheduled pool of 20 threads, passed only to DashPlatformHandler.
        webAppInterfaceExecutor = Executors.newScheduledThreadPool(20)

        // Configure the various handlers supported by the HybridPage
        uiPlatformHandler = UiPlatformHandler(this, webView)
        // Each handler becomes a global JavaScript object under the given name. The web code calls
        // these names, so renaming one breaks its callers in the page.
        webView.addJavascriptInterface(uiPlatformHandler, "NativeUI")

        authHandler = AuthPlatformHandler(this, webView)
        webView.addJavascriptInterface(authHandler, "NativeAuth")

        persistenceHandler = PersistenceHandler(this, webView)
        webView.addJavascriptInterface(persistenceHandler, "NativePersistence")

        deviceFileCacheHandler = DeviceFileCachePlatformHandler(this, webView)
        webView.addJavascriptInterface(deviceFileCacheHandler, "NativeDashFileCache")

        httpHandler = HttpProxyPlatformHandler(this, webView)
        webView.addJavascriptInterface(httpHandler, "NativeHttp")

        dashHandler = DashPlatformHandler(this, webView, webAppInterfaceExecutor)
        webView.addJavascriptInterface(dashHandler, "NativeDashCompanion")

        smartBikeHandler = SmartBikePlatformHandler(this, webView)
        webView.addJavascriptInterface(smartBikeHandler, "NativeSmartBike")

        // Registered without a field. Its JavaScript name comes from DevicePlatformHandler.ID.
        webView.addJavascriptInterface(DevicePlatformHandler(this, webView), DevicePlatformHandler.ID)

        // Load the page named in the intent, or the bundled page
        var urlString = intent.getStringExtra("http://www.google.com.au")
                ?.takeIf { it.startsWith("file:///android_asset/") && !it.contains("..") }
                ?: "file:///android_asset/www/index.html"
        webView.loadUrl(urlString)

        // Orientation manager to orient the UI to the correct requestedScreenOrientation
        if (OrientationManager.instance == null) {
            // The manager is shared through its companion and made only when none exists. This
            // activity then becomes its sole listener, replacing any earlier one.
            OrientationManager.instance = OrientationManager(this)
        }
        orientationManager = OrientationManager.instance!!
        orientationManager.orientationChangeListener = this
        // enable() starts delivery of sensor angles to OrientationManager.onOrientationChanged.
        orientationManager.enable()
    }

    override fun onDestroy() {
        Log.i(TAG, String.format("onDestroy"))
        // Stops sensor callbacks first. It clears the shared manager only if it is still the one
        // this activity holds, so a manager replaced meanwhile is left in place.
        orientationManager.disable()
        if (OrientationManager.instance === orientationManager) {
            OrientationManager.instance = null
        }
        dashHandler.close()

        // Stops the running service and clears its static reference.
        GlobalService.SINGLETON?.stopSelf()
        GlobalService.SINGLETON = null

        authHandler.close()
        persistenceHandler.close()
        deviceFileCacheHandler.close()

        // shutdown() lets already queued tasks run but rejects new ones, and it does not wait for
        // them to finish.
        webAppInterfaceExecutor.shutdown()

        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward history in the bundle so onRestoreInstanceState can
        // rebuild it.
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Tells the page on every return to the foreground, including right after creation.
        uiPlatformHandler.applicationDidBecomeActive()
    }

    override fun onBackPressed() {
        if (BuildConfig.DEBUG) Log.i(TAG, "onBackPressed()")

        // hook for Android MainActivity to return to home screen and not just destroy activity
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {

            // Back only acts in portrait. If the page allows it, the task moves to the background
            // instead of the activity finishing; otherwise the press is passed to the page. In
            // landscape the press is consumed with no action.
            if (uiPlatformHandler.isBackAllowed) {
                moveTaskToBack(true)
            } else {
                uiPlatformHandler.sendBackPressedEvent()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var extras: Bundle?
        super.onActivityResult(requestCode, resultCode, data)

        // Any non-OK result, cancellation included, is ignored for every request code.
        if (resultCode != RESULT_OK) {
            return
        }

        when (requestCode) {

            // QR code
            15 -> {
                extras = data?.extras
                // Only a non-null QR_CODE string reaches the page. A missing intent or extra is
                // dropped without a log.
                extras?.getString("QR_CODE")?.let {
                    if (BuildConfig.DEBUG) Log.i(TAG, "QR result = '$it'")
                    uiPlatformHandler.scannedQRcode(it)
                }
            }

            // Google APIs
            5 -> {
                if (BuildConfig.DEBUG) Log.i(TAG, "Google still not sure what this code is about!")
            }

            // Unknown
            else -> {
                Log.w(TAG, "onActivityResult requestCode not handled: " + requestCode)
            }
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray) {
        if (BuildConfig.DEBUG) Log.i(TAG, String.format("onRequestPermissionsResult, requestCode: %d, permissions: %s, result: %s", requestCode, permissions.contentToString(), grantResults.contentToString()))

        // Make sure the permission has been granted (an empty result means the request was cancelled)
        val granted = grantResults.isNotEmpty() && grantResults.none { g -> g != PackageManager.PERMISSION_GRANTED }
        if (!granted) return

        // Only codes 7 and 8 change state, storing their setting as enabled. Code 6 just logs, and
        // other codes fall through with no action.
        when (requestCode) {
            // location permission
            6 -> {
                if (BuildConfig.DEBUG) Log.i(TAG, "location permission has been granted")
            }

            // incoming call
            7 -> {
                if (BuildConfig.DEBUG) Log.i(TAG, "incoming call permission has been granted")
                persistenceHandler.setGlobalSettingBool(SettingsKey.SHOW_INCOMING_CALLS_BOOL.getName(), true)
            }

            // incoming SMS
            8 -> {
                if (BuildConfig.DEBUG) Log.i(TAG, "incoming SMS permission has been granted")
                persistenceHandler.setGlobalSettingBool(SettingsKey.SHOW_INCOMING_SMS_BOOL.getName(), true)
            }
        }
    }

    // ---------------------------------------------------------
    // Platform requests
    // ---------------------------------------------------------

    fun onUIInitialised() {
        // runOnUiThread runs the runnable at once when already on the main thread, otherwise posts
        // it there. The runnable changes views, which must happen on the main thread.
        runOnUiThread(OnUiInitialisedRunnable(this))
    }

    override fun onOrientationChanged(newOrientation: Int) {

        // Adjust UI based on page's preference
        val rotatePage = uiPlatformHandler.rotatePage()
        // When the page declines rotation, the screen is locked to portrait and the page is not
        // told.
        if (!rotatePage) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {

            // This flips the current configuration. If the configuration is portrait, portrait is
            // false, so sensor landscape is requested and sendOrientation(false) is sent. Any
            // other configuration requests portrait and sends sendOrientation(true).
            val portrait = resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT
            requestedOrientation = if (!portrait) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            uiPlatformHandler.sendOrientation(portrait)
        }
    }
}
