/*
 * Holds the current task of a connected device (its kind, optional sub-task, state, error key,
 * percent progress, address and message) and pushes a copy to every registered listener when it
 * changes. Callers change it through the update methods, which all lead into updateDeviceState.
 * That method builds a candidate state under lock and clamps progress to -1..100. It copies and
 * broadcasts only when type, sub-task, state, error key, progress or message differs. reset
 * returns everything to idle and always broadcasts, and the companion's percent helpers turn a
 * count out of a max into the 0..100 progress these methods take.
 */
package com.drabetec.link.device

import android.util.Log
import com.drabetec.link.services.GlobalService
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min

class DeviceState {

    enum class TaskType {
        idle,
        pairing,
        connecting,
        repair,
        rides,
        workouts,
        config,
        device,
        profiles,
        firmware,
        routes,
        shared,
        firmware2
    }

    enum class SubTaskType {
        code,
        factory,
        language,
        timeout,
        newdash
    }

    enum class TaskState {
        idle,
        initialising,
        stopping,
        error,
        waiting,
        blocked,
        downloading,
        uploading,
        reading,
        writing,
        processing,
        completed,
        websync,
        dashsync
    }

    enum class StateErrorKey {
        pairing_error_noconnection,
        firmware_updated_failed_director,
        firmware_updated_failed_file,
        firmware_updated_failed_no_download,
        firmware_updated_failed_partial,
        firmware_updated_stm_update_required,
        firmware_updated_lang_update_required,
        firmware_update_needs_device,
        firmware_updated_failed_battery,
        firmware_updated_failed_no_connected,
        languagepack_updated_failed_no_download,
        factorypack_updated_failed_no_download
    }

    var type = TaskType.idle
    var subType: SubTaskType? = null
    var state = TaskState.idle
    /**
     * Percent complete, kept in -1..100 by updateDeviceState; reset sets -1, while a fresh
     * instance starts at 0.
     */
    var progress = 0
    var mac = ""
    var stateErrorKey: StateErrorKey? = null
    var message = ""

    /**
     * Guards updateDeviceState and reset, so listener callbacks from those paths run while it is
     * held.
     */
    val lock = Any()
    /**
     * Concurrent queue, so listeners can be added or removed while broadcast iterates; snapshots
     * from copy() get their own empty queue.
     */
    val listeners: Queue<DeviceStateListener> = ConcurrentLinkedQueue()

    constructor()

    constructor(
        mac: String = "",
        type: TaskType = TaskType.idle,
        subType: SubTaskType? = null,
        state: TaskState = TaskState.idle,
        stateErrorKey: StateErrorKey? = null,
        progress: Int = 0,
        message: String = ""
    ) {
        this.mac = mac
        this.type = type
        this.subType = subType
        this.state = state
        this.stateErrorKey = stateErrorKey
        this.progress = progress
        this.message = message
    }

    /**
     * Unlike the overload below, omitted arguments here set type and state to idle and progress to
     * 0 rather than keeping current values.
     */
    fun update(
        device: Device,
        type: TaskType = TaskType.idle,
        subType: SubTaskType? = null,
        taskState: TaskState = TaskState.idle,
        error: StateErrorKey? = null,
        progress: Int = 0
    ) {
        update(device.mac, type, subType, taskState, error, progress)
    }

    /**
     * Omitted mac, type, state and progress keep their current values, but an omitted subType or
     * error clears the stored one to null; message is always kept.
     */
    fun update(
        mac: String = this.mac,
        type: TaskType = this.type,
        subType: SubTaskType? = null,
        taskState: TaskState = this.state,
        error: StateErrorKey? = null,
        progress: Int = this.progress
    ) {
        updateDeviceState(
            mac = mac,
            type = type,
            subType = subType,
            state = taskState,
            key = error,
            progress = progress,
            message = message
        )
    }

    /**
     * Unlike update, this and the two methods below keep the current sub-task and error key and
     * change only the named fields.
     */
    fun updateMessage(message: String) {
        updateDeviceState(
            mac = mac,
            type = type,
            subType = subType,
            state = state,
            key = stateErrorKey,
            progress = progress,
            message = message
        )
    }

    fun updateProgress(progress: Int) {
        updateDeviceState(
            mac = mac,
            type = type,
            subType = subType,
            state = state,
            key = stateErrorKey,
            progress = progress,
            message = message
        )
    }

    fun updateStateProgress(state: TaskState, progress: Int) {
        updateDeviceState(
            mac = mac,
            type = type,
            subType = subType,
            state = state,
            key = stateErrorKey,
            progress = progress,
            message = message
        )
    }

    /**
     * The whole body runs under lock, so concurrent updates cannot interleave between the
     * comparison and the copy.
     */
    private fun updateDeviceState(
        mac: String = this.mac,
        type: TaskType = this.type,
        subType: SubTaskType? = this.subType,
        state: TaskState = this.state,
        key: StateErrorKey? = this.stateErrorKey,
        progress: Int = this.progress,
        message: String = this.message
    ) = synchronized(lock) {
        // Building the candidate first lets the comparison see the clamped progress; e.g. 150
        // becomes 100, so going from 100 to 150 counts as no change and sends nothing.
        val newState = DeviceState(
            mac = mac,
            type = type,
            subType = subType,
            state = state,
            stateErrorKey = key,
            progress = progress.coerceIn(-1..100),
            message = message
        )
        // Only notify listeners when something actually changed.
        if (this.type != newState.type || this.subType != newState.subType || this.state != newState.state || this.stateErrorKey != newState.stateErrorKey || this.progress != newState.progress || this.message != newState.message) {
            // copy is not synchronized itself and relies on the lock held here.
            copy(newState)
            // Listener callbacks run on the calling thread before this method returns.
            broadcast()
        }
    }

    /**
     * Marks the task as errored, which also clears sub-task and error key through update's null
     * defaults. It then blocks the calling thread for two seconds; an interrupt ends the wait
     * early and is swallowed.
     */
    fun onError() {
        update(taskState = TaskState.error)
        try {
            Thread.sleep(2000)
        } catch (e: InterruptedException) {
            // Do nothing. Just continue.
        }
    }

    /**
     * Overwrites every field from another instance and caps progress at 100 without raising values
     * below -1; it does not broadcast.
     */
    fun copy(deviceState: DeviceState) {
        mac = deviceState.mac
        type = deviceState.type
        subType = deviceState.subType
        state = deviceState.state
        stateErrorKey = deviceState.stateErrorKey
        progress = min(deviceState.progress, 100)
        message = deviceState.message
    }


    /**
     * Broadcasts even when the state is already idle; the notification reset is skipped when
     * GlobalService has no instance.
     */
    fun reset() = synchronized(lock) {
        type = TaskType.idle
        subType = null
        state = TaskState.idle
        progress = -1
        mac = ""
        stateErrorKey = null
        message = ""
        broadcast()
        GlobalService.instance?.resetNotification()
    }

    /**
     * Listeners receive this snapshot, so later updates do not change the values they were given.
     */
    fun copy(): DeviceState {
        val update = DeviceState()
        update.type = this.type
        update.subType = this.subType
        update.state = this.state
        update.progress = this.progress
        update.mac = this.mac
        update.stateErrorKey = this.stateErrorKey
        update.message = this.message
        return update
    }

    /**
     * Every listener gets the same snapshot; an exception from one is logged and the rest are
     * still called.
     */
    fun broadcast() {
        val update = copy()

        val iter = listeners.iterator()
        while (iter.hasNext()) {
            try {
                iter.next().onUpdate(update)
            } catch (e: Exception) {
                Log.e(DeviceState::class.java.simpleName, "Unexpected exception in broadcast", e)
            }
        }
    }

    companion object {
        @JvmStatic
        fun percent(count: Int, max: Int): Int {
            if (max == 0) {
                return 0
            } else return if (count >= max) 100 else Math.round(count / max.toDouble() * 100).toInt()
        }

        @JvmStatic
        fun percent(count: Int, max: Int, startPercent: Int, finishPercent: Int): Int {
            return startPercent + Math.round(((finishPercent - startPercent) * percent(count, max)).toFloat() / 100)
        }

        /**
         * Same bounds as percent but unrounded; e.g. 1 of 3 gives about 33.33.
         */
        fun percentf(count: Int, max: Int): Float {
            return if (max == 0) {
                0f
            } else if (count < max) {
                100f * (count / max.toFloat())
            } else 100f
        }
    }

    /**
     * Leaves out message.
     */
    override fun toString(): String {
        return "DeviceState(taskType=$type, subType=$subType, state=$state, error=$stateErrorKey, progress=$progress, mac=$mac)"
    }

}
