// Stand-in for the GMS GCM network manager (com.google.android.gms:play-services-gcm), which is not
// usable here; written from this project's callers.
package com.google.android.gms.gcm

import android.content.Context
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Schedules [Task]s in this process. When a task's window opens and its network and charging needs
 * are met, a new instance of its service is created on the scheduler thread, given the application
 * context, and its [GcmTaskService.onRunTask] is called with the task's tag; while the needs are not
 * met, the check is repeated every [RETRY_SECONDS] seconds.
 */
class GcmNetworkManager private constructor(private val context: Context) {

    private class Entry(val task: Task) {
        var future: ScheduledFuture<*>? = null
    }

    // One scheduled task per service and tag.
    private val entries = HashMap<String, Entry>()
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "GcmNetworkManager").apply { isDaemon = true }
    }

    /**
     * A task whose service and tag are already scheduled replaces that one only if it was built with
     * setUpdateCurrent(true); otherwise it is dropped.
     */
    fun schedule(task: Task) {
        val key = key(task.tag, task.service)
        val windowStart = when (task) {
            is OneoffTask -> task.windowStart
            else -> 0L
        }
        synchronized(entries) {
            val current = entries[key]
            if (current != null) {
                if (!task.updateCurrent) {
                    return
                }
                current.future?.cancel(false)
            }
            val entry = Entry(task)
            entries[key] = entry
            entry.future = executor.schedule({ run(key, entry) }, windowStart, TimeUnit.SECONDS)
        }
    }

    fun cancelTask(tag: String, service: Class<out GcmTaskService>) {
        synchronized(entries) {
            entries.remove(key(tag, service))?.future?.cancel(false)
        }
    }

    fun cancelAllTasks(service: Class<out GcmTaskService>) {
        synchronized(entries) {
            val iterator = entries.values.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.task.service == service) {
                    entry.future?.cancel(false)
                    iterator.remove()
                }
            }
        }
    }

    private fun run(key: String, entry: Entry) {
        synchronized(entries) {
            // Cancelled or replaced after this run was queued.
            if (entries[key] !== entry) {
                return
            }
            if (!requirementsMet(entry.task)) {
                entry.future = executor.schedule({ run(key, entry) }, RETRY_SECONDS, TimeUnit.SECONDS)
                return
            }
            entries.remove(key)
        }
        // Built by reflection and never started as an Android service, so it needs a no-argument
        // constructor; GCM has Google Play services start the declared service.
        val service = entry.task.service.getDeclaredConstructor().newInstance()
        service.attach(context)
        service.onCreate()
        try {
            // The returned code is ignored here, unlike GCM, which reschedules a task that returns
            // RESULT_RESCHEDULE.
            service.onRunTask(TaskParams(entry.task.tag))
        } catch (e: RuntimeException) {
            Log.e(TAG, "Task ${entry.task.tag} failed", e)
        } finally {
            service.onDestroy()
        }
    }

    @Suppress("DEPRECATION")
    private fun requirementsMet(task: Task): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        if (network == null || !network.isConnected) {
            return false
        }
        if (task.requiredNetwork == Task.NETWORK_STATE_UNMETERED && connectivity.isActiveNetworkMetered) {
            return false
        }
        if (task.requiresCharging) {
            val battery = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            return battery.isCharging
        }
        return true
    }

    private fun key(tag: String, service: Class<out GcmTaskService>) = service.name + "/" + tag

    companion object {
        const val RESULT_SUCCESS = 0
        private const val RETRY_SECONDS = 1L
        private const val TAG = "GcmNetworkManager"

        private var instance: GcmNetworkManager? = null

        /** One manager per application. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): GcmNetworkManager {
            val application = context.applicationContext ?: context
            return instance?.takeIf { it.context === application }
                ?: GcmNetworkManager(application).also { instance = it }
        }
    }
}
