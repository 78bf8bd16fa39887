package valderex.com.au.services;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

import valderex.com.au.dao.ConnectivityType;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.TaskWorker;

/**
 * A schedulable unit of work with throttling, success delays and error retries.
 */
public abstract class Task {
    public final String id;
    /* Connectivity the task needs; when set, error retries are rescheduled as network tasks. */
    public final ConnectivityType requiresConnectivity;
    public final boolean requiresLogin;
    public final TaskWorker task;
    /**
     * Earliest time, in epoch ms, a run may start; 0 means no limit.
     */
    public final AtomicLong minNextTs = new AtomicLong(0);
    /**
     * Stays null until a scheduler adopts the task; without it, no rescheduling happens.
     */
    public TaskScheduler scheduler = null;

    public Task(final String id, final TaskWorker task,
                final boolean requiresLogin, final ConnectivityType requiresConnectivity) {

        this.id = id;
        this.task = task;
        this.requiresConnectivity = requiresConnectivity;
        this.requiresLogin = requiresLogin;
    }

    public abstract TPDevice getDevice();

    /**
     * Whether a change of the given preference should reschedule this task.
     */
    public boolean reschedule(final String key, final Object value) {
        return false;
    }

    public long getDelayMsOnSuccess(final Context context) {
        return 0;
    }

    /**
     * @return Keys of the preferences whose changes should reschedule this task.
     */
    public String[] rescheduleOnPreferenceChanges() {
        return new String[0];
    }

    /**
     * Delay the worker task this many milliseconds after an error occurred.
     */
    public long getDelayMsOnError(final Context context) {
        return 0;
    }

    /**
     * How long should we be forced to wait between task runs.
     */
    public long getMinDelayBetweenRun() {
        return 0;
    }

    /**
     * Runs the worker unless it is throttled, then reschedules based on the outcome. The device is
     * notified after every attempt except a skip.
     */
    public void runAndReschedule(final Context context, DeviceState deviceState) {
        boolean success = false;

        try {
            final Long minNextTs = this.minNextTs.get();
            final long now = System.currentTimeMillis();

            // Ignore requests to trigger the task before this timestamp
            if (now >= minNextTs) {
                success = task.runTask(context, deviceState);

                if (success) {
                    long msOnSuccess = getDelayMsOnSuccess(context);
                    if (msOnSuccess > 0 && scheduler != null) {
                        scheduler.reschedule(this, msOnSuccess);
                    }

                    // The throttle window advances only after a successful run.
                    this.minNextTs.set(now + getMinDelayBetweenRun());
                } else {
                    Log.e(TaskScheduler.class.getSimpleName(), String.format("Task was not a success. id=%s", id));
                }
            } else {
                // Skipped runs are deferred only for tasks that repeat on success, and they are
                // deferred to exactly when the throttle window expires.
                long msOnSkip = getDelayMsOnSuccess(context);
                if (msOnSkip > 0 && scheduler != null) {
                    long newDelay = minNextTs - now;
                    scheduler.reschedule(this, newDelay);
                }
                // Returning here means the finally block still notifies the device, but the error
                // retry below is skipped.
                return;
            }
        } catch (Exception e) {
            Log.e(TaskScheduler.class.getSimpleName(), String.format("Unhandled exception in task", id), e);
        } finally {
            // Notify the device that an update has occurred.
            TPDevice device = getDevice();
            if (device != null) device.notifyDeviceUpdated();
        }

        // An exception also leaves success false, so it is retried like a failed run.
        if (!success) {
            long msOnError = getDelayMsOnError(context);
            if (msOnError > 0 && scheduler != null) {
                if (requiresConnectivity != null) {
                    scheduler.rescheduleNetworkTask(this, msOnError);
                } else {
                    scheduler.reschedule(this, msOnError);
                }
            }
        }
    }

    public void cancel() {
        task.cancel();
    }

    public void resetNextRun() {
        // Lifts the throttle so the next request runs immediately.
        minNextTs.set(0);
    }
}
