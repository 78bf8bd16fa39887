package com.drabetec.dash1.ble.commands;

import com.drabetec.dash1.ble.BleDeviceControl;
import com.drabetec.link.device.Dash;
import com.drabetec.link.device.DeviceState;
import com.drabetec.link.tasks.ProgressUpdater;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class DashIO {

    /**
     * Pairing queue, where the state of the user input can be added
     * such that it is passed to the interested pairing process.
     */
    public BlockingQueue<PairingTuple> pairingQueue = new LinkedBlockingQueue<>();

    public final Dash device;
    public final BleDeviceControl control;

    public enum DashNotificationId {
        PAIRING_CODE        (1),
        FIRMWARE_UPDATE     (2),
        DASHBOT             (3),
        TODAYS_WORKOUT      (4),
        INCOMING_CALL       (5),
        SMS_RECEIVED        (6),
        IN_RIDE_REMINDER_DRINK (7),
        IN_RIDE_REMINDER_EAT   (8),
        DASH_SETTING_UP        (9);

        /**
         * The id is fixed per constant by its constructor argument, not by declaration order.
         */
        public int mId;

        DashNotificationId( int id ) { mId = id; }

        public int getId() { return mId; }
    }

    public enum PairingState {
        cancel,
        retry,
        code
    }

    public static class PairingTuple {
        public PairingState state;
        public String       code;

        public PairingTuple( PairingState state, String code ) {
            this.state = state;
            this.code  = code;
        }

        @Override
        public String toString() {
            return "PairingTuple{" +
                    "state=" + state +
                    ", code='" + code + '\'' +
                    '}';
        }
    }

    /**
     * @param device
     */
    public DashIO(Dash device, BleDeviceControl bleDeviceControl) {
        this.device = device;
        control     = bleDeviceControl;
    }

    /**
     * Subclasses should override this method to display a toast of the given message text.
     *
     * @param c
     * @param messageText
     * @return
     */
    public abstract boolean showToast( DashNotificationId c, String messageText );

    /**
     * Generates a progress tracker that will update the DeviceState field,
     * @param state
     * @param subTaskType
     * @param taskState
     * @param startPercentage
     * @param endPercentage
     * @return a progress tracker to update between the start and end percentage
     * @see ProgressUpdater
     */
    public static ProgressUpdater getProgressTracker( final DeviceState state, final DeviceState.SubTaskType subTaskType, final DeviceState.TaskState taskState, final int startPercentage, final int endPercentage ) {
        // A null state yields a null tracker, so callers must check before use.
        if (state == null) {
            return null;
        }

        return new ProgressUpdater() {
            @Override
            public void onStart() {
                state.update( state.getMac(), state.getType(), subTaskType, taskState, null, startPercentage );
            }

            @Override
            public void onFinish() {
                state.update( state.getMac(), state.getType(), subTaskType, taskState, null, endPercentage );
            }

            @Override
            public void onProgress(int currentPartialProgressAsPercentage) {
                // The partial percentage is mapped into the start to end range. For example, start
                // 20, end 60 and partial 50 give round(40 * 50 / 100) + 20 = 40. The product is
                // computed in int before the float division.
                final int totalProgressPercentage = Math.round( ( endPercentage - startPercentage ) * currentPartialProgressAsPercentage / 100f ) + startPercentage;
                state.update( state.getMac(), state.getType(), subTaskType, taskState, null, totalProgressPercentage );
            }
        };
    }

    /**
     * Helper method to get deviceinfo strings from the device.
     *
     * @return
     */
    public final String getDeviceInfo(BleCommand_GetDeviceInfoServiceString del) {
        // The command is queued first so the wait below has something to complete it.
        control.add(del);

        try {
            // Waits with no timeout. The call returns only after the latch is released or the
            // thread is interrupted.
            String v = del.getResult();
            // A cancelled or empty result stays null. Otherwise surrounding whitespace is removed.
            return ((v == null) ? null : v.trim());
        }
        catch (InterruptedException ignored) {}

        // Reached only after an interrupt, which is reported as null.
        return null;
    }
}
