/*
 * Drives NativeUI (UiPlatformHandler) as the page would and checks the native effects. The test
 * covers back handling, rotation, language strings, the QR scan, starting other apps, and
 * invokeMethod calls for wake lock, vibration and beep, which are answered through
 * onNativeComplete. Several steps call AppHost.idle before reading rig.calls, so pending work has
 * run before the page's calls are counted. The rig is closed after the test.
 */
package com.drabetec.link

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import com.drabetec.AppHost
import com.drabetec.link.services.GlobalService
import com.drabetec.link.ui.hybrid.QrScanningActivity
import com.drabetec.link.ui.hybrid.platform.UiPlatformHandler
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import valderex.com.au.stages1.R

@RunWith(RobolectricTestRunner::class)
class UiTest {
    private val rig = LinkRig()
    private val page = rig.page
    private val ui = rig.bridge("NativeUI") as UiPlatformHandler

    @After
    fun close() = rig.close()

    /**
     * As for every invokeMethod answer, each call needs its own id, since completion returns the
     * first completion found for the id.
     */
    private fun invoke(id: String, method: String, vararg args: String): String {
        ui.invokeMethod(id, method, arrayOf(*args))
        return AppHost.waitFor { rig.completion(id) }
    }

    /**
     * nextStartedActivity takes the intent off Robolectric's record. Each check therefore sees the
     * intent started by the call just before it.
     */
    private fun nextStarted(): Intent = shadowOf(AppHost.application).nextStartedActivity

    @Test
    fun pageDrivesTheNativeUi() {
        assertEquals("1.0" to "1", ui.version() to ui.versionCode())

        // back goes to the page while it holds it, else the app moves to the background
        ui.backDisabled()
        page.onBackPressed()
        ui.backAllowed()
        page.onBackPressed()
        AppHost.idle()
        // The first press, with back disabled, reaches the page; the second, after backAllowed,
        // does not, which leaves exactly one call.
        assertEquals(1, rig.calls("onBackPressed").size)

        // the phone turns: the page rotates only while it allows it
        ui.enableRotation()
        page.onOrientationChanged(Configuration.ORIENTATION_LANDSCAPE)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.requestedOrientation)
        ui.disableRotation()
        page.onOrientationChanged(Configuration.ORIENTATION_PORTRAIT)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.requestedOrientation)
        AppHost.idle()
        // Across both turns, the page receives one orientationChanged call, and its argument is
        // false.
        assertEquals(listOf("false"), rig.calls("orientationChanged"))

        // the markup for an apostrophe and a line break becomes those characters
        ui.languageStrings("{\"qrscan_prompt\":\"It\\\\'s here\\\\nScan\"}")
        assertEquals("It's here\nScan", GlobalService.instance!!.getLanguageString(GlobalService.LanguageStringKey.qrscan_prompt))

        // language strings reach the native screens; the QR scan answers the page
        ui.languageStrings("{\"qrscan_prompt\":\"Point at the code\",\"no_such_string\":\"x\"}")
        assertEquals("Point at the code", GlobalService.instance!!.getLanguageString(GlobalService.LanguageStringKey.qrscan_prompt))
        ui.requestQrScan()
        val scan = AppHost.openStartedActivity() as QrScanningActivity
        assertEquals("Point at the code", scan.findViewById<TextView>(R.id.scanner_text)!!.text.toString())
        // a cancelled camera prompt hands back no permissions
        shadowOf(AppHost.application).denyPermissions(Manifest.permission.CAMERA)
        scan.onRequestPermissionsResult(5, arrayOf(), intArrayOf())
        // Denied camera permission shows a toast with the feature_not_supported language string.
        assertEquals(GlobalService.instance!!.getLanguageString(GlobalService.LanguageStringKey.feature_not_supported), ShadowToast.getTextOfLatestToast())
        // A scanned code finishes the activity. Handing its result back to the page forwards the
        // text to scannedQRcode.
        scan.handleResult(Result("PAIR:1234", null, null, BarcodeFormat.QR_CODE))
        assertTrue(scan.isFinishing)
        shadowOf(page).receiveResult(scan.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        AppHost.idle()
        assertEquals(listOf("PAIR:1234"), rig.calls("scannedQRcode"))

        ui.launchSystemBrowser("example.com/route")
        nextStarted().let { assertEquals(Intent.ACTION_VIEW to "http://example.com/route", it.action to it.dataString) }
        ui.showAppStore()
        // The store listing opens in the com.android.vending package, with the app's id as the id
        // query parameter.
        nextStarted().let { assertEquals("com.android.vending" to "valderex.com.au.stages1", it.`package` to it.data!!.getQueryParameter("id")) }
        ui.showNativeBleSettings()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStarted().action)

        assertEquals("null, null", invoke("1", "wakeLock", "true"))
        // wakeLock true sets FLAG_KEEP_SCREEN_ON on the window, and false clears it again.
        assertTrue(page.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        invoke("2", "wakeLock", "false")
        assertEquals(0, page.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals("true, null", invoke("3", "hasVibrator"))
        invoke("4", "vibrate", "250")
        assertEquals(250L, shadowOf(page.getSystemService(Vibrator::class.java)).milliseconds)
        // A duration that is not a number answers with InvokeMethodError.
        assertTrue(invoke("5", "vibrate", "soon").contains("InvokeMethodError"))
        invoke("6", "beep")
        // beep plays a tone of 150 ms.
        assertEquals(150, ShadowToneGenerator.getPlayedTones().last().duration().toMillis())
        // A method name the handler does not know answers with "Not yet implemented".
        assertTrue(invoke("7", "fly").contains("Not yet implemented"))

        ui.finish()
        assertTrue(page.isFinishing)
    }
}
