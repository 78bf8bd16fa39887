// Stand-in for the GMS GCM network manager (com.google.android.gms:play-services-gcm), which is not
// usable here; written from this project's callers.
package com.google.android.gms.gcm

/**
 * A task run once, at the earliest [windowStart] seconds after it was scheduled.
 */
class OneoffTask private constructor(
    service: Class<out GcmTaskService>,
    tag: String,
    updateCurrent: Boolean,
    requiredNetwork: Int,
    requiresCharging: Boolean,
    val windowStart: Long,
    val windowEnd: Long
) : Task(service, tag, updateCurrent, requiredNetwork, requiresCharging) {

    class Builder {
        private var service: Class<out GcmTaskService>? = null
        private var tag: String? = null
        private var updateCurrent = false
        private var requiredNetwork = NETWORK_STATE_CONNECTED
        private var requiresCharging = false
        private var windowStart = 0L
        private var windowEnd = 0L

        fun setService(service: Class<out GcmTaskService>) = apply { this.service = service }

        fun setExecutionWindow(windowStartDelaySeconds: Long, windowEndDelaySeconds: Long) = apply {
            windowStart = windowStartDelaySeconds
            windowEnd = windowEndDelaySeconds
        }

        fun setTag(tag: String) = apply { this.tag = tag }

        fun setUpdateCurrent(updateCurrent: Boolean) = apply { this.updateCurrent = updateCurrent }

        fun setRequiredNetwork(requiredNetwork: Int) = apply { this.requiredNetwork = requiredNetwork }

        fun setRequiresCharging(requiresCharging: Boolean) = apply { this.requiresCharging = requiresCharging }

        /**
         * build checks only service and tag, so a task whose window was never set starts at 0
         * seconds; the GMS builder instead throws IllegalArgumentException when setExecutionWindow
         * was never called.
         */
        fun build(): OneoffTask {
            return OneoffTask(
                checkNotNull(service) { "A task needs a service" },
                checkNotNull(tag) { "A task needs a tag" },
                updateCurrent,
                requiredNetwork,
                requiresCharging,
                windowStart,
                windowEnd
            )
        }
    }
}
