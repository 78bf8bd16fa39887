/*
 * Base for per-device Dash I/O: it holds a device record and the BLE control that commands are
 * queued on. Device-specific actions such as pins, toasts, ride state and info refresh are left
 * abstract. The concrete helpers follow one pattern: create a command, add it to the control,
 * block on getResult, and copy a non-null result into the device record, treating an interruption
 * as no result. getProgressTracker maps 0 to 100 progress into a slice of a task's percent range.
 */
package valderex.com.au.ble.commands;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import valderex.com.au.ble.BleDeviceControl;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.devices.monitors.DeviceMonitor_TaskScheduler;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.IProgressUpdate;
import valderex.com.au.services.tasks.DeviceState;

public abstract class DashIO {
    public final TPDevice device;
    public final BleDeviceControl control;
    /**
     * Unbounded queue of pairing outcomes, each a state with a code. Nothing in this class adds to
     * it or takes from it.
     */
    public BlockingQueue<PairingTuple> pairingQueue = new LinkedBlockingQueue<>();

    public DashIO(TPDevice device, BleDeviceControl control) {
        this.device = device;
        this.control = control;
    }


    public abstract boolean showPin(String pin);


    public abstract boolean clearPairedUser(long serverId) ;

    public abstract boolean showToast(DashIO.DashNotificationId notificationId, String message);

    public abstract boolean showToast(DashIO.DashNotificationId notificationId, String title, String message);

    public abstract TPDevice.RideState getRideState();

    public abstract void reportDeviceRemoved();


    /**
     * All supported Dash Notification IDs
     */
    public enum DashNotificationId {
        /**
         * Each constant carries a numeric id in mId, set from its constructor argument; the ids
         * run from 1 to 9.
         */
        PAIRING_CODE(1),
        FIRMWARE_UPDATE(2),
        DASHBOT(3),
        TODAYS_WORKOUT(4),
        INCOMING_CALL(5),
        SMS_RECEIVED(6),
        IN_RIDE_REMINDER_DRINK(7), // Drink Reminder
        IN_RIDE_REMINDER_EAT(8), // Fuel reminder
        DASH_SETTING_UP(9); // Notification while device is being set up

        public int mId;

        DashNotificationId(int i) {
            mId = i;
        }
    }



    public abstract boolean getAndUpdateDeviceInfo();

    /**
     * Returns null when deviceState is null, so callers must accept a null tracker. Otherwise
     * onStart and onFinish report the two bounds for the given subtask and state.
     */
    public static IProgressUpdate getProgressTracker(final DeviceState deviceState, final DeviceState.SubTaskType subTaskType, final DeviceState.TaskState taskState, final int startPercent, final int finishPercent) {
        IProgressUpdate progressUpdateTracker;

        if (deviceState == null) {
            progressUpdateTracker = null;
        } else {
            progressUpdateTracker = new IProgressUpdate() {

                @Override
                public void onStart() {
                    deviceState.update(subTaskType, taskState, startPercent);
                }

                @Override
                public void onFinish() {
                    deviceState.update(subTaskType, taskState, finishPercent);
                }

                @Override
                public void onProgress(int progress) {
                    // Maps progress linearly between startPercent and finishPercent. The division
                    // is integer, so the result is truncated: for start 10, finish 15 and progress
                    // 50, 5*50/100 is 2, giving 12.
                    int currentPercent = startPercent + Math.round(((finishPercent - startPercent) * progress) / 100);
                    deviceState.update(subTaskType, taskState, currentPercent);
                }
            };
        }
        return progressUpdateTracker;
    }

    public abstract DeviceMonitor_TaskScheduler getDeviceTaskScheduler();

    /**
     * Queues a battery read and blocks for the result. A non-null reading is stored on the device.
     * A null or interrupted read leaves the device untouched and returns false.
     */
    public boolean getAndUpdateBatteryLevel() {
        boolean connected;

        BleCommand_GetBattery cmd = new BleCommand_GetBattery();
        control.add(cmd);
        Integer battPercent = null;
        try {
            battPercent = cmd.getResult();
        } catch (InterruptedException ignored) {
        }

        if(battPercent != null) {
            device.setBatteryLevel(battPercent);
        }

        connected = battPercent != null;
        return connected;
    }

    /**
     * Stores the serial on the device only when a string was read, and returns whether one was.
     */
    public boolean getAndUpdateSerialNumber() {
        String result = getDeviceInfo(new BleCommand_GetSerialNumber());
        if (result != null) {
            device.setSerial(result);
        }

        return result != null;
    }

    /**
     * Return device info string of specified type
     * @param cmd the command to execute
     * @return device info string result or null
     */
    public final String getDeviceInfo(BleCommand_GetDeviceInfoServiceString cmd) {
        String dashInfo;
        // Queues the command and then blocks on its result. A null result stays null, any string
        // is trimmed of surrounding whitespace, and an interrupted wait yields null.
        control.add(cmd);
        try {
            dashInfo = cmd.getResult();
            if (dashInfo == null) {
                dashInfo = null;
            } else {
                dashInfo = dashInfo.trim();
            }
        } catch (InterruptedException e) {
            dashInfo = null;
        }
        return dashInfo;
    }


    /**
     * Get device firmware
     *
     * @return Firmware version or null if not found
     */
    public String getFirmware() {
        return getDeviceInfo(new BleCommand_GetFirmware());
    }


    /**
     * Reset the control and clean up
     */
    public final void resetIO() {
        // reset the control
        control.reset();
        // Cancel anything the global service is running for this device
        GlobalService.getInstance().cancel(device);
    }

    /**
     * Value type carried by pairingQueue; both fields are public and mutable, and toString quotes
     * the code.
     */
    public static class PairingTuple {
        public PairingState state;
        public String code;

        public PairingTuple(PairingState state, String code) {
            this.state = state;
            this.code = code;
        }

        @Override
        public String toString() {
            return "PairingTuple{" +
                    "state=" + state +
                    ", code='" + code + '\'' +
                    '}';
        }
    }

    public enum PairingState {cancel, retry, code}

}
