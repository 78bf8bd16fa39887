// Stand-in for the GMS GCM network manager (com.google.android.gms:play-services-gcm), which is not
// usable here; written from this project's callers.
package com.google.android.gms.gcm

/**
 * A task for [GcmNetworkManager]: the service that runs it, its tag, and what it needs to run.
 */
abstract class Task internal constructor(
    val service: Class<out GcmTaskService>,
    val tag: String,
    val updateCurrent: Boolean,
    val requiredNetwork: Int,
    val requiresCharging: Boolean
) {
    /**
     * GCM also defines NETWORK_STATE_ANY, which this stub lacks.
     */
    companion object {
        /** Runs on any connected network. */
        const val NETWORK_STATE_CONNECTED = 0
        /** Runs only on a connected network that is not metered. */
        const val NETWORK_STATE_UNMETERED = 1
    }
}
