/*
 * Runs tasks one at a time from a blocking queue on whatever thread calls run, and parks tasks
 * that cannot run yet in side collections until their condition is met. schedule registers a task
 * once per id in id_cache and queues it. run takes each task and drops it if its device is
 * forgotten. It parks the task in awaiting_login when a login is needed and no user is present, or
 * hands it to a GcmNetworkManager one-off job via pending_network when the required connectivity
 * is missing. Delayed reruns go through a single-thread timer tracked in rescheduledTasks, onLogin
 * moves waiting tasks back into the queue, and cancel sweeps every collection with a predicate.
 */
package com.drabetec.link.tasks

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log

import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.OneoffTask
import com.drabetec.link.api.UserManager
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.DeviceStateListener
import com.drabetec.link.tasks.tasks.MyGCMNetworkManagerService

import java.io.Closeable
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import com.drabetec.utils.getBool

import net.valderex.services.users.VUser

import valderex.com.au.api.IUserLoginListener
import valderex.com.au.dao.ConnectivityType
import valderex.com.au.utils.GlobalConfig.SettingsKey

class TaskScheduler(val context: Context, val users: UserManager) : IUserLoginListener, Runnable, Closeable {

  /**
   * One state object is passed to every task run and reset after each run, so listeners see the
   * progress of the current task.
   */
  val state = DeviceState()

  interface CancelTest {
    fun cancel(task: Task?) : Boolean
  }

  /**
   * Guards the queue moves in cancel, schedule, isScheduled, the timer runnable and the login
   * parking in run; onLogin does not take it.
   */
  val lock = Object()
  val queue = LinkedBlockingQueue<Task>()
  val pending_network: Queue<Task> = LinkedBlockingQueue<Task>()
  val awaiting_login: Queue<Task> = LinkedBlockingQueue<Task>()
  /**
   * Maps each key from a task's rescheduleOnPreferenceChanges to the tasks that listed it; filled
   * in schedule.
   */
  val reschedule_on_change: MutableMap<String, MutableSet<Task>> = ConcurrentHashMap<String, MutableSet<Task>>()
  /**
   * Holds one task per id; a later schedule call with an id already here reuses the cached
   * instance unless its device is forgotten.
   */
  val id_cache: MutableMap<String, Task> = ConcurrentHashMap<String, Task>()
  /**
   * Timers created by reschedule, removed when the timer fires or the task is cancelled.
   */
  val rescheduledTasks: MutableMap<Task, ScheduledFuture<*>> = ConcurrentHashMap<Task, ScheduledFuture<*>>()
  /**
   * The task inside runAndReschedule, so cancel can reach a task that is no longer in any
   * collection.
   */
  val running_task = AtomicReference<Task?>(null)
  val rescheduler = Executors.newSingleThreadScheduledExecutor()
  val gcmNetworkManager: GcmNetworkManager

  /**
   * Written by close and read by run before each take and by schedule, possibly from different
   * threads.
   */
  @Volatile
  var isAlive = true

  /**
   * Registering as a login listener lets onLogin release tasks parked in awaiting_login.
   */
  init {
    users.add(this)
    gcmNetworkManager = GcmNetworkManager.getInstance(context)
  }

  /**
   * The listener must not be null, because `!!` throws. A listener already present is ignored; a
   * new one first gets a copy of the current state when a task is in progress, so it does not wait
   * for the next update.
   */
  fun add(listener: DeviceStateListener?) {
    val state = this.state
    if (!state.listeners.contains(listener!!)) {
      if (state.type != DeviceState.TaskType.idle) {
        listener.onUpdate(state.copy())
      }
      this.state.listeners.add(listener)
    }
  }

  fun cancel(id: String) : Boolean {
    return cancel(object : CancelTest {
      override fun cancel(task: Task?) : Boolean {
        return task != null && task.id == id
      }
    })
  }

  fun cancel(device: Device, includeCloudDeviceTasks: Boolean) : Boolean {
    return cancel(DeviceCancelTest(device, includeCloudDeviceTasks))
  }

  /**
   * Applies the test under the lock to every collection and to the running task, and returns true
   * whether or not anything matched. Removing from id_cache lets a later schedule with the same id
   * register a new instance.
   */
  fun cancel(test: CancelTest) : Boolean {
    synchronized(lock) {

      run {
        val iterator = id_cache.values.iterator()
        while (iterator.hasNext()) {
          val next = iterator.next()

          if (test.cancel(next)) {
            iterator.remove()
          }
        }
      }

      run {
        val iterator = queue.iterator()
        while (iterator.hasNext()) {
          val next = iterator.next()

          if (test.cancel(next)) {
            iterator.remove()
          }
        }
      }

      run {
        val iterator = pending_network.iterator()
        while (iterator.hasNext()) {
          val next = iterator.next()

          if (test.cancel(next)) {
            // The GCM job is tagged with the task id, so it can be cancelled by id.
            gcmNetworkManager.cancelTask(next.id, MyGCMNetworkManagerService::class.java)
            iterator.remove()
          }
        }
      }

      awaiting_login.removeIf { test.cancel(it) }

      run {
        val iterator = rescheduledTasks.keys.iterator()
        val set = HashSet<Task>()
        while (iterator.hasNext()) {
          val next = iterator.next()

          // Matches are gathered first; each is then removed and its timer cancelled with
          // interruption, so a pending timer never puts the task back in the queue.
          if (test.cancel(next)) {
            set.add(next)
          }
        }

        for (task in set) {
          val scheduledFuture = rescheduledTasks[task]
          rescheduledTasks.remove(task)

          if (scheduledFuture != null) {
            scheduledFuture.cancel(true)
          }
        }
        set.clear()
      }

      // Matching tasks leave each preference set, but the keys stay in the map even when their
      // sets become empty.
      run {
        val values = reschedule_on_change.values.iterator()
        while (values.hasNext()) {
          val v = values.next()
          val iterator = v.iterator()
          while (iterator.hasNext()) {
            val next = iterator.next()

            if (test.cancel(next)) {
              iterator.remove()
            }
          }
        }
      }

      val task = running_task.get()
      if (task != null) {
        // The running task is only told to cancel; running_task is cleared by run's finally block
        // once runAndReschedule returns.
        if (test.cancel(task)) {
          task.cancel()
        }
      }

      return true
    }
  }

  /**
   * Deregisters from login events, stops further scheduling and cancels every GCM job for the
   * service before clearing the collections.
   */
  override fun close() {
    users.remove(this)
    isAlive = false

    gcmNetworkManager.cancelAllTasks(MyGCMNetworkManagerService::class.java)
    queue.clear()
    pending_network.clear()
    id_cache.clear()
    reschedule_on_change.clear()
    rescheduledTasks.clear()
  }

  /**
   * True only for tasks in the queue or awaiting login, so tasks waiting on the network or on a
   * timer count as not scheduled, which schedule uses to pull them forward.
   */
  fun isScheduled(task: Task) : Boolean {
    String.format("isScheduled id=%s, queued=%s, awaiting_login=%s, awaiting_network=%s",
        task.id,
        queue.contains(task),
        awaiting_login.contains(task),
        pending_network.contains(task))

    synchronized(lock) {
      return queue.contains(task) || awaiting_login.contains(task)
    }
  }

  override fun onLogout() {
  }

  /**
   * Moves every parked task back into the queue in order, so run checks its requirements again.
   */
  override fun onLogin(server: String, token: String, user: VUser, domain: String?, authDataMap: Map<String, Any>) {
    val iterator = awaiting_login.iterator()
    while (iterator.hasNext()) {
      val task = iterator.next()

      iterator.remove()
      queue.add(task)
    }
  }

  override fun onLoginError(code: Int, message: String) {

  }

  override fun onRefresh(user: VUser, domain: String?, authDataMap: Map<String, Any>) {

  }

  /**
   * When the delay elapses, the runnable drops the timer record and queues the task under the
   * lock.
   */
  fun reschedule(task: Task, delayMs: Long) {
    val runnable = Runnable {
      synchronized(lock) {
        rescheduledTasks.remove(task)
        queue.offer(task)
      }
    }
    val scheduledFuture = rescheduler.schedule(runnable, delayMs, TimeUnit.MILLISECONDS)
    this.rescheduledTasks.put(task, scheduledFuture)
  }

  fun rescheduleNetworkTask(task: Task, startDelayMs: Long) {
    val unit = TimeUnit.MILLISECONDS
    // The conversion truncates to whole seconds, for example 1500 ms becomes 1.
    val delayMs = unit.toSeconds(startDelayMs)

    val allow_mobile_data = context.getBool(SettingsKey.ALLOW_MOBILE_DATA_BOOL)
    val only_network = !allow_mobile_data

    // Tasks beyond basic connectivity wait for an unmetered network when mobile data is not allowed
    val requiredNetworkState: Int = if (task.requiresConnectivity == ConnectivityType.basic || !only_network) {
      com.google.android.gms.gcm.Task.NETWORK_STATE_CONNECTED
    } else {
      com.google.android.gms.gcm.Task.NETWORK_STATE_UNMETERED
    }

    // The contains check keeps a task at most once in pending_network when it is rescheduled
    // repeatedly.
    if (!this.pending_network.contains(task)) this.pending_network.offer(task)

    // The window runs from the delay to five seconds later. setUpdateCurrent with the task id as
    // tag replaces an earlier job for the same task.
    val oneoffTask = OneoffTask.Builder()
        .setService(MyGCMNetworkManagerService::class.java)
        .setExecutionWindow(delayMs, delayMs + 5)
        .setTag(task.id)
        .setUpdateCurrent(true)
        .setRequiredNetwork(requiredNetworkState)
        .setRequiresCharging(false)
        .build()

    gcmNetworkManager.schedule(oneoffTask)
  }

  /**
   * Loops until close clears isAlive, the thread is interrupted, or forever otherwise; each
   * iteration handles one task.
   */
  override fun run() {

    while (true) {
      try {
        if (!isAlive) {
          break
        }

        val task = queue.take()

        val device = task.device
        // A task whose device is forgotten is cancelled by id everywhere, including id_cache, and
        // is not run.
        if (device != null && device.forget) {
          Log.w(TAG, String.format("Cancelling task %s", task.id))
          val id = task.id

          val test = object : CancelTest {
            override fun cancel(task: Task?) : Boolean {
              return task != null && task.id == id
            }
          }

          cancel(test)
          continue
        }

        String.format("Checking task requirements id=%s", task.id)

        if (task.requiresLogin) {
          if (users.user == null) {
            synchronized(lock) {
              String.format("Queuing until we have a login id=%s", task.id)
              awaiting_login.offer(task)
            }
            continue
          }
        }

        if (task.requiresConnectivity != null) {
          var haveWifi = false
          var haveMobile = false

          var activeNetworkInfo: NetworkInfo? = (context
              .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
              .activeNetworkInfo

          try {
            // Only a connected active network counts, and only the WiFi and mobile types set a
            // flag; an exception leaves that flag false.
            if (activeNetworkInfo != null && activeNetworkInfo.state != null && activeNetworkInfo.state == NetworkInfo.State.CONNECTED
                && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
              haveWifi = true
            }
          } catch (e: Exception) {
            e.printStackTrace()
          }

          try {
            if (activeNetworkInfo != null && activeNetworkInfo.state != null && activeNetworkInfo.state == NetworkInfo.State.CONNECTED) {
              if (activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                haveMobile = true
              }
            }
          } catch (e: Exception) {
            Log.e(TAG, "Failed", e)
          }

          var have_conn = false

          val requiresConnectivity = task.requiresConnectivity
          if (requiresConnectivity != null) {
            when (requiresConnectivity) {
              ConnectivityType.basic -> have_conn = haveWifi || haveMobile
              ConnectivityType.data -> {
                val remove = !context.getBool(SettingsKey.ALLOW_MOBILE_DATA_BOOL)
                // This equals haveWifi || (haveMobile && mobile data allowed). For example, with
                // only mobile connected and mobile data disallowed, the result is false and the
                // task goes to rescheduleNetworkTask.
                have_conn = !(!haveWifi && (remove || !haveMobile))
              }
            }
          }

          if (have_conn) {
            String.format("Running id=%s", task.id)
            // The finally block resets the shared state and clears running_task even when the task
            // throws.
            this.running_task.set(task)

            try {
              task.runAndReschedule(context, state)
            } finally {
              state.reset()
              this.running_task.set(null)

              String.format("Finished id=%s", task.id)
            }
          } else {
            String.format("scheduleNetworkTask Queuing until we have network id=%s", task.id)
            // With zero delay the task leaves the in-process queue and waits on a GCM job that
            // requires the network.
            this.rescheduleNetworkTask(task, 0)
          }

        } else {
          String.format("Running id=%s", task.id)
          this.running_task.set(task)

          try {
            task.runAndReschedule(context, state)
          } finally {
            state.reset()
            this.running_task.set(null)

            String.format("Finished id=%s", task.id)
          }
        }
      } catch (ex: InterruptedException) {
        Log.w(TAG, "Task scheduler interrupted", ex)
        return
      } catch (ex: RuntimeException) {
        Log.e(TAG, "Task failed", ex)
      }
    }
  }

  /**
   * An unknown id gives null, which schedule(task) logs and answers with false.
   */
  fun schedule(id: String): Boolean {
    return this.schedule(id_cache[id])
  }

  /**
   * Resets the cached task's next run before queuing it; an unknown id returns false.
   */
  fun scheduleNow(id: String): Boolean {
    val task = id_cache[id]
    task?.resetNextRun()
    return this.schedule(task)
  }

  fun schedule(task: Task?): Boolean {
    return this.schedule(task, false)
  }

  /**
   * Returns false for null or after close. When a task with the same id is cached and its device
   * is not forgotten, the cached instance is used and the passed one is ignored, and reset applies
   * to both. A cached task already queued or awaiting login returns true without a second queue
   * entry. Otherwise its network job or timer is dropped and it is queued.
   */
  fun schedule(task: Task?, reset: Boolean): Boolean {

    if (task == null) {
      Log.w(TAG, "Task is null. Unable to schedule.")
      return false
    }

    synchronized(lock) {
      if (!isAlive) {
        return false
      }

      if (reset) {
        task.resetNextRun()

      }

      if (this.id_cache.containsKey(task.id)) {
        if (this.id_cache.containsKey(task.id)) {
          val cached_task = this.id_cache[task.id]

          val cached_device = cached_task!!.device
          if (cached_device == null || !cached_device.forget) {
            if (reset) {
              cached_task.resetNextRun()
            }

            val scheduled = isScheduled(cached_task)
            // A cached task that is waiting on the network or on a delayed reschedule has its
            // network job or timer cancelled and is queued at once.
            if (!scheduled) {
              if (this.pending_network.remove(cached_task)) {
                gcmNetworkManager.cancelTask(cached_task.id, MyGCMNetworkManagerService::class.java)
              }
              val scheduledFuture = this.rescheduledTasks.remove(cached_task)
              if (scheduledFuture != null) {
                Log.w(TAG, String.format("Cancelling rescheduled task: %s and scheduling now", cached_task.id))
                scheduledFuture.cancel(true)
              }
              return this.queue.offer(cached_task)
            }
            return true
          }
        }
      }

      // Reached for a new id or when the cached task's device is forgotten; put then replaces the
      // cached entry.
      this.id_cache.put(task.id, task)
      // Gives the task a reference to this scheduler.
      task.scheduler = this

      // Each key gets an insertion-ordered set, created the first time the key appears.
      for (change in task.rescheduleOnPreferenceChanges()) {
        var set: MutableSet<Task>? = this.reschedule_on_change[change]
        if (set == null) {
          set = LinkedHashSet()
          this.reschedule_on_change[change] = set
        }
        set.add(task)
      }

      // The queue has no capacity bound, so offer returns true.
      return this.queue.offer(task)
    }
  }

  companion object {
    val TAG: String = TaskScheduler::class.java.simpleName
  }
}
