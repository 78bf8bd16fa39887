/*
 * Matches tasks that belong to the given device, by identity or MAC address, skipping cloud tasks
 * unless includeCloudDeviceTasks is set.
 */
package com.drabetec.link.tasks

import com.drabetec.link.device.Device

class DeviceCancelTest(val device: Device, val includeCloudDeviceTasks: Boolean) : TaskScheduler.CancelTest {

  override fun cancel(task: Task?): Boolean {
    if (task != null && task.device != null) {
      if (task.device === device || task.device!!.mac == device.mac) {
        // The `!!` throws if isDeviceCloudTask returns null.
        if (!task.isDeviceCloudTask()!! || includeCloudDeviceTasks) {
          return true
        }
      }
    }
    return false
  }
}
