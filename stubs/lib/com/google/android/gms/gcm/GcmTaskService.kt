// Stand-in for the GMS GCM network manager (com.google.android.gms:play-services-gcm), which is not
// usable here; written from this project's callers.
package com.google.android.gms.gcm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * A service whose [onRunTask] [GcmNetworkManager] calls, on its own thread, for each task that names it.
 */
abstract class GcmTaskService : Service() {

    /** Runs the task; returns a result code such as [GcmNetworkManager.RESULT_SUCCESS]. */
    abstract fun onRunTask(params: TaskParams): Int

    /**
     * Null here; the GCM service returns a binder for Google Play services.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    internal fun attach(context: Context) {
        attachBaseContext(context)
    }
}
