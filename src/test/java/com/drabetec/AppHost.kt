package com.drabetec

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import com.drabetec.link.api.UserManager
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.services.GlobalService
import com.drabetec.link.ui.hybrid.HybridPageActivity
import com.drabetec.link.ui.hybrid.platform.AuthPlatformHandler
import com.drabetec.stubs.cloud.CloudStandIn
import valderex.com.au.utils.Config
import com.drabetec.link.ui.hybrid.platform.PlatformHandler
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.BindException
import java.nio.file.Files
import java.time.Duration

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
        // Scripts and created services from an earlier app in the same JVM are cleared, so each
        // start begins empty.
        PageShadow.scripts.clear()
        running.clear()
        // a new process: no device manager until the app's service makes one
        DeviceManager._instance = null
        // a binding to one of the app's services connects under that service's name (with a plain binder)
        val services = application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_SERVICES).services
        // services is null when the manifest declares none, and the !! then fails the start.
        for (info in services!!) {
            val component = ComponentName(application.packageName, info.name)
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, Binder())
        }
        // Null when the manifest declares no launcher activity.
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).create()
        // startService calls from the launcher activity only queue intents; the services are
        // created here, before the main looper runs.
        serveStartedServices()
        idle()
        // The launcher activity must start HybridPageActivity next, or the cast fails.
        val hybrid = openStartedActivity() as HybridPageActivity
        loadPage(hybrid)
        return hybrid
    }

    /**
     * Class names of the services created so far; start() clears it, so each app start creates
     * them again.
     */
    private val running = HashSet<String>()

    /** Creates and starts each service the app asked for since the last call, once: a running service is left as it is. */
    fun serveStartedServices() {
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: return
            val name = intent.component!!.className
            // A repeated start for a running service is dropped, so neither onCreate nor
            // onStartCommand runs again for it.
            if (!running.add(name)) continue
            val cls = Class.forName(name) as Class<Service>
            // No flags, start id 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }

    /** Opens the next activity the app started. */
    fun openStartedActivity(): Activity {
        val intent: Intent = shadowOf(application).nextStartedActivity!!
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start, postCreate, resume and visible in turn.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** What the page's script does when loaded: each bridge's initialised(). */
    fun loadPage(activity: HybridPageActivity) {
        // Bridges are told in BRIDGES order, and queued main-thread work runs only after all of
        // them.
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
            // the clock follows real time while waiting, so delayed posts on the app's own threads run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Checked after each 20 ms step, so a condition that is already true returns after one
            // step.
            condition()?.let { return it }
            // Tested after the condition, so the condition gets one last try past the deadline.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out after ${seconds}s")
            Thread.sleep(20)
        }
    }

    fun filesDir(): File = application.filesDir

    /**
     * Starts the cloud stand-in. The app speaks plain http to a host whose port holds "8080" (TPClient), so it takes the
     * first free such port (test runs on one machine may hold some).
     */
    fun startCloud(): CloudStandIn = listOf(18080, 28080, 38080, 48080, 58080).firstNotNullOf { port ->
        try { CloudStandIn.start(Files.createTempDirectory("cloud").toFile(), port) } catch (e: BindException) { null }
    }

    /** Signs in through NativeAuth as the page does, at [cloud], as a rider the cloud was given. */
    fun signIn(page: HybridPageActivity, cloud: CloudStandIn, username: String, password: String): Boolean =
            (bridge(page, "NativeAuth") as AuthPlatformHandler).login(username, password, cloud.baseHost)

    /**
     * Ends the app as Android would: its page and service are destroyed, its devices closed; what the app keeps in
     * statics goes with the process, so the next test starts a fresh app.
     */
    fun stop(page: HybridPageActivity?) {
        // the service first: the page's onDestroy lets go of it
        GlobalService.instance?.onDestroy()
        page?.let { androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) }
        // Closed after the service and the page are gone.
        DeviceManager._instance?._close()
        Config.SINGLETON = null
        // The field is private, so it is cleared by reflection; renaming it makes this throw
        // NoSuchFieldException.
        UserManager::class.java.getDeclaredField("SINGLETON").apply { isAccessible = true }.set(null, null)
    }
}
