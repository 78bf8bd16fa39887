package com.drabetec.link.tasks.tasks

import android.content.Context
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.GcmTaskService
import com.google.android.gms.gcm.TaskParams
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceState
import com.drabetec.link.services.GlobalService
import com.drabetec.link.tasks.Task

class MyGCMNetworkManagerService : GcmTaskService() {
    override fun onRunTask(params: TaskParams): Int {
        // The formatted string is discarded, so nothing is logged.
        String.format("onRunTask %s", params.tag)
        val globalService = GlobalService.getInstance()
        if (globalService != null) {
            val id: String = params.tag
            val s = globalService.taskScheduler
            if (s != null) {
                // We have to move items across queue.
                synchronized(s.lock) {
                    val iter = s.pending_network.iterator()
                    while (iter.hasNext()) {
                        val pendingTask = iter.next()!!
                        if (pendingTask.id == id) { // When a network task is found make sure it goes in regular q.
                            // The wrapper's null connectivity runs it now the network is back; the pending
                            // task runs and reschedules itself, after a failure through the network queue again.
                            val wrapper = object : Task("wrapper" + pendingTask.id, pendingTask.task, pendingTask.requiresLogin, null) {
                                override val device: Device?
                                    get() = pendingTask.device

                                override fun runAndReschedule(context: Context, state: DeviceState) = pendingTask.runAndReschedule(context, state)
                            }
                            s.queue.offer(wrapper)

                            // Remove from the queue
                            iter.remove()
                        }
                    }
                }
            }
        }
        // Reports success even when no service, scheduler or matching task exists.
        return GcmNetworkManager.RESULT_SUCCESS
    }
}
