package com.drabetec

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import com.drabetec.link.ui.hybrid.HybridPageActivity
import com.drabetec.link.ui.hybrid.platform.PlatformHandler
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Plays the part of Android and of the WebView around the app under Robolectric: launches the
 * launcher activity named in the manifest, creates the services the app starts, opens the
 * activities it starts, and does what the bundled page (assets/www/index.html) does once loaded:
 * tells each native bridge that the page is ready.
 */
object AppHost {
    /** The bridges the page names, as in assets/www/index.html. */
    val BRIDGES = listOf("NativeUI", "NativeAuth", "NativePersistence", "NativeDashFileCache", "NativeHttp",
            "NativeDevice", "NativeDashCompanion", "NativeSmartBike")

    val application: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the app as a user's tap on its icon would and returns the page activity. */
    fun start(): HybridPageActivity {
        PageShadow.scripts.clear()
        // a binding to one of the app's services connects under that service's name (with a plain binder)
        val services = application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_SERVICES).services
        for (info in services!!) {
            val component = ComponentName(application.packageName, info.name)
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, Binder())
        }
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).create()
        serveStartedServices()
        idle()
        val hybrid = openStartedActivity() as HybridPageActivity
        loadPage(hybrid)
        return hybrid
    }

    /** Creates and starts each service the app asked for since the last call. */
    fun serveStartedServices() {
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: return
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }

    /** Opens the next activity the app started. */
    fun openStartedActivity(): Activity {
        val intent: Intent = shadowOf(application).nextStartedActivity!!
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** What the page's script does when loaded: each bridge's initialised(). */
    fun loadPage(activity: HybridPageActivity) {
        for (name in BRIDGES) bridge(activity, name).initialised()
        idle()
    }

    fun bridge(activity: HybridPageActivity, name: String): PlatformHandler =
            shadowOf(activity.webView).getJavascriptInterface(name) as PlatformHandler

    /** Every script the app has handed to the page since the app started (PageShadow keeps them). */
    val scripts: List<String> get() = PageShadow.scripts

    /** The arguments of the calls the app made to the page's function [function], in order. */
    fun callsTo(function: String): List<String> =
            scripts.filter { it.startsWith("$function('") }.map { it.substring(function.length + 2, it.length - 2) }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread until [condition] answers non-null, for at most [seconds]. */
    fun <T> waitFor(seconds: Int = 20, condition: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            condition()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out after ${seconds}s")
            Thread.sleep(20)
        }
    }

    fun filesDir(): File = application.filesDir
}
