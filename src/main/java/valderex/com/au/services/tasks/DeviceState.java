/*
 * Holds a device's current task status (type, sub-task, state, progress, MAC, error) and pushes
 * each change to registered TaskStateListeners. Writers go through update or reset. These take
 * lock, skip calls that change nothing, write the volatile fields and then broadcast a detached
 * copy. Listeners are added straight to the public queue and receive that copy, so later writes to
 * this object do not alter it. The percent helpers turn counts into 0–100 progress values,
 * optionally mapped into a sub-range.
 */
package valderex.com.au.services.tasks;

import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.GlobalService;

public class DeviceState {

    public final Object lock = new Object();

    /**
     * Concurrent queue, so broadcast can iterate while other threads add or remove listeners
     * without ConcurrentModificationException.
     */
    public final Queue<TaskStateListener> listeners = new ConcurrentLinkedQueue<>();

    public volatile TaskType type = TaskType.idle;
    public volatile TaskState state = TaskState.idle;
    /**
     * -1 is the value set at start and by reset. update caps values at 100 but leaves negatives as
     * they are.
     */
    public volatile int progress = -1;
    public volatile String mac = null;
    public volatile StateErrorKey error = null;
    public volatile SubTaskType subType = null;

    public DeviceState() {

    }

    /**
     * Sends one snapshot to every listener in queue order. An exception from one listener is
     * logged and the rest still get the update. update and reset call this while holding lock, so
     * listeners run on the writing thread under that lock.
     */
    public final void broadcast() {

        DeviceState copy = copy();

        for (TaskStateListener listener : listeners) {
            try {
                listener.onUpdate(copy);
            } catch (Exception e) {
                Log.e(DeviceState.class.getSimpleName(), "Unexpected exception in broadcast", e);
            }
        }
    }

    /**
     * Copies only the six status fields. The copy gets its own empty listener queue, so broadcast
     * on a copy reaches no one.
     */
    public final DeviceState copy() {
        DeviceState copy = new DeviceState();
        copy.type = type;
        copy.subType = subType;
        copy.state = state;
        copy.progress = progress;
        copy.mac = mac;
        copy.error = error;
        return copy;
    }

    /**
     * Sets state to error with progress 0, keeping type and sub-task and clearing error. It then
     * blocks the calling thread for two seconds. An interrupt ends the pause early and is
     * swallowed.
     */
    public void onError() {
        update(TaskState.error, 0);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Restores the initial values and broadcasts even if nothing changed. It then clears the
     * service notification when a GlobalService instance exists.
     */
    public void reset() {
        synchronized (lock) {
            type = TaskType.idle;
            subType = null;
            state = TaskState.idle;
            progress = -1;
            mac = null;
            error = null;
            broadcast();

            GlobalService service = GlobalService.getInstance();
            if (service != null) {
                service.resetNotification();
            }
        }
    }


    /**
     * Changes state and progress only. Type, sub-task and MAC are kept, and error is cleared to
     * null.
     */
    public void update(TaskState state, int progress) {
        update(null, type, subType,state, progress);
    }

    public void update(TPDevice device, TaskType type,SubTaskType subType, TaskState state, int progress) {
        update(device, type,subType, state, null, progress);
    }

    /**
     * Replaces the sub-task and keeps type and MAC. Error is cleared.
     */
    public void update(@SuppressWarnings("SameParameterValue") SubTaskType state, TaskState taskState, int progress) {
        update(null, type,state, taskState, progress);
    }

    /**
     * A null device keeps the stored MAC, and null type or state become idle. Example: with
     * rides/downloading/50 and no error stored, the same call again returns without broadcasting,
     * while progress 150 is stored as 100. MAC is not compared, so a call that differs only in
     * device stores nothing.
     */
    public void update(TPDevice device, TaskType type,SubTaskType subType, TaskState state, StateErrorKey error, int progress) {
        synchronized (lock) {

            String mac = this.mac;
            if (device != null) {
                mac = device.getMac();
            }
            progress = Math.min(100, progress);

            ConcurrentLinkedQueue<TaskStateListener> clone = new ConcurrentLinkedQueue<>();

            if (type == null) {
                type = TaskType.idle;
            }
            if (state == null) {
                state = TaskState.idle;
            }

            boolean noUpdate = this.type == type
                    && this.subType == subType
                    && this.state == state
                    && this.error  == error
                    && this.progress == progress;

            if (noUpdate) {
                return;
            }

            this.mac = mac;
            this.type = type;
            this.subType = subType;
            this.state = state;
            this.error = error;
            this.progress = Math.min(progress, 100);

            broadcast();
        }
    }

    /**
     * Moves to the error state with this key and progress 0, keeping type, sub-task and MAC. A
     * null key is ignored.
     */
    public void update(StateErrorKey error) {

        if (error == null) {
            return;
        }

        String mac = this.mac;
        if (mac == null) {
            mac = "unknown";
        }

        String subT = "null";
        if (subType != null) {
            subT = subType.toString();
        }

        String.format("update %s %s:%s:%s %s",mac,type,subT,state ,error);
        update(null,type,subType,TaskState.error, error, 0);

    }

    @Override
    public String toString() {
        return "DeviceState{" +
                "type=" + type +
                '}';
    }

    /**
     * Maps current/total into startPercent..endPercent using integer arithmetic. Example:
     * percent(5, 10, 20, 60): percent(5, 10) is 50, (60 - 20) * 50 is 2000, /100 is 20, so the
     * result is 40. The integer division truncates before Math.round runs.
     */
    public static int percent(int current, int total, int startPercent, int endPercent){

        int cur = percent(current, total);
        cur = (endPercent -  startPercent) * cur;
        cur = cur / 100;
        int roundedCur = Math.round(cur);
        return startPercent + roundedCur;
    }

    /**
     * Truncated share of total, so 1 of 3 gives 33. A zero total gives 0, and current at or above
     * total gives 100.
     */
    public static int percent(int current, int total) {
        if (total == 0) {
            return 0;
        }
        if (current >= total) {
            return 100;
        }
        return (int) ((double) current / total * 100.0);
    }

    public enum TaskType {
        idle,
        pairing,
        connecting,
        repair,
        rides,
        workouts,
        config,
        device,
        profiles,
        firmware,
        routes,
        shared
    }

    public enum TaskState {
        idle,
        initialising,
        stopping,
        error,
        waiting,
        blocked,
        downloading,
        uploading,
        reading,
        writing,
        processing,
        completed,
        websync,
        dashsync
    }

    public enum StateErrorKey {
        pairing_error_noconnection,
        firmware_updated_failed_director,
        firmware_updated_failed_file,
        firmware_updated_failed_no_download,
        firmware_updated_failed_partial,
        firmware_updated_stm_update_required,
        firmware_updated_lang_update_required,
        firmware_update_needs_device,
        firmware_updated_failed_battery,
        firmware_updated_failed_no_connected,
        languagepack_updated_failed_no_download,
        factorypack_updated_failed_no_download
    }

    public enum SubTaskType {
        code,
        factory,
        language,
        timeout,
        newdash
    }
}
