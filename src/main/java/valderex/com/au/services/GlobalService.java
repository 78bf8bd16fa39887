/*
 * Runs as a long-lived Android service that owns the app's background work. onCreate publishes the
 * instance through the static SINGLETON, creates the Config, UserManager and DeviceManager
 * singletons when they are absent, starts a TaskScheduler on a single-thread executor and queues
 * the cloud sync tasks on it. Other code reaches the service through getInstance and the schedule,
 * scheduleNow and cancel overloads, which forward to the scheduler and return false while it is
 * null. Scheduler state changes, Bluetooth adapter broadcasts and phone events come back out as a
 * redrawn ongoing notification, as calls into a foreground HybridPageActivity, and as per-device
 * workers. Localised text comes from a dictionary filled by setLanguageStrings.
 */
package valderex.com.au.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.UserManager;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.TaskStateListener;
import valderex.com.au.services.tasks.UpdateDashBotTextTask;
import valderex.com.au.services.tasks.cloud.SyncCalendarRoutesCloudTask;
import valderex.com.au.services.tasks.cloud.SyncFavouriteRoutesCloudTask;
import valderex.com.au.services.tasks.cloud.SyncRideFilesCloudTask;
import valderex.com.au.services.tasks.cloud.SyncWorkoutFilesCloudV1Task;
import valderex.com.au.services.tasks.cloud.SyncWorkoutFilesCloudV2Task;
import valderex.com.au.services.tasks.cloud.UpdateUserTimezoneTask;
import valderex.com.au.services.tasks.workers.OnIncomingCallWorker;
import valderex.com.au.stages.HybridPageActivity;
import valderex.com.au.stages.R;
import valderex.com.au.utils.Config;
import valderex.com.au.utils.GlobalConfig;

public class GlobalService extends Service {
    public static final String TAG = GlobalService.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the service starts and after
     * it stops; callers must expect null.
     */
    public static GlobalService SINGLETON = null;
    /**
     * Filled only by setLanguageStrings, from string keys that name an enum constant, and read
     * through getLanguageString.
     */
    public Map<LanguageStringKey, String> languageStringDictionary = new HashMap<>();
    /**
     * Returned from onBind for every bind; it exposes no methods.
     */
    public final LocalBinder binder = new LocalBinder();
    /**
     * Stays null until onCreate builds it, which is why the schedule, cancel and onGcmTaskReady
     * methods check it first.
     */
    public TaskScheduler taskScheduler;
    /**
     * Built once in onCreate and reused by resetNotification, which only swaps the text and the
     * content intent.
     */
    public NotificationCompat.Builder noteBuilder;
    /**
     * Hosts the TaskScheduler passed to execute in onCreate.
     */
    public ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs push-token registration and device async events one at a time, in submission order.
     */
    public ExecutorService miscTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Up to ten threads, handed out through getDeviceExecutors and shut down in onDestroy.
     */
    public ExecutorService deviceExecutors = Executors.newFixedThreadPool(10);
    /**
     * Set by activities through setForegroundActivity. When it is null, no activity is told about
     * Bluetooth changes or debug toggles.
     */
    public Activity foregroundActivity = null;

    /**
     * setLanguageStrings matches incoming keys against these constant names exactly. A key must be
     * added here before its text can be stored.
     */
    public enum LanguageStringKey {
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

    /**
     * An empty binder: a bound client gets the connection but no methods to call on this service.
     */
    public class LocalBinder extends Binder {

    }

    /**
     * Registered in onCreate and unregistered in onDestroy. Reacts only to the adapter turning
     * fully on or off, telling a foreground HybridPageActivity and stopping or restarting
     * DeviceManager monitoring.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // BluetoothAdapter.ERROR is the fallback when the extra is absent; it matches no
                // case below, so nothing happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                GlobalService service = GlobalService.this;
                Activity activity = service.getForegroundActivity();
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (activity != null && activity instanceof HybridPageActivity) {
                            HybridPageActivity hybrid = (HybridPageActivity) activity;
                            hybrid.onBleStateChanged(false);
                        }
                        // stop device monitoring while bluetooth is off
                        DeviceManager.SINGLETON.stopMonitoring();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (activity != null && activity instanceof HybridPageActivity) {
                            HybridPageActivity hybrid = (HybridPageActivity) activity;
                            hybrid.onBleStateChanged(true);
                        }
                        // restart device monitoring
                        DeviceManager.SINGLETON.reinitMonitoring();
                        break;
                    // Transitional states need no action; monitoring restarts only when STATE_ON
                    // arrives.
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    /**
     * Returns the running instance, or null before onCreate and after onDestroy. The null case is
     * logged as an error so such calls show up in the log.
     */
    public static GlobalService getInstance() {
        if (SINGLETON == null) {
            Log.e(TAG, "Request for null global service!");

            // capture the caller's stack trace
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            try {
                throw new Exception("Request for null global service");
            } catch (Exception e) {
                e.printStackTrace(pw);
            }
        }
        return SINGLETON;
    }

    /**
     * Adds the listener through the scheduler, while unsubscribe removes it straight from
     * taskScheduler.state.listeners. Both expect onCreate to have built the scheduler.
     */
    public void subscribe(TaskStateListener listener) {
        taskScheduler.add(listener);
    }

    public void unsubscribe(TaskStateListener listener) {
        taskScheduler.state.listeners.remove(listener);
    }

    public ExecutorService getDeviceExecutors() {
        return deviceExecutors;
    }

    public void setForegroundActivity(Activity activity) {
        foregroundActivity = activity;
    }

    public Activity getForegroundActivity() {
        return foregroundActivity;
    }

    /**
     * Never returns null: a missing key logs a warning and yields an empty string. Stored text is
     * unescaped on each call, so the dictionary keeps the raw form.
     */
    public String getLanguageString(LanguageStringKey key) {
        String value = languageStringDictionary.get(key);
        if (value == null) {
            Log.w(TAG, "missing language string: " + key);

            value = "";
        } else {
            // These are regular expressions: "\\\\'" matches a backslash then a quote and "\\\\n"
            // matches a backslash then n, as the regex engine reads the escapes.
            value = value.replaceAll(" &#8239;", "");
            value = value.replaceAll("\\\\'", "'");
            value = value.replaceAll("\\\\n", "\n");
        }

        return value;
    }

    /**
     * A null map is ignored and the old strings stay. Otherwise the dictionary is replaced
     * wholesale, so keys absent from the new map are lost. For example, "ok" is stored while "OK"
     * is logged and skipped.
     */
    public void setLanguageStrings(Map<String, String> languageStrings) {
        if (languageStrings != null) {
            languageStringDictionary.clear();

            for (Map.Entry<String, String> entry : languageStrings.entrySet()) {
                try {
                    LanguageStringKey key = LanguageStringKey.valueOf(entry.getKey());
                    languageStringDictionary.put(key, entry.getValue());
                } catch (IllegalArgumentException error) {
                    Log.w(TAG, "Attempt to add unsupported language string: " + entry.getKey());
                }
            }
        }
    }

    public void initNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26); earlier versions skip this
        // and rely on the builder's priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            // NOTE: the name is visible from the app notification settings.
            String name = "Stages";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // This channel id must match the one given to the NotificationCompat.Builder in
            // onCreate for its notifications to show on API 26 and above.
            NotificationChannel mChannel = new NotificationChannel(
                    "valderex.com.au.services.globalservice",
                    name,
                    importance
            );
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Published first so code run from the steps below can reach the service through
        // getInstance.
        SINGLETON = this;

        // Created only if no earlier component made them; resetNotification and the scheduler read
        // UserManager.SINGLETON.
        if (Config.SINGLETON == null) {
            Config.SINGLETON = new Config(getApplicationContext());
        }
        if (UserManager.SINGLETON == null) {
            UserManager.SINGLETON = new UserManager(getApplicationContext());
        }

        // The channel must exist before resetNotification below posts the foreground notification.
        initNotificationChannel();

        noteBuilder = new NotificationCompat.Builder(
                this,
                "valderex.com.au.services.globalservice"
        );
        noteBuilder.setContentTitle("Stages Link");
        noteBuilder.setSmallIcon(R.drawable.ic_stagesiconmono);
        // Minimum priority, no sound and FLAG_ONLY_ALERT_ONCE keep the frequent redraws from
        // resetNotification silent.
        noteBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        noteBuilder.setSound(null);
        noteBuilder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        // With update=false this calls startForeground, so the service runs in the foreground with
        // its initial text before any task runs.
        resetNotification(null, false);

        taskScheduler = new TaskScheduler(getApplicationContext(), UserManager.SINGLETON);
        // Every task below is queued with now=false rather than run at once.
        final boolean immediateSchedule = false;

        // re-draw the notification whenever the scheduler state changes
        taskScheduler.add(new TaskStateListener() {
            @Override
            public void onUpdate(DeviceState state) {
                // update=true re-posts under the same id, replacing the notification instead of
                // calling startForeground again.
                resetNotification(state, true);
            }
        });

        // The notification listener is attached before the scheduler starts, so state changes from
        // its first run reach it.
        taskExecutor.execute(taskScheduler);

        // Created here only if absent, after the first notification; resetNotification checks
        // DeviceManager.SINGLETON for null, so it is fine for it to be missing up to this point.
        if (DeviceManager.SINGLETON == null) {
            DeviceManager.SINGLETON = new DeviceManager(getApplicationContext());
        }
        UserManager.SINGLETON.add(DeviceManager.SINGLETON);

        // Seven tasks are queued on each start; the scheduler decides when each runs.
        taskScheduler.schedule(new UpdateUserTimezoneTask(getApplicationContext()), immediateSchedule);
        taskScheduler.schedule(new UpdateDashBotTextTask(getApplicationContext()), immediateSchedule);
        taskScheduler.schedule(new SyncRideFilesCloudTask(getApplicationContext()), immediateSchedule);
        taskScheduler.schedule(new SyncWorkoutFilesCloudV1Task(getApplicationContext()), immediateSchedule);
        taskScheduler.schedule(new SyncWorkoutFilesCloudV2Task(getApplicationContext()), immediateSchedule);
        taskScheduler.schedule(new SyncCalendarRoutesCloudTask(getApplicationContext()), immediateSchedule);
        taskScheduler.schedule(new SyncFavouriteRoutesCloudTask(getApplicationContext()), immediateSchedule);

        // re-register the stored push token
        miscTaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because registerPushToken makes a request through
                // TPClient. It does nothing when no token is stored.
                MyFirebaseInstanceIdService.registerPushToken(getApplicationContext());
            }
        });

        // listen for bluetooth adapter state changes
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same empty binder.
        return binder;
    }

    @Override
    public void onDestroy() {
        // Expects DeviceManager.SINGLETON to exist, as onCreate guarantees.
        DeviceManager.SINGLETON.close();

        // true also removes the notification posted by startForeground.
        stopForeground(true);

        if (taskScheduler != null) {
            taskScheduler.close();
        }
        if (taskExecutor != null) {
            taskExecutor.shutdown();
        }
        if (miscTaskExecutor != null) {
            miscTaskExecutor.shutdown();
        }
        if (deviceExecutors != null) {
            deviceExecutors.shutdown();
        }

        // After this, getInstance returns null, and IncomingCallManager and IncomingSMSManager
        // drop their events.
        SINGLETON = null;

        // Pairs with the registerReceiver call at the end of onCreate.
        unregisterReceiver(mReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Keeps the default result, so the system does not call onRebind for later binds.
        return super.onUnbind(intent);
    }

    /**
     * Routes by class name: now=true goes to scheduleNow, otherwise to the ordinary queue. It
     * returns false while no scheduler exists, otherwise the scheduler's own result.
     */
    public boolean schedule(final String commandClass, boolean now) {
        if (taskScheduler == null) {
            return false;
        } else if (now) {
            return taskScheduler.scheduleNow(commandClass);
        } else {
            return taskScheduler.schedule(commandClass);
        }
    }

    public boolean scheduleNow(final String commandClass) {
        if (taskScheduler == null) {
            return false;
        } else {
            return taskScheduler.scheduleNow(commandClass);
        }
    }

    /**
     * The Task overloads map to taskScheduler.schedule(task, now), with now false here, true in
     * scheduleNow, and caller-chosen in the three-argument form.
     */
    public boolean schedule(final Task task) {
        if (taskScheduler == null) {
            return false;
        } else {
            return taskScheduler.schedule(task, false);
        }
    }

    public boolean scheduleNow(final Task task) {
        if (taskScheduler == null) {
            return false;
        } else {
            return taskScheduler.schedule(task, true);
        }
    }

    public boolean schedule(final Task task, boolean now) {
        if (taskScheduler == null) {
            return false;
        } else if (now) {
            return taskScheduler.schedule(task, true);
        } else {
            return taskScheduler.schedule(task, false);
        }
    }

    /**
     * Returns true whenever the scheduler exists, whether or not a matching task was queued.
     */
    public boolean cancel(String commandClass) {
        if (taskScheduler == null) {
            return false;
        } else {
            taskScheduler.cancel(commandClass);
            return true;
        }
    }

    /**
     * Cancels by device. As with the class-name form, true means only that a scheduler was there
     * to ask.
     */
    public boolean cancel(TPDevice device) {
        if (taskScheduler == null) {
            return false;
        } else {
            taskScheduler.cancel(device);
            return true;
        }
    }

    /**
     * Dropped without notice before onCreate has built the scheduler.
     */
    public void onGcmTaskReady(String name) {
        if (taskScheduler != null) {
            taskScheduler.onGcmTaskReady(name);
        }
    }

    /**
     * Looks the device up by MAC address and hands the event to that device's own task scheduler
     * on miscTaskExecutor, so the caller's thread returns at once. Unknown devices, or devices
     * without a DashIO control, drop the event.
     */
    public void onAsyncEvent(Context context, BluetoothDevice bdevice, final int eventID, final byte[] data) {
        TPDevice device = DeviceManager.SINGLETON.getByMac(bdevice.getAddress());
        if (device != null) {
            final DashIO dashio = DeviceManager.SINGLETON.getControl(device);
            if (dashio != null) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        dashio.getDeviceTaskScheduler().onEvent(context, eventID, data);
                    }
                };
                // Shares the single misc thread with push-token registration, so events run in
                // arrival order but may wait behind it.
                miscTaskExecutor.execute(task);
            }
        }
    }

    /**
     * Sends the caller's number to every connected device that has a DashIO control. Each device
     * gets its own new thread, so one slow device does not hold up the others. With no
     * DeviceManager, nothing happens.
     */
    public void onIncomingCall(final Context context, final String msg) {
        String message = "onIncomingCall " + msg;

        if (DeviceManager.SINGLETON != null) {
            for (TPDevice device : DeviceManager.SINGLETON.list()) {
                if (!device.isConnected()) {
                    continue;
                }

                DashIO dashio = DeviceManager.SINGLETON.getControl(device);
                if (dashio == null) {
                    continue;
                }

                // Passes the number with a null message; onIncomingSMS builds the same worker with
                // the sender and the text.
                final OnIncomingCallWorker worker = new OnIncomingCallWorker(dashio, msg, null);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Each run gets a fresh DeviceState rather than the scheduler's shared
                        // state.
                        worker.run(context, new DeviceState());
                    }
                };
                (new Thread(r)).start();
            }
        }
    }

    /**
     * Uses the same fan-out as onIncomingCall, but passes the sender and the text to the worker
     * and logs a warning when there is no DeviceManager.
     */
    public void onIncomingSMS(final Context context, final String sender, final String msg) {
        String message = "onIncomingSMS '" + sender + "' '" + msg + "'";

        if (DeviceManager.SINGLETON != null) {
            for (TPDevice device : DeviceManager.SINGLETON.list()) {
                if (!device.isConnected()) {
                    String skipped = "onIncomingSMS NOT sending to disconnected " + device.getName();
                    continue;
                }

                String sending = "onIncomingSMS Sending to " + device.getName();
                DashIO dashio = DeviceManager.SINGLETON.getControl(device);
                if (dashio == null) {
                    continue;
                }

                final OnIncomingCallWorker worker = new OnIncomingCallWorker(dashio, sender, msg);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        worker.run(context, new DeviceState());
                    }
                };
                (new Thread(r)).start();
            }
        } else {
            Log.w(TAG, "onIncomingSMS No DeviceManager");
        }
    }

    /**
     * Text is login_required when there is no user or TPClient is not ready. While the scheduler
     * is idle (null state, idle type or idle state), it is connected_to followed by the connected
     * device names; otherwise it is null. update=false starts the foreground service, while true
     * only re-posts.
     */
    public final void resetNotification(DeviceState state, boolean update) {
        String content = null;
        if (UserManager.SINGLETON.mUser != null && TPClient.SINGLETON.ready()) {
            if (DeviceManager.SINGLETON != null
                    && (state == null
                    || state.type == DeviceState.TaskType.idle
                    || state.state == DeviceState.TaskState.idle)) {
                List<String> deviceNames = new ArrayList<>();
                for (TPDevice device : DeviceManager.SINGLETON.list()) {
                    if (device.isConnected()) {
                        deviceNames.add(device.getName());
                    }
                }

                // Joins the names with ", ": for example ["Dash A", "Dash B"] gives "Dash A, Dash
                // B", and the text becomes the connected_to string plus " Dash A, Dash B".
                if (deviceNames.size() > 0) {
                    StringWriter writer = new StringWriter();
                    // remove(0) drains the list front to back, keeping the device order.
                    writer.append(deviceNames.remove(0));
                    while (deviceNames.size() > 0) {
                        writer.append(", ");
                        writer.append(deviceNames.remove(0));
                    }

                    content = getLanguageString(LanguageStringKey.connected_to) + " " + writer.toString();
                }
            }
        } else {
            content = getLanguageString(LanguageStringKey.login_required);
        }

        Intent nextIntent = new Intent(this, HybridPageActivity.class);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // content stays null while busy or when no device is connected, which clears the earlier
        // text.
        noteBuilder.setContentText(content);
        // A fixed request code with flags 0 makes later calls reuse the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 10, nextIntent, 0);
        noteBuilder.setContentIntent(pendingIntent);
        if (update) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id as startForeground, so this replaces the foreground notification
            // instead of adding a second one.
            mNotificationManager.notify(124120, noteBuilder.build());
        } else {
            startForeground(124120, noteBuilder.build());
        }
    }

    public void resetNotification() {

        // Redraws from the scheduler's current state, or as idle with null before the scheduler
        // exists.
        resetNotification((taskScheduler != null) ? taskScheduler.state : null, true);
    }

    /**
     * Asks each task registered under this key whether it wants to rerun, and queues those that
     * say yes. For enable_debug it then toggles WebView debugging. Expects onCreate to have built
     * taskScheduler.
     */
    public void onPreferenceChanged(final String key, Object value) {
        if (taskScheduler.isAlive) {
            Set<Task> set = taskScheduler.reschedule_on_change.get(key);
            if (set != null) {
                for (Task c : set) {
                    if (c.reschedule(key, value)) {
                        if (!taskScheduler.isScheduled(c)) {
                            // Offered straight onto the scheduler's queue; the isScheduled check
                            // keeps a task from being queued twice.
                            taskScheduler.queue.offer(c);
                        }
                    }
                }
            }

        }

        if ("enable_debug".equals(key)) {
            // reset web view debugging
            final Activity a = GlobalService.getInstance().getForegroundActivity();
            if (a != null) {
                // Runs on the UI thread through the foreground activity. With no activity, the
                // WebView setting is left as it was.
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                        // Debugging stays on for debuggable builds whatever the preference;
                        // otherwise it follows ENABLE_DEBUG_BOOL.
                        debuggable = debuggable || isDebug();
                        WebView.setWebContentsDebuggingEnabled(debuggable);
                    }
                });
            }
        }
    }

    public boolean isDebug() {
        // Reads the preference fresh on each call, so a change applies at once.
        return GlobalConfig.SettingsKey.ENABLE_DEBUG_BOOL.getBool(getApplicationContext());
    }
}
