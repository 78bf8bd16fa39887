/*
 * Long-running Android service that owns the app-wide objects. onCreate sets up config, the user
 * manager, a notification channel and builder, and a TaskScheduler that runs on its own
 * single-thread executor. It then queues bootstrap cloud sync tasks, registers a Bluetooth state
 * receiver and starts device monitoring. The notification text is rebuilt from the login status
 * and the names of connected devices whenever the scheduler reports a device state. Other code
 * reaches the instance through the static SINGLETON, which is set in onCreate and cleared in
 * onDestroy, and calls the schedule and cancel wrappers, which return false while the scheduler is
 * null.
 */
package com.drabetec.link.services

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.webkit.WebView

import androidx.core.app.NotificationCompat

import com.drabetec.link.api.UserManager
import com.drabetec.link.cloud.workers.OnIncomingCallWorker
import com.drabetec.link.cloud.tasks.SyncCalendarCoursesCloudTask
import com.drabetec.link.cloud.tasks.SyncCalendarWorkoutsCloudTask
import com.drabetec.link.cloud.tasks.SyncFavoriteCoursesCloudTask
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.DeviceStateListener
import com.drabetec.link.tasks.Task
import com.drabetec.link.tasks.TaskScheduler
import com.drabetec.link.tasks.tasks.UpdateDashBotTextTask
import com.drabetec.link.tasks.tasks.cloud.SyncRideFilesCloudTask
import com.drabetec.link.tasks.tasks.cloud.SyncWorkoutFilesCloudV1Task
import com.drabetec.link.tasks.tasks.cloud.UpdateUserTimezoneTask
import com.drabetec.link.ui.hybrid.HybridPageActivity

import java.io.StringWriter
import java.util.EnumMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import com.drabetec.utils.getBool

import valderex.com.au.api.TPClient
import valderex.com.au.stages1.R
import valderex.com.au.utils.Config
import valderex.com.au.utils.GlobalConfig

class GlobalService : Service() {

    /*
     * Core objects & collections that support entire application
     */

    val binder = LocalBinder()                                                  // Local binder interface
    /**
     * Created in onCreate. resetNotification dereferences it with !!, so it must not run before
     * onCreate.
     */
    var noteBuilder: NotificationCompat.Builder? = null                         // Information to display in notification menu
    /**
     * Null until onCreate. The schedule and cancel wrappers check for null, but state and
     * onPreferenceChanged use !! and throw instead.
     */
    var taskScheduler: TaskScheduler? = null                                    // Main task scheduler

    /**
     * May be null. The Bluetooth receiver and the debug-mode handling skip their UI work when it
     * is null or not the expected activity type.
     */
    var foregroundActivity : Activity? = null                                   // The currently visible activity (need context for UI activities)

    /**
     * Looked up by enum key in getLanguageString. A key with no entry logs a warning and yields an
     * empty string.
     */
    val languageStringDictionary: MutableMap<LanguageStringKey,String> = EnumMap(LanguageStringKey::class.java)     // Context.getString implementation for use in non-activity context

    // By using newFixedThreadPool, BLE operations will run in parallel as long
    // as at most MAX_DEVICES devices are being controlled.
    val bleControlExecutors: ExecutorService = Executors.newFixedThreadPool(MAX_DEVICES)
    /**
     * onCreate submits the TaskScheduler to this executor. It has a single thread, so only one
     * task submitted here runs at a time.
     */
    val taskExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Used for the stored-token registration, so that work runs off the thread calling onCreate.
     */
    val miscTaskExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Each constant is one key of languageStringDictionary. getLanguageString looks the constant
     * up directly, so the names are used as they stand.
     */
    enum class LanguageStringKey {
        upload_file_success,
        upload_file_when_internet_available,
        rides_upload_failed,
        app_connecting,
        sync_progressing,
        sync_error,
        welcome_workouts,
        workout_added,
        firmware_update_available,
        incoming_call_basic,
        incoming_call,
        incoming_sms,
        pref_enable_reminder_eat_toast,
        pref_enable_reminder_drink_toast,
        sync_firmware_dash_notice,
        sync_firmware_dash_done,
        need_location_access_title,
        need_location_access_message,
        sync_enable_fs_toast,
        sync_ride_file_toast,
        sync_ride_files_toast,
        firmware_update_available_toast,
        languagepack_updated_failed,
        factorypack_updated_failed,
        firmware_updated_failed,
        pairing_title_test,
        copy_dash_to_phone_failed,
        gender_male,
        gender_female,
        units_mixed,
        units_metric,
        units_imperial,
        today,
        tomorrow,
        yesterday,
        pref_device_name_key,
        app_name,
        login_required,
        waiting_for_device,
        waiting_for_add_device,
        connected_to,
        ok,
        cancel,
        feature_not_supported,
        qrscan_not_supported_descr,
        qrscan_prompt,
        new_dash_setup,
        downloading,
        scheduled_for_sync
    }

    /*
     * Service implementation methods following
     */

    inner class LocalBinder : Binder()

    override fun onCreate() {
        super.onCreate()
        /**
         * Set first, so getInstance returns this service to anything reached from the rest of
         * onCreate.
         */
        SINGLETON = this

        // Need to init config instance first
        if (Config.SINGLETON == null)
            /**
             * A Config is created only if none exists yet, so an earlier instance is kept.
             */
            Config.SINGLETON = Config(applicationContext)

        // Init user account manager
        UserManager.init(applicationContext)

        // Create notification channel (if new OS)
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From API 26 a notification must name an existing channel. The channel is therefore
            // created before the builder below uses its id.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val chan = NotificationChannel(NOTIFICATION_CHANNEL_ID_GLOBAL_SERVICE, "Stages", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(chan)
        }

        // Init notification and associated builder
        noteBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_GLOBAL_SERVICE)
        noteBuilder!!.setContentTitle(APP_NAME)
        noteBuilder!!.setSmallIcon(R.drawable.ic_stagesiconmono)
        /**
         * -2 equals NotificationCompat.PRIORITY_MIN.
         */
        noteBuilder!!.setPriority(-2)
        noteBuilder!!.setSound(null)
        noteBuilder!!.setOnlyAlertOnce(true)
        /**
         * Passing false calls startForeground, which puts the service in the foreground right
         * away. A null state gives the login prompt or the connected-devices text.
         */
        resetNotification(null, false)

        // Init task scheduler with the app context
        val user = UserManager.SINGLETON
        /**
         * UserManager.SINGLETON is asserted non-null after the init call above, and the !! throws
         * otherwise.
         */
        taskScheduler = TaskScheduler(this.applicationContext,user!!)
        /**
         * Each state update re-posts through NotificationManager under the same id, rather than
         * calling startForeground again.
         */
        taskScheduler!!.add(object:DeviceStateListener {
            override fun onUpdate(state: DeviceState) {
                resetNotification(state, true)
            }
        })

        // Launch task schedule
        taskExecutor.execute(taskScheduler!!)


        // Permanently bind the device manager to the user
        user.add(DeviceManager.getInstance())

        // Enqueue bootstrap cloud & device sync tasks
        taskScheduler!!.schedule(UpdateUserTimezoneTask(applicationContext), false)
        /**
         * The false argument is ignoreTimer, the same value the one-argument schedule(task) uses,
         * so these bootstrap tasks are not queued through the scheduleNow path.
         */
        taskScheduler!!.schedule(UpdateDashBotTextTask(applicationContext), false)
        taskScheduler!!.schedule(SyncRideFilesCloudTask(applicationContext), false)
        taskScheduler!!.schedule(SyncWorkoutFilesCloudV1Task(applicationContext), false)
        taskScheduler!!.schedule(SyncCalendarWorkoutsCloudTask(), false)
        taskScheduler!!.schedule(SyncFavoriteCoursesCloudTask(), false)
        taskScheduler!!.schedule(SyncCalendarCoursesCloudTask(), false)

        // Upload any stored registration tokens from previous runs
        miscTaskExecutor.submit(Runnable {
            // Runs on miscTaskExecutor, so onCreate returns without waiting for it.
            LinkFirebaseMessagingService.registerStoredToken(applicationContext)
        })

        // Set up a Bluetooth event receiver.
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        /**
         * onDestroy unregisters this same receiver, so the two calls must stay paired.
         */
        this.registerReceiver(mReceiver, filter)

        // Start device monitoring
        DeviceManager.getInstance().startMonitoring()
    }

    /**
     * Handles only adapter state changes. STATE_ON updates the UI and restarts monitoring,
     * STATE_OFF only updates the UI, and STATE_TURNING_OFF stops monitoring before the adapter is
     * fully off. TURNING_ON and any other state do nothing.
     */
    val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // If the extra is missing, the ERROR default matches no branch below and the
                // intent is ignored.
                val stateNew = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                // Read once, so the type check and the call below use the same activity even if
                // the field changes meanwhile.
                val activity = foregroundActivity

                when (stateNew) {
                    // BLE on
                    BluetoothAdapter.STATE_ON    -> {
                        // Update UI
                        if (activity != null && activity is HybridPageActivity)
                            activity.uiPlatformHandler.bleStateChanged(true)

                        // Monitoring is stopped on TURNING_OFF and started again here, once the
                        // adapter reports it is on.
                        DeviceManager.getInstance().reinitMonitoring()
                    }

                    // BLE off
                    BluetoothAdapter.STATE_OFF -> {
                        // Update UI
                        if (activity != null && activity is HybridPageActivity)
                            activity.uiPlatformHandler.bleStateChanged(false)
                    }

                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        DeviceManager.getInstance().stopMonitoring()
                    }
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // Every bind gets the same LocalBinder. It declares no members, so clients reach the
        // service through SINGLETON.
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        return super.onUnbind(intent)
    }

    /**
     * Teardown order: device manager, scheduler, executors, singleton, receiver.
     */
    override fun onDestroy() {
        // Cleanup device manager
        DeviceManager.getInstance()._close()

        // Close down task scheduler
        taskScheduler?.apply {
            close()
        }
        // shutdown stops new submissions but does not interrupt a task that is already running.
        taskExecutor.shutdown()
        miscTaskExecutor.shutdown()

        // Shutdown all active BLE command executor threads
        bleControlExecutors.shutdown()

        // From here on getInstance logs an error and returns null.
        SINGLETON = null

        unregisterReceiver(mReceiver)

        super.onDestroy()
    }

    /*
        Helpers
     */

    val isDebug : Boolean
        get() = applicationContext.getBool(GlobalConfig.SettingsKey.ENABLE_DEBUG_BOOL)

    /*
        Mange Notification
     */

    fun resetNotification() {
        // Re-posts using the scheduler's last state. It does nothing if the scheduler or its state
        // is null.
        val lastState = taskScheduler?.state

        if (lastState != null)
            resetNotification(lastState, true)
    }

    /**
     * The message has three outcomes. It is the login prompt when there is no user or the TP
     * client is not ready. It lists the connected devices when the state is null or idle.
     * Otherwise it stays null, which clears the text while a task is active. updateNotificationMgr
     * chooses between a NotificationManager post and startForeground.
     */
    fun resetNotification(state : DeviceState?, updateNotificationMgr : Boolean) {
        var message : String? = null

        // Default message is nothing.
        // If not logged in, display login prompt
        // If logged into cloud display connected devices (if any)
        val user = UserManager.SINGLETON?.user
        // A signed-in user still counts as needing login while TPClient reports not ready.
        val needsLogin = (user == null || !TPClient.SINGLETON.ready())


        if (needsLogin) {
            // Login required message
            message = getLanguageString(LanguageStringKey.login_required)
        } else {
            // Connected to message (depending on device state)
            if (state == null || state.type == DeviceState.TaskType.idle || state.state == DeviceState.TaskState.idle) {
                // Built only for an idle or null state. If no device is connected, the message
                // stays null.
                val connectedDevices = mutableListOf<String>()

                for (d in DeviceManager.getInstance().devices()) {
                    if (d.isConnected)
                        connectedDevices.add(d.name)
                }

                if (connectedDevices.size > 0) {
                    val str = StringWriter()
                    // The first name is added without a separator and each later one gets ", "
                    // before it. For example, ["Dash", "Power"] gives "Dash, Power".
                    str.append(connectedDevices.removeAt(0))
                    while (connectedDevices.size > 0) {
                        str.append(", ").append(connectedDevices.removeAt(0))
                    }

                    // With the example above, the result is the connected_to text, a space, then
                    // "Dash, Power".
                    message = getLanguageString(LanguageStringKey.connected_to) + " " + str.toString()
                }
            }
        }

        val notificationIntent = Intent(this, HybridPageActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        val notifyId = NOTIFICATION_ID

        // The PendingIntent to launch our activity if the user selects this notification
        noteBuilder!!.setContentText(message)
        noteBuilder!!.setContentIntent(PendingIntent.getActivity(this,
                10, // Request code
                notificationIntent,
                0))   // Flags

        // true is used for later updates. false, used from onCreate, makes the service foreground
        // with this notification.
        if (updateNotificationMgr)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notifyId , noteBuilder!!.build())
        else
            startForeground(notifyId, noteBuilder!!.build())
    }

    /*
        Events
     */

    fun onPreferenceChanged(preferenceKey: String?, value : Any?) {

        // Notify update to all listeners
        if (taskScheduler!!.isAlive) {
            // reschedule_on_change maps a preference key to the tasks that depend on it. A task is
            // offered straight to the queue only if its reschedule returns true and it is not
            // already scheduled. value!! throws on a null value whenever the key has tasks.
            val tasks = taskScheduler!!.reschedule_on_change[preferenceKey]

            if (tasks != null) {
                for (task in tasks) {
                    if (task.reschedule(preferenceKey, value!!) && !taskScheduler!!.isScheduled(task))
                        taskScheduler!!.queue.offer(task)
                }
            }
        }

        // Handle setting of debug mode
        if ("enable_debug" == preferenceKey) {
            // getInstance()!! throws once SINGLETON is cleared. With no foreground activity, the
            // debugging setting is left unchanged.
            val context = getInstance()!!.foregroundActivity
            context?.runOnUiThread(object:Runnable {
                override fun run() {
                    // WebView debugging is on for a debuggable build, or when the ENABLE_DEBUG
                    // setting is on.
                    val canDebug = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 || isDebug
                    WebView.setWebContentsDebuggingEnabled(canDebug)
                }
            })
        }
    }

    /*
        Task Scheduler
     */

    val state : DeviceState
        get() = taskScheduler!!.state

    /**
     * Returns false while the scheduler is null, otherwise the scheduler's result with ignoreTimer
     * false.
     */
    fun schedule(task: Task): Boolean {
        return if (taskScheduler == null)
            false
        else
            taskScheduler!!.schedule(task, false)
    }

    /**
     * Returns false both when the scheduler is null and when the scheduler's scheduleNow returns
     * false.
     */
    fun scheduleNow(taskId: String): Boolean {
        return if (taskScheduler != null && taskScheduler!!.scheduleNow(taskId))
            true
        else
            false
    }

    /**
     * Same as schedule(task, true), but it logs the task id when the scheduler is missing.
     */
    fun scheduleNow(task: Task): Boolean {
        return if (taskScheduler == null) {
            Log.w(TAG, String.format("Task scheduler is not initialized. Ignoring task %s", task.id))
            false
        } else
            taskScheduler!!.schedule(task, true)
    }

    fun schedule(task: Task, ignoreTimer: Boolean): Boolean {
        return if (taskScheduler == null)
            false
        else
            taskScheduler!!.schedule(task, ignoreTimer)
    }

    /**
     * ignoreTimer true routes to the scheduler's scheduleNow(taskId), and false routes to
     * schedule(taskId).
     */
    fun schedule(taskId: String, ignoreTimer: Boolean): Boolean {
        return if (taskScheduler == null)
            false
        else {
            if (ignoreTimer) {
                taskScheduler!!.scheduleNow(taskId)
            } else {
                taskScheduler!!.schedule(taskId)
            }
        }

    }

    /**
     * Returns true whenever the scheduler exists. The result of reschedule is not checked.
     */
    fun scheduleAfter(task: Task, delayMs: Long): Boolean {
        return if (taskScheduler == null)
            false
        else {
            taskScheduler!!.reschedule(task, delayMs)
            true
        }
    }

    /**
     * Returns true whenever the scheduler exists, whether or not a task with this id was found.
     */
    fun cancel(taskId: String): Boolean {
        return if (taskScheduler == null)
            false
        else {
            taskScheduler!!.cancel(taskId)
            true
        }
    }

    fun cancel(device: Device): Boolean {
        return cancel(device, false)
    }

    /**
     * cancel(device) passes false here. With true, the scheduler is also asked to cancel cloud
     * tasks for the device.
     */
    fun cancel(device: Device, includeCloudDeviceTasks: Boolean): Boolean {
        return if (taskScheduler == null)
            false
        else {
            taskScheduler!!.cancel(device, includeCloudDeviceTasks)
            true
        }
    }

    /*
        Incoming calls and SMS
     */

    /**
     * Shows the call or SMS on every connected device that has a control, each on its own thread
     * so a slow device does not delay the others.
     */
    fun processIncoming(context: Context, number: String, body: String?, isCall: Boolean) {
        // Starts a new unpooled thread per device that is connected and has a control. Other
        // devices are skipped.
        val manager = DeviceManager.getInstance()
        for (device in manager.devices()) {
            val control = manager.getControl(device.mac)
            if (!device.isConnected || control == null) {
                continue
            }
            Thread(OnIncomingCallRunnable(OnIncomingCallWorker(control, number, body, isCall), context)).start()
        }
    }

    /*
        Strings
     */

    fun getLanguageString(key: LanguageStringKey): String {
        // Returns the stored string after markup cleanup. A missing key logs a warning and returns
        // an empty string.
        var lang = languageStringDictionary[key]

        if (lang == null) {
            Log.w(TAG, "missing language string: " + key)
            return ""
        }

        // Replace TP markup tags \n & ' with actual newline and apostrohpe
        // Strip TP tab tags
        lang = lang.replace(" &#8239;".toRegex(),"")
        // The first replace removes every space-plus-entity sequence. Then a literal
        // backslash-apostrophe becomes an apostrophe, and a literal backslash-n becomes a newline,
        // so "it\'s\nok" becomes "it's", a line break, then "ok".
        lang = lang.replace("\\'","'")
        lang = lang.replace("\\n", "\n")

        return lang
    }

    /*
        Statics
     */

    companion object {
        val TAG = GlobalService::class.java.simpleName
        var APP_NAME = "Stages Link"
        var NOTIFICATION_ID = 124120
        /**
         * Read only when an instance initializes bleControlExecutors. Changing it later does not
         * resize an existing pool.
         */
        var MAX_DEVICES  = 10
        var NOTIFICATION_CHANNEL_ID_GLOBAL_SERVICE = "valderex.com.au.services.globalservice"
        var SINGLETON : GlobalService? = null
        @JvmStatic
        fun getInstance(): GlobalService? {
            // Logs an error but still returns null, so every caller must handle null.
            if (SINGLETON == null) {
                Log.e(TAG, "Request for null global service!")
            }

            return SINGLETON
        }

        /**
         * The JVM getter is named instance(), so Java code can call either instance() or
         * getInstance().
         */
        @get:JvmName("instance")
        val instance: GlobalService?
            get() = getInstance()
    }
}
