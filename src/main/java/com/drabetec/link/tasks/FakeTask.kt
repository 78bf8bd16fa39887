/*
 * Wraps another task: the device, the delays, running, cancelling and resetting the next run all
 * forward to the wrapped task. Only the id, worker and cancelable flag given here reach the Task
 * constructor, so the scheduler keys this object by its own id while timing and execution come
 * from the wrapped task.
 */
package com.drabetec.link.tasks

import android.content.Context

import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceState

import valderex.com.au.dao.ConnectivityType

// Stand-in task that delegates all behaviour to the wrapped original task
class FakeTask(private val original: Task, id: String, worker: TaskWorker, cancelable: Boolean, connectivityType: ConnectivityType?) : Task(id, worker, cancelable, null) {

  override fun getMinDelayBetweenRun(): Long =
    original.getMinDelayBetweenRun()

  override val device: Device?
    get() = original.device

  override fun cancel() {
    original.cancel()
  }

  override fun resetNextRun() {
    original.resetNextRun()
  }

  override fun runAndReschedule(context: Context, state: DeviceState) {
    original.runAndReschedule(context, state)
  }

  override fun getDelayMsOnError(context: Context): Long {
    return original.getDelayMsOnError(context)
  }

  override fun getDelayMsOnSuccess(context: Context): Long {
    return original.getDelayMsOnSuccess(context)
  }
}
