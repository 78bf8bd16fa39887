/*
 * Synchronizes settings between a Dash2 head unit, the local database and the signed-in user's
 * profile, and reports progress through DeviceState. run stores the state, delegates to process,
 * and turns any exception into an error on the connecting task and a false result. process loads
 * or creates the device's Sync record and checks for a factory reset from the head unit's setup
 * time. It then caches incoming profile and setting changes, rebuilds the stored power and
 * heart-rate zones from the profile's percentage zones, and pushes filtered cached changes over
 * BLE. Progress goes 10, 50, 90, then completed at 100, after which two cloud tasks are scheduled.
 */
package com.drabetec.dash2.workers

import android.content.Context
import android.graphics.Color
import android.util.Log

import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.ble.commands.ApiException
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.dash2.database.DoesNotExistException
import com.drabetec.dash2.database.android.Sync
import com.drabetec.dash2.database.model.HeartRateZone
import com.drabetec.dash2.database.model.PowerZone
import com.drabetec.dash2.database.model.UserThresholdHeartRateSetting
import com.drabetec.dash2.database.model.UserThresholdPowerSetting
import com.drabetec.dash2.protobuf.Model
import com.drabetec.dash2.utils.CONFIG_SET
import com.drabetec.dash2.utils.filter
import com.drabetec.dash2.utils.isEmpty
import com.drabetec.link.api.UserManager
import com.drabetec.link.cloud.tasks.SyncConfigCloudTask
import com.drabetec.link.cloud.tasks.SyncUserHeadUnitCloudTask
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.workers.DashSyncDeviceWorker
import com.drabetec.link.services.GlobalService

import com.drabetec.utils.TAG
import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

/**
 * Runs as a DashSyncDeviceWorker of sync type SETTINGS; deviceControl supplies the database, BLE
 * control and change cache that process works on.
 */
class SyncConfigDeviceWorker(override val deviceControl: Dash2DeviceControl) :
    DashSyncDeviceWorker(deviceControl, SyncStatusMessage.SyncType.SETTINGS) {

    override suspend fun run(context: Context, state: DeviceState): Boolean {
        // Must be assigned before process runs, because every progress update in process goes
        // through this.state.
        this.state = state

        try {
            return process()
        } catch (e: ApiException) {
            state.update(
                deviceControl.device,
                DeviceState.TaskType.connecting,
                null,
                DeviceState.TaskState.error,
                null
            )

            // An ApiException caused by a cancellation is logged only as a warning, but the result
            // is still false and the task is still marked as error.
            when (e.cause) {
                is CancellationException -> Log.w(TAG, "Worker cancelled")
                else -> Log.e(TAG, "Worker failed", e)
            }

            return false
        } catch (e: CancellationException) {
            Log.w(TAG, "Worker cancelled")
            state.update(
                deviceControl.device,
                DeviceState.TaskType.connecting,
                null,
                DeviceState.TaskState.error,
                null
            )

            return false
        } catch (e: Exception) {
            Log.e(TAG, "Worker failed", e)
            state.update(
                deviceControl.device,
                DeviceState.TaskType.connecting,
                null,
                DeviceState.TaskState.error,
                null
            )

            return false
        }
    }

    /**
     * Returns true both on success and when canSyncDevice refuses, so an unsupported API version
     * looks finished rather than failed to the caller; exceptions propagate to run.
     */
    suspend fun process(): Boolean {
        if(!canSyncDevice()) {
            Log.w(TAG, "Dash API is newer than app supports. Exiting.")
            return true
        }

        val type = Model.ModelType.ALL
        // Use the stored device sync record, creating an empty one if none exists yet
        val sync = try {
            Sync.getBySourceId(deviceControl.database, deviceControl.device.mac)
        } catch (e: DoesNotExistException) {
            val now = System.currentTimeMillis()
            val syncBuilder = Sync.Builder()
            syncBuilder.sourceId = deviceControl.device.mac
            syncBuilder.setModelType(type.number)
            syncBuilder.createdAt = now
            syncBuilder.updatedAt = 0L
            syncBuilder.lastSeq = 0L
            val newSync = syncBuilder.build()
            newSync.save(deviceControl.database, false)
            newSync
        }
        // lastSeq is forced to -1 on every run, including for a freshly created record, so
        // getProfileAndSettingChanges receives -1 unless a factory reset below sets it to 0.
        sync.lastSeq = -1

        val localSync = deviceControl.getLastSyncFromLocal(Model.ModelType.ALL)

        // The reset check compares setupTime with sync.updatedAt in milliseconds. For example,
        // updatedAt 1,000,000 and setupTime 1,400,000 differ by 400,000, which is over 300,000, so
        // a reset is assumed; a record with updatedAt 0 skips that comparison.
        val setupTime = deviceControl.bleControl.getSetupTime()

        // If setup time is essentially 0 it's a factory reset
        var factoryReset = setupTime == 0L

        // A setup time more than five minutes after the last device sync also means a reset
        if (!factoryReset && sync.updatedAt != 0L) factoryReset = setupTime - sync.updatedAt > 300000

        state.update(
            deviceControl.device,
            DeviceState.TaskType.config,
            null,
            DeviceState.TaskState.reading,
            null,
            10
        )

        // A reset zeroes the sequence on both records before updateSync stores the new sequence
        // values.
        if (factoryReset) {
            Log.w(TAG, "Factory reset detected.")
            //Get the full sync
            sync.lastSeq = 0
            localSync.lastSeq = 0
        }

        //Get and apply and cloud specific changes
        val changes = deviceControl.getProfileAndSettingChanges(sync.lastSeq)
        deviceControl.putCacheChanges(changes)
        // Listeners are told about the sync here only when changes arrived; updateSync then stores
        // changes.lastSeq on the device record.
        if (!changes.isEmpty()) deviceControl.notifyDeviceSynced()
        deviceControl.updateSync(sync, changes.lastSeq)

        state.update(
            deviceControl.device,
            DeviceState.TaskType.config,
            null,
            DeviceState.TaskState.reading,
            null,
            50
        )

        // The power block runs only if the user has thresholdWatts, power zones and a
        // modifiedTime; otherwise the stored power setting is not touched. The setting is always
        // read and written under id "0".
        val user1 = UserManager.get()?.user
        user1?.atts?.thresholdWatts?.let { newFtp ->
            user1.zones?.pwr?.let { pwrZones ->
                user1.modifiedTime?.let { updatedAt ->
                    val ut = UserThresholdPowerSetting.getById(
                        deviceControl.database,
                        "0"
                    )

                    val builder = UserThresholdPowerSetting.UserThresholdPowerSettingBuilder(ut)

                    // Profile FTP is adopted only when the stored method is not FTP_AUTO_ZONES and
                    // the profile is newer than the setting; otherwise zones are scaled by the
                    // stored ftp.
                    val ftp: Int = if (ut.powerMethod != Model.PowerMethod.FTP_AUTO_ZONES && updatedAt > ut.updatedAt) {
                        builder.sport = Model.Sport.SPORT_RIDE
                        builder.ftp = newFtp
                        builder.setUpdatedAt(updatedAt)

                        newFtp
                    } else ut.ftp

                    //clear out the zones that we are replacing
                    builder.zones.clear()

                    //get the zones that we are not replaces
                    ut.zones.filter { zone -> (zone.method != Model.PowerMethod.FTP_LINK_ZONES) }.forEach(builder.zones::add)

                    // Holds only the newly built link zones, so they can be compared with the
                    // stored FTP_LINK_ZONES entries after the loop.
                    val powerZones: MutableList<PowerZone> = ArrayList()
                    var index = 1
                    var lowerLimit = 0

                    // Zones are numbered from 1 in list order. Only zone 1 takes its lower limit
                    // from min; each later zone starts one above the previous upper limit, so the
                    // profile's later min values are ignored. Example: ftp 250 and zone 1 max 55
                    // give upper round(137.5)=138, and zone 2 starts at 139. A missing min or max
                    // gives 0.
                    pwrZones.forEach { vUserPwrZone ->
                        val powerZoneBuilder = PowerZone.PowerZoneBuilder()

                        powerZoneBuilder.name = vUserPwrZone.name
                        powerZoneBuilder.number = index++

                        if (powerZoneBuilder.number == 1) powerZoneBuilder.lowerLimit = vUserPwrZone.min?.let { (it.toDouble() / 100f * ftp).roundToInt() } ?: 0
                        else powerZoneBuilder.lowerLimit = lowerLimit

                        powerZoneBuilder.upperLimit = vUserPwrZone.max?.let { (it.toDouble() / 100f * ftp).roundToInt() } ?: 0
                        lowerLimit = powerZoneBuilder.upperLimit + 1

                        // Color.parseColor throws IllegalArgumentException on an unparseable
                        // colour string, which ends the run through run's general handler with
                        // false.
                        powerZoneBuilder.color = Color.parseColor(vUserPwrZone.colour)
                        powerZoneBuilder.userThresholdId = builder.id
                        powerZoneBuilder.method = Model.PowerMethod.FTP_LINK_ZONES

                        val record = powerZoneBuilder.build()

                        builder.zones.add(record)

                        powerZones.add(record)
                    }

                    //check to see if we added or removed anything
                    if (powerZones != ut.zones.filter { zone -> (zone.method == Model.PowerMethod.FTP_LINK_ZONES) }) {
                        //check for updated
                        builder.setUpdatedAt(if (updatedAt > ut.updatedAt) updatedAt else System.currentTimeMillis())
                    }

                    // Saved whether or not anything changed. updatedAt is bumped only when the
                    // rebuilt link zones differ from the stored ones, using the profile time if
                    // newer, else the current time.
                    builder.build().save(deviceControl.database, false)
                }
            }
        }


        // Mirrors the power block using thresholdBpm, bpm zones and the FTHR methods, with the
        // same id "0" lookup and the same rules for zone limits and updatedAt.
        val user2 = UserManager.get()?.user

        user2?.atts?.thresholdBpm?.let { newFthr ->
            user2.zones?.bpm?.let { bpmZones ->
                user2.modifiedTime?.let { updatedAt ->
                    val uthr = UserThresholdHeartRateSetting.getById(
                        deviceControl.database,
                        "0"
                    )

                    val builder = UserThresholdHeartRateSetting.UserThresholdHeartRateSettingBuilder(
                        uthr
                    )

                    // Profile FTHR is adopted only when the method is not FTHR_AUTO_ZONES and the
                    // profile is newer; otherwise the stored fthr scales the zones.
                    val fthr = if (uthr.heartRateMethod != Model.HeartRateMethod.FTHR_AUTO_ZONES && updatedAt > uthr.updatedAt) {
                        builder.sport = Model.Sport.SPORT_RIDE
                        builder.fthr = newFthr
                        builder.setUpdatedAt(updatedAt)

                        newFthr
                    } else uthr.fthr

                    //clear them out
                    builder.zones.clear()
                    //get the zones that we are not replaces
                    uthr.zones.filter { zone -> (zone.method != Model.HeartRateMethod.FTHR_LINK_ZONES) }.forEach(builder.zones::add)

                    val bpmZonesBuilders: MutableList<HeartRateZone> = ArrayList()
                    var index = 1
                    var lowerLimit = 0

                    bpmZones.forEach { vUserBpmZone ->
                        val bpmZoneBuilder = HeartRateZone.HeartRateZoneBuilder()

                        bpmZoneBuilder.name = vUserBpmZone.name
                        bpmZoneBuilder.number = index++

                        if (bpmZoneBuilder.number == 1) bpmZoneBuilder.lowerLimit = vUserBpmZone.min?.let { (it.toDouble() / 100f * fthr).roundToInt() } ?: 0
                        else bpmZoneBuilder.lowerLimit = lowerLimit

                        // Example: fthr 170 and max 80 give 136, so the next zone's lower limit is
                        // 137.
                        bpmZoneBuilder.upperLimit = vUserBpmZone.max?.let { (it.toDouble() / 100f * fthr).roundToInt() } ?: 0
                        lowerLimit = bpmZoneBuilder.upperLimit + 1

                        bpmZoneBuilder.color = Color.parseColor(vUserBpmZone.colour)
                        bpmZoneBuilder.userThresholdId = builder.id
                        bpmZoneBuilder.method = Model.HeartRateMethod.FTHR_LINK_ZONES

                        val record = bpmZoneBuilder.build()

                        builder.zones.add(record)

                        bpmZonesBuilders.add(record)
                    }

                    //check to see if we added or removed anything
                    if (bpmZonesBuilders != uthr.zones.filter { zone -> (zone.method == Model.HeartRateMethod.FTHR_LINK_ZONES) }) {
                        //check for updated
                        builder.setUpdatedAt(if (updatedAt > uthr.updatedAt) updatedAt else System.currentTimeMillis())
                    }

                    builder.build().save(deviceControl.database, false)
                }
            }
        }

        // Then get filter out the changes we doesn't want to send
        val setChanges = deviceControl.getCacheChanges(0).filter(CONFIG_SET)
        // Sends the whole cache from sequence 0, filtered by CONFIG_SET, so earlier cached entries
        // go out along with this run's changes and the rebuilt zones.
        deviceControl.bleControl.putChanges(setChanges)

        // The local record takes the lastSeq of the set that was actually pushed, not of the
        // incoming changes.
        deviceControl.updateSync(localSync, setChanges.lastSeq)

        state.update(
            deviceControl.device,
            DeviceState.TaskType.config,
            null,
            DeviceState.TaskState.reading,
            null,
            90
        )

        // Stamps the config sync time, which saveDevices then persists with the device list.
        deviceControl.device.lastConfigSync = System.currentTimeMillis()
        DeviceManager.getInstance().saveDevices()

        // Cloud tasks are queued only after the device push; if GlobalService.getInstance()
        // returns null, nothing is scheduled.
        GlobalService.getInstance()?.scheduleNow(SyncUserHeadUnitCloudTask(deviceControl.device))
        GlobalService.getInstance()?.scheduleNow(SyncConfigCloudTask(deviceControl))

        if (!changes.isEmpty()) deviceControl.device.notifyDeviceUpdated()

        state.update(
            deviceControl.device,
            DeviceState.TaskType.config,
            taskState = DeviceState.TaskState.completed,
            progress = 100
        )

        // Called on every successful run, so a run that received changes notifies listeners twice.
        deviceControl.notifyDeviceSynced()

        return true
    }

    companion object
}
