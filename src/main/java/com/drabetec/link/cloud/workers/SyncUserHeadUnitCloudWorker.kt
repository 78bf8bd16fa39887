/*
 * Reconciles a Dash device's local settings with its head-unit record in the cloud. run() checks
 * for cancellation, a serial, a ready client and a logged-in user, then fetches the remote record,
 * fills in missing dependency build numbers and compares it field by field with the device. If
 * anything differs, it builds a record from device values, posts it once, fetches the record again
 * and copies the name, workout days, firmware update and sync time back into the device before
 * saving. Progress goes to DeviceState as it runs and ends with a reset to idle.
 */
package com.drabetec.link.cloud.workers

import android.content.Context
import android.util.Log

import com.drabetec.utils.TAG
import com.google.gson.reflect.TypeToken
import com.drabetec.link.api.UserManager
import com.drabetec.link.device.Dash
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.tasks.tasks.workers.cloud.AbstractCloudWorker

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max

import net.valderex.services.users.headunit.VUserHeadunit

import valderex.com.au.api.TPClient

class SyncUserHeadUnitCloudWorker(val device:Dash) : AbstractCloudWorker() {
    /**
     * Only checked on entry to run(), so a cancel during a running pass takes effect on the next
     * call.
     */
    val cancelled = AtomicBoolean(false)

    companion object {}

    override fun cancel() {
        cancelled.set(true)
    }

    /**
     * Returns the record only for HTTP 200 with a non-null result; any other code or an
     * IOException gives null, so a missing record and a failed request look the same to callers.
     */
    fun getUserHeadunit(userId:Long):VUserHeadunit? {
        var userHeadunit:VUserHeadunit? = null

        val retGenericTypeToken = object : TypeToken<VUserHeadunit>() {}
        try {
            val tpResponse = TPClient.SINGLETON.doGet<VUserHeadunit>(retGenericTypeToken.type, String.format("/rest/users/headunits/get/%d/%d/%s", userId, device.manufacturerId, device.serial))
            if(tpResponse.code == 200 && null != tpResponse.result) {
                userHeadunit = tpResponse.result as VUserHeadunit
            }
        } catch (e: IOException) {
            Log.e(TAG, String.format("Failed to query for headunit record"), e)
        }

        return userHeadunit
    }

    /**
     * Returns false while a precondition is unmet (no serial, client not ready, no user id), and
     * true once the pass has finished or been cancelled.
     */
    override fun run(context: Context, state:DeviceState): Boolean {
        // Give up if cancelled
        if (cancelled.get()) {
            return true
        }

        // Do nothing until the device has been assigned its serial
        if(null == device.serial) {
            return false
        }

        if(!TPClient.SINGLETON.ready()) // Not logged in
        {
            return false
        }

        val user = UserManager.SINGLETON?.user
        if(user?.id == null) {
            return false
        }

        state.update(device, DeviceState.TaskType.config, taskState = DeviceState.TaskState.processing, progress = 30)

        // The !! holds because the check above returned early on a null id.
        val userHeadunitRemote = getUserHeadunit(user.id!!)

        if(userHeadunitRemote?.fwUpdate?.dash?.dependencies != null) {

            // A stm dependency without a build number takes its api_version as the build.
            if(userHeadunitRemote.fwUpdate?.dash?.dependencies?.stm != null && userHeadunitRemote?.fwUpdate?.dash?.dependencies?.stm?.build == null) {
                userHeadunitRemote.fwUpdate?.dash?.dependencies?.stm?.build = userHeadunitRemote?.fwUpdate?.dash?.dependencies?.stm?.api_version
            }

            if (userHeadunitRemote.fwUpdate?.dash?.dependencies?.lang?.build == null) {
                try {
                    // A lang version of "12" gives build 12; a null lang or a version such as
                    // "1.2" throws, and the catch leaves build null after logging.
                    userHeadunitRemote.fwUpdate!!.dash!!.dependencies!!.lang!!.build =
                        userHeadunitRemote.fwUpdate!!.dash!!.dependencies!!.lang!!.version.toInt()
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to set cloud.fwUpdate.dash.dependencies.lang.build")
                }
            }
        }

        // Does this user-headunit even need to be updated...
        var userHeadunitRemoteDirty = true
        userHeadunitRemote?.apply {
            // The flag starts true, so with no remote record the unit is always posted. This line
            // resets it from the version comparison, and every later mismatch can only set it back
            // to true.
            userHeadunitRemoteDirty = !(swVersion == device.fwVersion)

            // We have new firmware dependancies
            if(fwUpdate != null && device.fwUpdate == null) {
                userHeadunitRemoteDirty = true
            }

            if(!(build == device.build)) {
                userHeadunitRemoteDirty = true
            }

            if(!(lastSyncTs == device.lastConfigSync)) {
                userHeadunitRemoteDirty = true
            }

            if(!(name == device.name)) {
                userHeadunitRemoteDirty = true
            }

            if(!(workoutDays == device.workoutDays)) {
                userHeadunitRemoteDirty = true
            }

            // Cloud offers a newer firmware build than the device's whole build number
            if(device.build != null && fwUpdate != null && fwUpdate!!.build != null && device.build!!.toInt() < fwUpdate!!.build!!) {
                userHeadunitRemoteDirty = true
            }

            if(!(product == device.product)) {
                userHeadunitRemoteDirty = true
            }

            if(!(model == device.model)) {
                userHeadunitRemoteDirty = true
            }
        }

        if(!userHeadunitRemoteDirty) {
            // Nothing differs, so pending local edit bits are dropped and nothing is posted.
            device.dirtyMask = 0 // Clear user changes
            return true
        }

        // If this is a new unit, then the necessary values will be null
        val newUserHeadunit = VUserHeadunit()

        newUserHeadunit.manufacturerId = device.manufacturerId
        newUserHeadunit.serial = device.serial
        newUserHeadunit.swVersion = device.fwVersion
        newUserHeadunit.build = device.build
        device.product?.let {
            newUserHeadunit.product = it
        }
        device.model?.let {
            newUserHeadunit.model = it
            // Derive the product from the model when the device did not report one
            if (device.product == null) {
                // With no product reported, model "L10" gives "dash", "" and "D1" give null, and
                // any other model gives "Dash".
                newUserHeadunit.product = when (it) {
                    "L10" -> "dash"
                    "" -> null
                    "D1" -> null
                    else -> "Dash"

                }
            }
        }

        newUserHeadunit.hwVersion = device.hwVersion
        newUserHeadunit.hwBuild = device.hwBuild

        // Keep the newer of the local and cloud sync timestamps
        if(userHeadunitRemote?.lastSyncTs != null) {
            // With a local sync time of 1000 and a remote one of 1500, 1500 is posted.
            newUserHeadunit.lastSyncTs = max(device.lastConfigSync, userHeadunitRemote!!.lastSyncTs!!)
        } else {
            newUserHeadunit.lastSyncTs = device.lastConfigSync
        }

        // Only send the name if the local user changed it
        if(userHeadunitRemote != null) {

            // Bit 1 of dirtyMask marks a local name edit and bit 2 a workout-days edit. Without
            // the bit, the field stays null in the posted body.
            if(device.dirtyMask != null && (device.dirtyMask!!.and(1)) > 0) {
                newUserHeadunit.name = device.name
            }
        } else { // always update
            newUserHeadunit.name = device.name
        }

        when(userHeadunitRemote) {
            null -> newUserHeadunit.workoutDays = device.workoutDays
            else -> {
                if(device.dirtyMask != null && (device.dirtyMask!!.and(2)) > 0) {
                    newUserHeadunit.workoutDays = device.workoutDays
                }
            }
        }

        var posted = false
        // The loop body runs at most once: a successful post breaks out with posted set, and any
        // other outcome leaves through break@proc.
        proc@ while(true) {
            val retGenericTypeToken = object : TypeToken<VUserHeadunit>() {}
            try {
                val tpResponse = TPClient.SINGLETON.doPost<VUserHeadunit>(retGenericTypeToken.type, newUserHeadunit,
                        String.format("/rest/users/headunits/set/%d/%d/%s", user.id, device.manufacturerId, device.serial))
                if (tpResponse.code == 200 && null != tpResponse.result) {
                    device.markIgnorePushNotificationsUntil()
                    posted = true
                    break
                }

            } catch (e: IOException) {
                Log.e(TAG, String.format("Failed to query for headunit record"), e)
            }
            // Yes, it failed and we don't do anything about it...
            break@proc
        }

        // Retrieve from cloud
        val headunit = getUserHeadunit(user.id!!)
        state.update(device, DeviceState.TaskType.config, taskState = DeviceState.TaskState.processing, progress = 60)

        headunit?.also {
            // Local name and workout edits are kept until they have been posted
            if (posted || (device.dirtyMask ?: 0).and(3) == 0) {
                device.name = it.name
                device.dirtyMask = 0
                device.workoutDays = it.workoutDays
            }
            device.fwUpdate = it.fwUpdate
            // Stores the newer of the posted and remote sync times, with a missing one counted as
            // 0.
            device.lastConfigSync = max(newUserHeadunit.lastSyncTs ?: 0L, userHeadunitRemote?.lastSyncTs ?: 0L)
            DeviceManager.getInstance().saveDevices()
            state.update(device, DeviceState.TaskType.config, taskState = DeviceState.TaskState.processing, progress = 90)
        }

        // Completion is reported even when the refetch returned null.
        state.update(device, DeviceState.TaskType.config, taskState = DeviceState.TaskState.completed, progress = 100)

        Thread.sleep(100)
        state.update(device, DeviceState.TaskType.idle, taskState = DeviceState.TaskState.idle, progress = -1)
        return true
    }
}
