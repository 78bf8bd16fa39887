package com.drabetec.dash2

import android.Manifest
import com.drabetec.AppHost
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.dash2.ui.hybrid.platform.DashPlatformHandler
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.services.GlobalService
import com.drabetec.link.ui.hybrid.HybridPageActivity
import com.drabetec.stubs.cloud.CloudStandIn
import com.drabetec.stubs.devices.Dash2StandIn
import net.valderex.services.users.VUser
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import valderex.com.au.utils.Config

/**
 * The app as a rider has it: started from its icon, signed in (through the page's NativeAuth) to
 * the cloud stand-in, with a Dash v2 head unit stand-in in reach of the phone.
 */
class Dash2Rig {
    val cloud: CloudStandIn = AppHost.startCloud()
    val user: VUser = cloud.addUser("rider@example.com", "secret", VUser().apply { email = "rider@example.com" })
    val dash = Dash2StandIn("C4:64:E3:00:12:34")
    var page: HybridPageActivity? = null
    /**
     * Looked up again on each use. It needs start() first, because page is null until then.
     */
    val companion get() = AppHost.bridge(page!!, "NativeDashCompanion") as DashPlatformHandler
    val mac get() = dash.address
    val control get() = DeviceManager.instance.getControl(mac) as Dash2DeviceControl

    fun start(): Dash2Rig {
        cloud.domain = "drabetec"
        // Location permissions are granted before the page starts, because Android ties BLE
        // scanning to them.
        shadowOf(AppHost.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // The head unit is running before the app starts, so it is in reach from the first scan.
        dash.start()
        page = AppHost.start()
        Config.SINGLETON.set("server", cloud.baseHost)
        assertTrue(AppHost.signIn(page!!, cloud, "rider@example.com", "secret"))
        return this
    }

    /** Scans as the page does and pairs with the PIN the head unit shows; returns once it is connected. */
    fun pair(): Dash2Rig {
        companion.invokeMethod("scan", "startBleScan", arrayOf())
        // Matches on the prefix alone, so any completion of 'scan' will do.
        AppHost.waitFor { scripts("onNativeComplete('scan'").firstOrNull() }
        dash.advertise()
        companion.invokeMethod("pair", "pairDevice", arrayOf(mac, "{}"))
        // Uses the PIN the head unit is showing at this moment.
        companion.pairingCode(mac, "code", AppHost.waitFor { dash.pin })
        AppHost.waitFor { scripts("onNativeComplete('pair',null, null)").firstOrNull() }
        AppHost.waitFor { (control.device.isConnected && dash.subscriptions.size == 3).takeIf { it } }
        return this
    }

    /** Waits until the syncs a connection starts are done and the app's task scheduler is idle. */
    fun settle(): Dash2Rig {
        // Waits for at least four END sync statuses from the head unit.
        AppHost.waitFor { dash.syncStatus.count { it.syncAction == SyncStatusMessage.SyncAction.END }.takeIf { it >= 4 } }
        val scheduler = GlobalService.instance!!.taskScheduler!!
        // Needs both an empty queue and no running task; either check alone could pass between two
        // tasks.
        AppHost.waitFor { (scheduler.queue.isEmpty() && scheduler.running_task.get() == null).takeIf { it } }
        return this
    }

    fun scripts(prefix: String) = AppHost.scripts.filter { it.startsWith(prefix) }

    /**
     * Stops in reverse order of start: head unit, then page, then cloud.
     */
    fun close() {
        dash.stop()
        AppHost.stop(page)
        cloud.stop()
    }
}
