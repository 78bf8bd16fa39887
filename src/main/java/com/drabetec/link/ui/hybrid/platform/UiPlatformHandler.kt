/*
 * Connects a WebView-based UI to Android features. The page calls the @JavascriptInterface methods
 * directly, and it sends named MethodCall requests that the handler dispatches to the suspend or
 * result-based methods below. Native events such as Bluetooth state, QR results, orientation and
 * back presses go the other way through callUISide. The back and rotation flags are set only from
 * the page and are exposed for the hosting screen to read.
 */
package com.drabetec.link.ui.hybrid.platform

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.drabetec.dash1.ble.BleDeviceControl
import com.drabetec.link.services.GlobalService
import com.drabetec.link.ui.hybrid.QrScanningActivity

import com.drabetec.utils.TAG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import valderex.com.au.utils.GsonManager

/**
 * Contains methods that are native to Android that are required to work with the Web UI side
 *
 * Functions annotated with "@JavascriptInterface" are called from the JS side
 * The function "callUISide" allows for calling a method in the Javascript side
 */
class UiPlatformHandler(context: Context, webView: WebView) : PlatformHandler(context, webView){

    private val playStoreURL = "https://play.google.com/store/apps/details?id=valderex.com.au.stages1"

    /**
     * Starts true, so back navigation works until the page calls backDisabled; only backAllowed
     * and backDisabled change it.
     */
    var isBackAllowed: Boolean = true
        private set
    /**
     * Stays false until the page calls enableRotation; it is read through rotatePage().
     */
    private var rotatePage = false
    private var vibrator : Vibrator

    /**
     * Each call is relaunched on the main dispatcher, so window flags and the vibrator are touched
     * on the UI thread and the suspend methods beep and wakeLock can be awaited. Unknown method
     * names get notImplemented.
     */
    private val handler = object : MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: Result) {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    when(call.method){
                        "wakeLock" -> wakeLock(call, result)
                        "hasVibrator" -> hasVibrator(call, result)
                        "vibrate" -> vibrate(call, result)
                        "beep" -> beep(call, result)
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    // An exception from any dispatched method becomes one error result naming the
                    // method, with the exception text as detail.
                    result.error("InvokeMethodError", "Platform method failed for ${call.method}", e.toString())
                }
            }
        }
    }

    init{
        // Registering here with the base class lets incoming MethodCalls reach the dispatch in
        // handler.
        setMethodCallHandler(handler)

        vibrator = context
                .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    fun rotatePage(): Boolean = rotatePage

    /*
            Methods that route through here to calls to the UI side to have the UI handle it
     */
    fun applicationDidBecomeActive() {
        // Sends the current Bluetooth state right after the activation event, so the page sees a
        // fresh value each time the app becomes active.
        callUISide("applicationDidBecomeActive", "")
        bleStateChanged(BleDeviceControl.isBluetoothEnabled())
    }

    fun bleStateChanged(isEnabled: Boolean) {
        callUISide("bleStateChanged", isEnabled)
    }

    fun displayMessage(message: UiMessage) {
        // Only the message id crosses to the page, not any message text.
        callUISide("displayMessage", message.id, false)
    }

    fun scannedQRcode(code: String) {
        callUISide("scannedQRcode", code, false)
    }

    fun sendOrientation(portrait: Boolean) {
        callUISide("orientationChanged", portrait)
    }

    fun sendBackPressedEvent() {
        callUISide("onBackPressed", "")
    }

    @JavascriptInterface
    fun backAllowed() {
        isBackAllowed = true
    }

    @JavascriptInterface
    fun backDisabled() {
        isBackAllowed = false
    }

    @JavascriptInterface
    fun hideLoader(){
    }

    @JavascriptInterface
    fun showLoader(){
    }

    @JavascriptInterface
    fun showKeyboard(){

    }

    @JavascriptInterface
    fun disableRotation(){
        rotatePage = false
    }

    @JavascriptInterface
    fun enableRotation(){
        rotatePage = true
    }

    @JavascriptInterface
    fun finish() {
        // Does nothing when there is no GlobalService instance or no foreground activity.
        GlobalService.getInstance()?.foregroundActivity?.finish()
    }

    @JavascriptInterface
    fun version(): String {

        // Stays empty when the package lookup fails, so the page receives "" in that case.
        var version = ""
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            version = pInfo.versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return version
    }

    @JavascriptInterface
    fun versionCode(): String {

        // Stays at -1 when the lookup fails; the value is formatted as a plain decimal string, for
        // example 42 becomes "42".
        var version = -1

        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            version = pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return String.format("%d", version)
    }

    @Suppress("UNCHECKED_CAST")
    @JavascriptInterface
    fun languageStrings(languageMap: String) {
        // The JSON object is parsed into a map whose values are cast to String without being
        // checked.
        val map = GsonManager.SINGLETON.fromJson(languageMap, MutableMap::class.java) as Map<String, String>

        GlobalService.getInstance()?.let { globalService ->

            globalService.languageStringDictionary.clear()

            map.forEach {
                try {
                    // valueOf throws for names that are not enum constants; each such key is
                    // logged and skipped, so one bad key does not stop the rest from loading.
                    val enumValue = GlobalService.LanguageStringKey.valueOf(it.key)
                    globalService.languageStringDictionary[enumValue] = it.value
                } catch (e: IllegalArgumentException) {
                    Log.w(GlobalService.TAG, "Attempt to add unsupported language string: ${it.key}")
                }
            }
        }
    }

    @JavascriptInterface
    fun launchSystemBrowser(url: String) {
        var urlString = url
        if (!urlString.startsWith("https://", ignoreCase = true) &&
                !urlString.startsWith("http://", ignoreCase = true)) {
            urlString = "http://$urlString"
        }
        val launchBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
        // Started from the constructor's context rather than from the foreground activity.
        this.context.startActivity(launchBrowser)
    }

    @JavascriptInterface
    fun requestQrScan() {
        // Returns quietly when no activity is in front; the scan result goes to that activity's
        // onActivityResult with request code 15.
        val activity = GlobalService.getInstance()?.foregroundActivity ?: return
        val qrIntent = Intent(activity, QrScanningActivity::class.java)
        activity.startActivityForResult(qrIntent, 15)
    }

    @JavascriptInterface
    fun showAppStore() {
        val activity = GlobalService.getInstance()?.foregroundActivity
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(playStoreURL)
        // Setting the package limits the intent to that one store app instead of offering a
        // chooser.
        i.setPackage("com.android.vending")
        activity?.startActivity(i)
    }

    @JavascriptInterface
    fun showNativeBleSettings(){
        val activity = GlobalService.getInstance()?.foregroundActivity
        val settingsIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        activity?.startActivity(settingsIntent)
    }

    @JavascriptInterface
    fun debug(message:String){
        Log.d(TAG, message)
    }

    fun hasVibrator(call: MethodCall, result: Result){
        result.success(vibrator.hasVibrator())
    }

    fun vibrate(call: MethodCall, result: Result){
        // The first argument is read as milliseconds, for example "200" gives 200; a non-numeric
        // value throws and reaches the handler's error result.
        val duration = call.arguments[0].toLong()
        if(vibrator.hasVibrator()) {
            vibrator.vibrate(duration)
        }
        // Reports success even when the device has no vibrator.
        result.success()
    }

    suspend fun wakeLock(call: MethodCall, result: Result) {
        // Only the text "true" enables the flag, in any letter case; any other value disables it.
        val wakeLockEnabled = call.arguments[0].toLowerCase() == "true"
        val activity = GlobalService.getInstance()?.foregroundActivity

        if (activity == null) {
            Log.w(TAG, "Failed to get foreground activity.")
            result.error("WakeLockFailed", "Failed to get foreground activity.")
            return
        }
        val activityPrevious = GlobalService.getInstance()?.foregroundActivity
        val wakeLockAlreadyEnabled : Boolean
        if (activityPrevious == null) {
            wakeLockAlreadyEnabled = false
            Log.w(TAG, "Failed to get foreground activity.")
        } else {
            val window = activityPrevious.window
            // Reads whether FLAG_KEEP_SCREEN_ON is already set, so the flag is added or cleared
            // only when the requested state differs. For example, enabling when the flag is
            // already set leaves the window unchanged.
            wakeLockAlreadyEnabled = (window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
        }
        if (wakeLockEnabled) {
            if (!wakeLockAlreadyEnabled) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } else {
            if (wakeLockAlreadyEnabled) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        result.success()
    }

    suspend fun beep(call: MethodCall, result: Result){
        try {
            // A new generator is made for each beep on the music stream at volume 100.
            val toneGen1 = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            try {
                toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, 150)
                // Success is reported as soon as the tone starts. The 150 ms delay matches the
                // tone length, so the tone can finish before release.
                result.success()
                delay(150)
            } finally {
                // The finally block frees the generator even if the coroutine is cancelled during
                // the delay.
                toneGen1.release()
            }
        } catch (e: Exception) {
            // A failure to create or start the generator is only logged.
            Log.e(TAG, "Failed to play notification.")
        }
    }
}
