/*
 * Runs the connect sequence for a head unit, reporting progress through DeviceState from 0 to 100.
 * It may subscribe V2 dashes for events, then reads the ride state and device info and hands
 * pairing to a pairing worker chosen by dash version. After pairing it marks the device connected
 * and known, refreshes the battery level and saves the device manager. When the dash is idle it
 * may show today's first pending workout as a toast, and on V1 dashes it tidies the root
 * directory. Most failures call resetIO and return false; a successful run ends by rescheduling
 * the device's task workers.
 */
package valderex.com.au.services.tasks.workers;

import android.content.Context;
import android.util.Log;

import au.com.valderex.enums.UserWorkoutState;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import net.valderex.services.activities.VUserWorkoutResult;
import net.valderex.services.users.VUser;

import valderex.com.au.api.UserManager;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.workers.cloud.AbstractSyncUpcomingActivitiesCloudWorker;
import valderex.com.au.services.tasks.workers.v1.DashPairingV1Worker;
import valderex.com.au.services.tasks.workers.v1.SyncWorkoutFilesCloudV1Worker;
import valderex.com.au.services.tasks.workers.v2.DashPairingV2Worker;
import valderex.com.au.services.tasks.workers.v2.SyncWorkoutFilesCloudV2Worker;
import valderex.com.au.utils.GsonManager;

/**
 * Task that handles all the setup and preparation we need to do when we connect to a
 * head unit.
 */
public class OnConnectDeviceWorker extends AbstractDashWorker {
    private static final String TAG = "BLE:OnConnectDeviceWrkr";

    public final DashIO dashio;
    /**
     * Passed only to the V2 pairing worker; V1 pairing never sees it.
     */
    public final boolean mRequiresPinCode;

    public OnConnectDeviceWorker(DashIO dashIO, boolean requiresPinCode) {
        this.dashio = dashIO;
        this.mRequiresPinCode = requiresPinCode;
    }

    @Override
    public DashIO getDashIO() {
        return dashio;
    }

    @Override
    public boolean run(Context context, DeviceState state) {
        // A cancelled worker returns true without touching the device or the progress state.
        if (cancelled.get()) {
            return true;
        }

        TPDevice device = dashio.device;
        DeviceManager.SINGLETON.notifyDeviceConnected(device);

        // Show the current progress
        state.update(
                device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.processing, 0);

        // Version 2 dashes have to be subscribed for event updates
        if (dashio instanceof DashIO_V2) {
            // If the event subscription fails, the connection is reset before any ride-state or
            // device-info query is made.
            if (!((DashIO_V2) dashio).subscribeForEvents()) {
                Log.e(TAG, "Could not subscribe for event updates, resetting connection");
                resetIO();
                return false;
            }
        }

        // Get the ride state from the (connected) Dash
        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.processing, 10);
        TPDevice.RideState rideState = dashio.getRideState();
        String msg = "Dash Ride State = "+rideState;
        // A null ride state means the dash could not be queried, so the connection is reset.
        // Otherwise the value is stored on the device, and the local copy later decides whether
        // the idle-only steps run.
        if (rideState == null) {
            resetIO();
            return false;
        }
        dashio.device.setRideState(rideState);

        // First step is to collect some info about the device
        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.processing, 20);
        if (!dashio.getAndUpdateDeviceInfo()) {
            Log.e(TAG, "Could not get essential device info (firmware version etc), resetting connection");
            resetIO();
            return false;
        }

        // Pair with the device
        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.processing, 30);

        // The pairing worker is chosen by the concrete DashIO type. Any other type leaves it null,
        // which the check below treats like a pairing failure.
        AbstractDashWorker pairingTask = null;
        if (dashio instanceof DashIO_V1) {
            pairingTask = new DashPairingV1Worker((DashIO_V1)dashio);
        } else if (dashio instanceof DashIO_V2) {
            pairingTask = new DashPairingV2Worker((DashIO_V2) dashio, mRequiresPinCode);
        }

        try {
            if (pairingTask == null || !pairingTask.run(context, state)) {
                // This is a fatal error. The device won't be connected and we need to abort the connect.
                state.update(device, DeviceState.TaskType.idle, null, DeviceState.TaskState.idle, 0);

                // On pairing failure a device already held by the manager has its connection reset
                // and false is returned. An unknown device instead has its control channel closed
                // and true is returned.
                if (DeviceManager.SINGLETON.getByMac(device.getMac()) != null) { /* device is known, connections are allowed */
                    resetIO();
                    return false;
                }
                /* device is unknown, so do not allow any other connections */
                dashio.control.close();
                return true;
            }

            state.update(device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.completed, 100);
        } catch (RuntimeException ex) {
            // A pairing failure must not crash the caller, so reset the connection instead
            Log.e(TAG, "Pairing error", ex);
            resetIO();
            return false;
        }

        // A device paired for the first time is flagged known, announced as added and persisted. A
        // device that was already known is announced as connected again.
        device.setConnected(true);
        if (device.isKnownDevice()) {
            DeviceManager.SINGLETON.notifyDeviceConnected(device);
        } else {
            device.setKnownDevice(true);
            DeviceManager.SINGLETON.notifyDeviceAdded(device);

            // Remember this device for future connections
            DeviceManager.SINGLETON.saveKnownDevice(device);
        }

        // Refresh the battery level
        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.processing, 80);
        // A battery read failure still resets the connection, even though pairing succeeded and a
        // new device has already been saved as known.
        if (!dashio.getAndUpdateBatteryLevel()) {
            resetIO();
            return false;
        }

        // Now we just need to store the new info
        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.processing, 90);
        // Saves the device manager after the info, pairing and battery steps have updated the
        // device.
        DeviceManager.SINGLETON.save();
        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.completed, 100);
        
        // If the ride state is "idle" we show today's workout on the dash
        if (rideState == TPDevice.RideState.idle) {
            // The welcome toast needs a signed-in user with an email and a first name, because the
            // first name goes into the message.
            VUser user = UserManager.SINGLETON.mUser;
            if (user != null && user.getEmail() != null && user.getFirstname() != null) {
                // Pick the workout sync worker that matches the dash version
                AbstractSyncUpcomingActivitiesCloudWorker cloudWorker = null;
                // Only dash versions 1 and 2 get a worker. Any other version leaves cloudWorker
                // null, so no toast is attempted.
                switch (dashio.device.getDashVersion()) {
                    case 1:
                        cloudWorker = new SyncWorkoutFilesCloudV1Worker(context);
                        break;
                    case 2:
                        cloudWorker = new SyncWorkoutFilesCloudV2Worker(context);
                        break;
                }

                if (cloudWorker != null) {
                    // Read the upcoming activities stored by the sync worker
                    Type type = new TypeToken<List<VUserWorkoutResult>>() {}.getType();
                    // The sync worker is only constructed here, to supply its directory and file
                    // names. Its activities.js list is read from disk and is not downloaded by
                    // this method.
                    File activitiesFile = new File(cloudWorker.dir, "activities.js");
                    List<VUserWorkoutResult> upcoming = null;
                    if (activitiesFile.exists()) {
                        try {
                            String json = readFile(activitiesFile);
                            upcoming = (List<VUserWorkoutResult>) GsonManager.getInstance(true).fromJson(json, type);
                        } catch (IOException ex) {
                            // A read failure is treated like a missing file, so no toast is shown.
                            upcoming = null;
                        }
                    }
                    String toastMsg = null;
                    DashIO.DashNotificationId textToShow = null;

                    if (upcoming != null) {
                        // Today is taken in the phone's default time zone, while each workout's
                        // date uses its own tz. A workout matches when both calendars fall on the
                        // same year and day of year.
                        Calendar today = new GregorianCalendar();
                        int year = today.get(Calendar.YEAR);
                        int dayOfYear = today.get(Calendar.DAY_OF_YEAR);
                        for (VUserWorkoutResult wres: upcoming) {
                            // Only show the first workout for today
                            String checkMsg = "toast Checking workout: "+wres.getName();
                            // Workouts whose file is not present in the worker's directory are
                            // skipped.
                            if (!new File(cloudWorker.dir, cloudWorker.getFilename(wres)).exists()) {
                                Log.w(TAG, "toast Workout file does not exist");
                                continue;
                            }
                            // Skips any entry that lacks a field the date check or the message
                            // needs, or that is not in the pending state.
                            if (wres.getTs() == null || wres.getTz() == null || wres.getName() == null ||
                                    wres.getScheduled() == null || wres.getScheduled().getDurationSecs() == null ||
                                    wres.getState() != UserWorkoutState.pending) {
                                String invalidMsg = "toast Not a valid workout: state="+wres.getState();
                                continue;
                            }
                            GregorianCalendar wresCal = new GregorianCalendar(TimeZone.getTimeZone(wres.getTz()));
                            wresCal.setTimeInMillis(wres.getTs());
                            int year2 = wresCal.get(Calendar.YEAR);
                            int dayOfYear2 = wresCal.get(Calendar.DAY_OF_YEAR);
                            if (year == year2 && dayOfYear == dayOfYear2) {
                                // Splits the scheduled duration into hours, minutes and seconds;
                                // for example, 3725 s gives 1 h, 2 m and 5 s.
                                long millis = wres.getScheduled().getDurationSecs().intValue() * 1000L;
                                long hours = millis/(60*60*1000);
                                millis = millis - hours*60*60*1000;
                                long mins = millis/(60*1000);
                                millis = millis - mins*60*1000;
                                long secs = millis/1000;
                                // Drops zero units where it can. For example, 45 s gives 45s, 120
                                // s gives 2m, 3600 s gives 1h, 90 s gives 1m:30s and 5400 s gives
                                // 1h:30m. 3725 s and 3605 s fall through to 1h:02m:05s and
                                // 1h:00m:05s, and a zero duration gives 0s.
                                String timeStr = (hours == 0 && mins == 0) ? String.format("%ds", secs) :
                                        (hours == 0 && secs == 0) ? String.format("%dm", mins) :
                                        (hours > 0 && mins == 0 && secs == 0) ? String.format("%dh", hours) :
                                        (hours == 0 && mins > 0 && secs > 0) ? String.format("%dm:%02ds", mins, secs) :
                                        (hours > 0 && mins > 0 && secs == 0) ? String.format("%dh:%02dm", hours, mins) :
                                        String.format("%dh:%02dm:%02ds", hours, mins, secs);

                                // The localized template receives the first name, the workout name
                                // and the duration string, in that order.
                                toastMsg = String.format(
                                        GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.welcome_workouts),
                                        user.getFirstname(),
                                        wres.getName(),
                                        timeStr);
                                textToShow = DashIO.DashNotificationId.TODAYS_WORKOUT;
                                // Only the first matching workout in list order is shown.
                                break;
                            }

                        }
                    }

                    // Finally show the notification on the dash. But if we couldn't find a workout for today, it
                    // just won't be seen because it is null
                    if (toastMsg != null) {
                        dashio.showToast(textToShow, toastMsg);
                    }
                }
            }

            // Delete the unwanted files/directories on the Dash (for v1 Dashes) and create the marker files if missing
            if (dashio instanceof DashIO_V1) {
                DashIO_V1 tmpio = (DashIO_V1)dashio;
                // The root listing is used only if changing to the root directory succeeds.
                if (tmpio.cd("/")) {
                    boolean create_metadata_file = true;
                    boolean create_trashes_file = true;
                    // In one pass over the root, listed directories and files are removed, and
                    // finding either marker entry suppresses its creation. The metadata marker
                    // counts whatever its type, while .Trashes counts only as a file.
                    for (BLEFile bf : tmpio.ls()) {
                        if (DashIO_V1.DELETE_DIRS.contains(bf.getFilename()) && bf.isDirectory()) {
                            tmpio.rmdir("/" + bf.getFilename());
                        } else if (DashIO_V1.DELETE_FILES.contains(bf.getFilename()) && bf.isFile()) {
                            tmpio.delete("/" + bf.getFilename());
                        } else if (bf.getFilename().equals(".metadata_never_index")) {
                            create_metadata_file = false;
                        } else if (bf.getFilename().equals(".Trashes") && bf.isFile()) {
                            create_trashes_file = false;
                        }
                    }
                    // Each missing marker is uploaded from an empty file, and it is given
                    // attribute value 0x22 only if the upload succeeds.
                    if (create_metadata_file && tmpio.upload("/.metadata_never_index", DashIO_V1.getEmptyFile(context), null)) {
                        tmpio.chatts("/.metadata_never_index", 0x22);
                    }
                    if (create_trashes_file && tmpio.upload("/.Trashes", DashIO_V1.getEmptyFile(context), null)) {
                        tmpio.chatts("/.Trashes", 0x22);
                    }
                }
            }
        }

        // Progress is reset to idle whether or not the idle-only steps ran.
        state.update(device, DeviceState.TaskType.idle, null, DeviceState.TaskState.idle, 0);

        // Since everything all went to plan, lets schedule all the workers so they can be performed
        dashio.getDeviceTaskScheduler().rescheduleAll(context,true, true, true, true, true, false);

        return true;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and decodes it as UTF-8. The input stream is
     * closed even if a read throws.
     */
    private static String readFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
