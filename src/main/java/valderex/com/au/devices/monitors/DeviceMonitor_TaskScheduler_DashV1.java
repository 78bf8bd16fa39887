/*
 * Handles events from first-generation dashes, which arrive as raw command codes with byte
 * payloads. Two codes become ride-state changes and a third is decoded into a button and press
 * kind for the DashIO. Starting a ride cancels the ride and workout file syncs, and stopping one
 * queues a delayed ride sync. Forgetting the device clears the stored ride data and cached config,
 * logout clears workout data, and pairing always needs a PIN.
 */
package valderex.com.au.devices.monitors;

import android.content.Context;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.BleCommand_Dash_V1_PushButton;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.SyncRideFilesDashTask;
import valderex.com.au.services.tasks.SyncWorkoutFilesDashTask;
import valderex.com.au.services.tasks.workers.v1.SyncConfigFilesDashV1Worker;
import valderex.com.au.services.tasks.workers.v1.SyncRideFilesDashV1Worker;
import valderex.com.au.services.tasks.workers.v1.SyncWorkoutFilesDashV1Worker;

/**
 * Listening for dash events.
 */
public class DeviceMonitor_TaskScheduler_DashV1 extends DeviceMonitor_TaskScheduler {

    public final DashIO_V1 dashio;

    public DeviceMonitor_TaskScheduler_DashV1(DashIO_V1 dashio, TPDevice device) {
        super(device);
        this.dashio = dashio;
    }

    @Override
    public void onEvent(Context context, int cmd, byte[] value) {

        switch (cmd) {
            case 47: // ride paused
                onRideStateChanged(context, TPDevice.RideState.idle);
                break;
            case 46: // ride started
                onRideStateChanged(context, TPDevice.RideState.inride);
                break;
            case 108: { // button press
                // The payload must be at least 6 bytes long. Bytes 4 and 5 index straight into the
                // enum value arrays. A short payload, or a byte that is negative or past the last
                // constant, throws ArrayIndexOutOfBoundsException, and nothing here catches it.
                final BleCommand_Dash_V1_PushButton.BUTTONS button = BleCommand_Dash_V1_PushButton.BUTTONS.values()[value[4]];
                final BleCommand_Dash_V1_PushButton.BUTTON_PRESS type = BleCommand_Dash_V1_PushButton.BUTTON_PRESS.values()[value[5]];
                dashio.onButtonEvent(button, type);
            }
            break;
        }
    }

    @Override
    public void onRideStarted(Context context) {
        // cancel sync tasks
        GlobalService.getInstance().cancel(SyncRideFilesDashTask.getId(dashio.device));
        GlobalService.getInstance().cancel(SyncWorkoutFilesDashTask.getId(dashio.device));
    }

    @Override
    public void onRideStopped(Context context) {
        // Delayed, with no forced media sync, so the auto-sync setting decides between a full ride
        // sync and a list refresh.
        rescheduleSyncDeviceRides(context, true, false);
    }

    @Override
    public void handleForgetDevice(Context context) {
        SyncRideFilesDashV1Worker.clear(context, device);

        // remove cached config files
        File dir = SyncConfigFilesDashV1Worker.getDeviceCachedConfigDir(context, device);
        // The directory may never have been made, so deletion is skipped when it is absent.
        if (dir.exists()) {
            CollectionUtils.delete(dir);
        }
    }

    @Override
    public void handleLogout(Context context) {
        SyncWorkoutFilesDashV1Worker.clear(context);
    }

    @Override
    public boolean requiresPinCodeToPair() {
        return true;
    }

    @Override
    public DashIO getDashIO() {
        return dashio;
    }
}
