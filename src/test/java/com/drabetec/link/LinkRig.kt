package com.drabetec.link

import com.drabetec.AppHost
import com.drabetec.link.api.UserManager
import com.drabetec.link.services.GlobalService
import com.drabetec.link.ui.hybrid.HybridPageActivity
import com.drabetec.stubs.cloud.CloudStandIn
import net.valderex.services.users.VUser
import org.apache.commons.lang3.StringEscapeUtils

/** The cloud stand-in holding one rider, and the app started from its launcher. */
class LinkRig {
    /**
     * Property initializers run top to bottom, so the cloud holds the rider before the app is
     * launched.
     */
    val cloud: CloudStandIn = AppHost.startCloud()
    val rider: VUser = cloud.addUser(EMAIL, PASSWORD, VUser().apply { email = EMAIL; firstname = "Ann" })
    val page: HybridPageActivity = AppHost.start()

    fun bridge(name: String) = AppHost.bridge(page, name)

    fun login(password: String = PASSWORD): Boolean = AppHost.signIn(page, cloud, EMAIL, password)

    /** Waits until the app's task scheduler has run what it had queued (idle on two looks in a row). */
    fun settle() {
        // One idle look can fall between one task ending and the next being queued. Two idle looks
        // in a row are needed to call the scheduler settled.
        var idleBefore = false
        AppHost.waitFor {
            val scheduler = GlobalService.instance!!.taskScheduler!!
            val idle = scheduler.queue.isEmpty() && scheduler.running_task.get() == null
            (idle && idleBefore).also { idleBefore = idle }.takeIf { it }
        }
    }

    /** What the page was handed through [function], decoded from its quoted argument. */
    fun calls(function: String): List<String> = AppHost.scripts.filter { it.startsWith("$function('") }
            .map { StringEscapeUtils.unescapeEcmaScript(it.substring(function.length + 2, it.length - 2)) }

    /** The result and error the page got for the invokeMethod call [callbackId]. */
    fun completion(callbackId: String): String? = AppHost.scripts.firstOrNull { it.startsWith("onNativeComplete('$callbackId',") }
            ?.let { it.substring("onNativeComplete('$callbackId',".length, it.length - 1) }

    /** Signs out (the token lives on in TPClient), then ends the app and the cloud. */
    fun close() {
        // The service can be gone if the app has already stopped; sign-out is skipped then.
        if (GlobalService.instance != null) UserManager.get()?.logout()
        AppHost.stop(page)
        cloud.stop()
    }

    companion object {
        const val EMAIL = "ann@mail.example"
        const val PASSWORD = "pedal-on"
    }
}
