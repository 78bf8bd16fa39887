/*
 * Abstract base that turns a dash device's connection and ride-state events into work on the
 * GlobalService task queue. Connecting first cancels the device's queued work, then queues a
 * connect task and an immediate sync of rides, workouts, routes and config. Disconnecting cancels
 * again and tells DeviceManager. Ride-state changes are stored on the device, then passed to the
 * subclass's start and stop hooks. Subclasses supply the DashIO that every method reads its device
 * from, plus the pairing PIN flag.
 */
package valderex.com.au.devices.monitors;

import android.content.Context;

import valderex.com.au.ble.IBleDeviceListener;
import valderex.com.au.ble.IDashEventListener;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.Task;
import valderex.com.au.services.tasks.OnConnectDeviceTask;
import valderex.com.au.services.tasks.SyncCalendarRoutesDashTask;
import valderex.com.au.services.tasks.SyncConfigFilesDashTask;
import valderex.com.au.services.tasks.SyncFavouriteRoutesDashTask;
import valderex.com.au.services.tasks.SyncRideFilesDashTask;
import valderex.com.au.services.tasks.SyncSharedFilesDashTask;
import valderex.com.au.services.tasks.SyncWorkoutFilesDashTask;
import valderex.com.au.services.tasks.cloud.SyncConfigFilesCloudTask;
import valderex.com.au.services.tasks.cloud.SyncUserHeadunitCloudTask;
import valderex.com.au.services.tasks.workers.v1.UpdateRideListsV1Worker;
import valderex.com.au.utils.GlobalConfig;

public abstract class DeviceMonitor_TaskScheduler implements IBleDeviceListener, IDashEventListener {

    public final TPDevice device;

    public DeviceMonitor_TaskScheduler(TPDevice device) {
        this.device = device;
    }

    /**
     * The cancel runs before anything is scheduled so that work queued for the device earlier is
     * dropped before new work is added. Then every sync kind except media is requested with no
     * delay. The last argument is false, so whether rides are fetched depends on the auto-sync
     * setting.
     */
    public void onConnect(Context context) {
        GlobalService.getInstance().cancel(getDashIO().device);
        GlobalService.getInstance().schedule(new OnConnectDeviceTask(getDashIO(), requiresPinCodeToPair()));
        rescheduleAll(context, false, true, true, true, true, false);
    }

    /**
     * Only cancels and notifies, and nothing is rescheduled. New work is queued only when
     * onConnect runs again.
     */
    public void onDisconnect(Context context) {
        GlobalService.getInstance().cancel(getDashIO().device);
        GlobalService.getInstance().resetNotification();
        DeviceManager.SINGLETON.notifyDeviceDisconnected(getDashIO().device);
    }

    /**
     * The state is written to the device and update listeners are notified before the subclass
     * hook runs. States other than idle and inride stop after that update.
     */
    public final void onRideStateChanged(Context context, TPDevice.RideState rideState) {
        final DashIO dashio = getDashIO();

        // update device state
        dashio.device.setRideState(rideState);
        dashio.device.notifyDeviceUpdated();

        switch (rideState) {
            case idle:
                // reschedule sync to pull any dash-generated rides
                onRideStopped(context);
                break;
            case inride:
                onRideStarted(context);
                break;
        }
    }

    public abstract void onRideStarted(Context context);

    public abstract void onRideStopped(Context context);

    /**
     * Every call holds off push notifications for 1000 * 60 * 5 = 300,000 ms from now, even when
     * all flags are false. Tasks that talk to the dash are scheduled only while the device is
     * connected. Cloud tasks are scheduled regardless, and all of them pass the same delayed flag.
     */
    public final void rescheduleAll(Context context, boolean delayed, boolean syncRides, boolean syncWorkouts, boolean syncRoutes, boolean syncConfig, boolean forceStopMediaSync) {

        // stop push notifications for a while
        getDashIO().device.setIgnorePushNotificationsUntil(System.currentTimeMillis() + (1000 * 60 * 5));

        // reschedule ride sync
        if (syncRides && getDashIO().device.isConnected()) {
            rescheduleSyncDeviceRides(context, delayed, forceStopMediaSync);
        }

        if (syncConfig) {
            // Cloud tasks are named by id (from the device, or a fixed string) rather than built
            // as objects, so GlobalService must already know a task under that id.
            GlobalService.getInstance().schedule(SyncUserHeadunitCloudTask.getId(getDashIO().device), delayed);
            if (getDashIO().device.isConnected()) {
                GlobalService.getInstance().schedule(new SyncConfigFilesDashTask(context, getDashIO()), delayed);
            }
            GlobalService.getInstance().schedule(SyncConfigFilesCloudTask.getId(getDashIO().device), delayed);
        }

        if (syncWorkouts) {
            // The cloud workout task is picked by the concrete DashIO class. Any other DashIO type
            // schedules no cloud workout task but can still get the dash one.
            if (getDashIO() instanceof DashIO_V1) {
                GlobalService.getInstance().schedule("SyncWorkoutFilesCloudV1Task", delayed);
            } else if (getDashIO() instanceof DashIO_V2) {
                GlobalService.getInstance().schedule("SyncWorkoutFilesCloudV2Task", delayed);
            }
            if (getDashIO().device.isConnected()) {
                GlobalService.getInstance().schedule(new SyncWorkoutFilesDashTask(context, getDashIO()), delayed);
            }
        }

        if (syncRoutes) {
            GlobalService.getInstance().schedule("SyncCalendarRoutesCloudTask", delayed);
            GlobalService.getInstance().schedule("SyncFavouriteRoutesCloudTask", delayed);
            if (getDashIO().device.isConnected()) {
                {
                    SyncCalendarRoutesDashTask syncCalendarRoutesDashTask = new SyncCalendarRoutesDashTask(context, getDashIO());
                    // A route task is queued only when it has a worker for this dash.
                    if (syncCalendarRoutesDashTask.hasWorker()) {
                        GlobalService.getInstance().schedule(syncCalendarRoutesDashTask, delayed);
                    }
                }
                {
                    SyncFavouriteRoutesDashTask syncFavouriteRoutesDashTask = new SyncFavouriteRoutesDashTask(context, getDashIO());
                    if (syncFavouriteRoutesDashTask.hasWorker()) {
                        GlobalService.getInstance().schedule(syncFavouriteRoutesDashTask, delayed);
                    }
                }
            }
        }

        // sync shared files
        if (getDashIO().device.isConnected()) {
            // Runs whenever the device is connected, independent of the six flags.
            rescheduleSyncSharedFiles(context, delayed);
        }
    }

    public abstract void handleForgetDevice(Context context);

    /**
     * Either forceStopMediaSync or the auto-sync setting leads to a full ride-file sync. Otherwise
     * only the ride-list worker runs at once, under the id "UpdateRideListsV1Worker#" followed by
     * the device MAC. That id is built from the simple class name, so renaming the class changes
     * it.
     */
    public final void rescheduleSyncDeviceRides(Context context, boolean delayed, boolean forceStopMediaSync) {

        if (forceStopMediaSync ||
                GlobalConfig.SettingsKey.AUTO_SYNC_RIDES_BOOL.getBool(context)) {
            GlobalService.getInstance().schedule(new SyncRideFilesDashTask(context, getDashIO()), delayed);
        } else {
            GlobalService.getInstance().scheduleNow(String.format("%s#%s", UpdateRideListsV1Worker.class.getSimpleName(), getDashIO().device.getMac()));
        }
    }

    public abstract void handleLogout(Context context);

    /**
     * Queues the task only when its inner task field is set.
     */
    public void rescheduleSyncSharedFiles(Context context, boolean delayed) {
        Task task = new SyncSharedFilesDashTask(context, getDashIO());
        if (task.task != null) {
            GlobalService.getInstance().schedule(task, delayed);
        }
    }

    /**
     * Read in onConnect and handed to the connect task.
     */
    public abstract boolean requiresPinCodeToPair();

    /**
     * Must not return null, because every method here reaches the device through this DashIO.
     */
    public abstract DashIO getDashIO();
}
