/*
 * Task wraps an optional TaskWorker with scheduling rules. runAndReschedule runs the worker only
 * once a minimum-interval timestamp has passed, then asks the attached scheduler to queue it again
 * using delays that subclasses supply for success or error. minNextTs is shared state, set after
 * each successful run and cleared by resetNextRun. Nothing is rescheduled until a scheduler is
 * assigned, and failed tasks that need connectivity go to the scheduler's network queue.
 */
package com.drabetec.link.tasks

import android.content.Context
import android.util.Log
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceState
import com.drabetec.utils.TAG
import valderex.com.au.dao.ConnectivityType
import java.util.concurrent.atomic.AtomicLong

abstract class Task @JvmOverloads constructor(val id: String,
                    val task: TaskWorker?,
                    val requiresLogin: Boolean = false,
                    val requiresConnectivity: ConnectivityType? = null) {

    var scheduler: TaskScheduler? = null
    /**
     * Earliest epoch millisecond at which the worker may run again; zero lets it run at once.
     */
    val minNextTs = AtomicLong(0)

    abstract val device: Device?

    open fun getMinDelayBetweenRun(): Long = 0

    open fun isDeviceCloudTask(): Boolean? = false

    /**
     * Returns the delay to re-run on success.
     */
    open fun getDelayMsOnSuccess(context: Context): Long = 0

    /**
     * Returns the delay to re-run on error.
     */
    open fun getDelayMsOnError(context: Context): Long = 0

    /**
     * This is to allow tasks to restart based on preference changes.
     */
    open fun rescheduleOnPreferenceChanges(): Array<String> = arrayOf()

    fun hasWorker(): Boolean {
        return task != null
    }

    open fun reschedule(preferenceKey: String?, value: Any): Boolean {
        return false
    }

    open fun resetNextRun() {
        minNextTs.set(0)
    }

    open fun runAndReschedule(context: Context, state: DeviceState) {
        if (task == null) {
            Log.w(TAG, "runAndReschedule: Task is null, not scheduling.")
            return
        }
        // Stays false on a worker failure or a caught exception, which selects the error-delay
        // path below.
        var success = false
        try {
            val nextRunTs = minNextTs.get()
            val now = System.currentTimeMillis()

            // If we still need to wait, just re-schedule on success.
            if (now < nextRunTs) {
                // Example: nextRunTs 5000 and now 3000 give 2000 ms, so the task is queued for the
                // end of the gap; this happens only when the success delay is positive.
                val delay = nextRunTs - now
                val delayOnSuccess = getDelayMsOnSuccess(context)
                if (delayOnSuccess > 0 && scheduler != null) {
                    scheduler!!.reschedule(this, delay)
                }
                success = true
            }
            // Everything is a success. Reschedule and set new delay.
            else if (task.runTask(context, state)) {
                val delayOnSuccess = getDelayMsOnSuccess(context)
                if (delayOnSuccess > 0 && scheduler != null) {
                    scheduler!!.reschedule(this, delayOnSuccess)
                }

                // For a success, we set the next schedule time.
                minNextTs.set(now + getMinDelayBetweenRun())
                success = true
            }
            else {
                Log.e(TAG, String.format("Task was not a success. id=%s", id))
            }
        } catch (e: Exception) {
            Log.e(TAG, String.format("Unhandled exception in task", id), e)
        } finally {
            // Runs on every outcome, including exceptions, so the device is notified either way.
            device?.notifyDeviceUpdated()
        }

        // Urgh. Just stick to error delay on fail.
        if (!success) {
            val delayOnError = getDelayMsOnError(context)
            if (delayOnError > 0 && scheduler != null) {
                // Tasks that need connectivity wait in the network queue instead of the timed
                // queue.
                if (requiresConnectivity != null) {
                    scheduler!!.rescheduleNetworkTask(this, delayOnError)
                } else {
                    scheduler!!.reschedule(this, delayOnError)
                }
            }
        }
    }

    open fun cancel() {
        task!!.cancel()
    }
}
