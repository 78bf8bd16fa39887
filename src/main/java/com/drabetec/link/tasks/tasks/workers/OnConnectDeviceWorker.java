/*
 * Runs the connect sequence for a Dash head unit over BLE. It reads the ride state, firmware and
 * build, serial number and, on newer builds, the STM version; then it hands pairing to a pairing
 * worker, registers the device, reads the battery and saves the device list. Each step reports
 * progress through `state.update`, from 0 to 100 percent. Most failures call `resetIO()` and
 * return false, while true means the work is finished. Only when the ride state is IDLE does it
 * show a toast for a pending workout scheduled for today and tidy the Dash1 root directory; after
 * that it reschedules all tasks.
 */
package com.drabetec.link.tasks.tasks.workers;

import android.content.Context;
import android.util.Log;

import au.com.valderex.enums.UserWorkoutState;

import com.google.gson.reflect.TypeToken;
import com.drabetec.dash1.ble.AbstractBleCommand;
import com.drabetec.dash1.ble.commands.BleCommand_GetBattery;
import com.drabetec.dash1.ble.commands.BleCommand_GetFirmware;
import com.drabetec.dash1.ble.commands.BleCommand_GetSerialNumber;
import com.drabetec.dash1.ble.commands.DashIO;
import com.drabetec.dash1.ble.commands.v1.BleCommand_Dash_V1_GetRideState;
import com.drabetec.dash1.ble.commands.v1.BleCommand_Dash_V1_GetStmVersion;
import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.dash1.ble.commands.v1.StmVersions;
import com.drabetec.link.api.UserManager;
import com.drabetec.link.device.Dash;
import com.drabetec.link.device.Device;
import com.drabetec.link.device.DeviceManager;
import com.drabetec.link.device.DeviceState;
import com.drabetec.link.services.GlobalService;
import com.drabetec.link.tasks.tasks.workers.cloud.AbstractSyncUpcomingActivitiesCloudWorker;
import com.drabetec.link.tasks.tasks.workers.v1.DashPairingV1Worker;
import com.drabetec.link.tasks.tasks.workers.v1.SyncWorkoutFilesCloudV1Worker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

import net.valderex.services.activities.VUserWorkoutResult;
import net.valderex.services.users.VUser;

import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.utils.GsonManager;

/**
 * Connect worker for one `DashIO` channel; every BLE query is queued on `dashio.control` and
 * waited on with `getResult()`.
 */
public class OnConnectDeviceWorker extends AbstractDashWorker {
    public final boolean mRequiresPinCode;
    /**
     * Channel whose `control` queue carries every command this worker sends; `run` also casts it
     * to `DashIO_V1` for the device and the scheduler.
     */
    public final DashIO dashio;

    public OnConnectDeviceWorker(DashIO dashio, boolean requiresPinCode) {
        this.dashio = dashio;
        mRequiresPinCode = requiresPinCode;
    }

    @Override
    public boolean run(Context context, DeviceState state) {
        // A cancelled worker reports true, so it counts as finished rather than failed, and
        // nothing is sent to the device.
        if (cancelled.get()) {
            return true;
        }

        // The cast needs `dashio` to be a `DashIO_V1`; any other `DashIO` throws
        // `ClassCastException` here.
        final Dash device = ((DashIO_V1) dashio).device;
        DeviceManager.getInstance().notifyDeviceConnected(device);
        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.processing, null, 0);

        // Step 1: get current ride state.
        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.processing, null, 10);
        AbstractBleCommand<Dash.RideState> rideStateCommand = new BleCommand_Dash_V1_GetRideState();
        dashio.control.add(rideStateCommand);
        Dash.RideState rideState;
        try {
            // Blocks until the queued command yields a result. An interrupt is mapped to UNKNOWN,
            // which is non-null, so the sequence goes on but the IDLE-only steps later are
            // skipped.
            rideState = rideStateCommand.getResult();
        }
        catch (InterruptedException e) {
            rideState = Dash.RideState.UNKNOWN;
        }

        // A null result means the device gave no ride state, so the connection is reset and the
        // attempt fails.
        if (rideState == null) {
            resetIO();
            return false;
        }
        device.setRideState(rideState);
        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.processing, null, 20);

        // Step 2: get firmware/serial/etc info.
        boolean hasEssentialInfo = true;

        String fw = dashio.getDeviceInfo(new BleCommand_GetFirmware());
        // Stays 9999 when the string has no "+" or parsing fails, which still passes the 2417 STM
        // check below.
        double buildNum = 9999;
        if (fw != null) {
            try {
                // Firmware is reported as "<version>+<build>".
                if (fw.contains("+")) {
                    // Example: "1.4.2+2501" gives build 2501.0 and firmware "1.4.2". If the part
                    // after "+" is not numeric, the exception is swallowed before `fw` is
                    // reassigned, so the full string is kept with build 9999.
                    String[] ary = fw.split("\\+");
                    buildNum = Integer.valueOf(ary[1]);
                    fw = ary[0];
                }
            } catch (Exception e) {
            }
        } else {
            fw = null;
        }
        device.setFwVersion(fw);
        device.setBuild(buildNum);
        // Essential info is firmware plus serial; the check is deferred past the STM query, so
        // that query still runs before a failed connect resets.
        hasEssentialInfo = (fw != null);

        String serial = dashio.getDeviceInfo(new BleCommand_GetSerialNumber());
        if (serial != null) {
            device.setSerial(serial);
        }
        hasEssentialInfo = hasEssentialInfo && (serial != null);

        Double build = device.getBuild();
        // The STM query is optional: an interrupt or a null result leaves the hardware version and
        // build unchanged.
        if (build != null && build >= 2417) {
            AbstractBleCommand<StmVersions> stmCommand = new BleCommand_Dash_V1_GetStmVersion();
            dashio.control.add(stmCommand);
            StmVersions stmVersions = null;
            try {
                stmVersions = stmCommand.getResult();
            } catch (InterruptedException e) {
            }
            if (stmVersions != null && stmVersions.version != null) {
                device.setHwVersion(stmVersions.version);
                device.setHwBuild((double) stmVersions.stm);
            }
        }

        if (!hasEssentialInfo) {
            Log.e("BLE:OnConnectDeviceWrkr", "Could not get essential device info (firmware version etc), resetting connection");
            resetIO();
            return false;
        }

        // Step 2.5: if needs pairing, do that next,
        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.processing, null, 30);

        AbstractDashWorker pairingWorker = null;
        // Only V1 channels get a pairing worker; for any other channel it stays null, and the null
        // is treated below as a failed pairing.
        if (dashio instanceof DashIO_V1) {
            pairingWorker = new DashPairingV1Worker((DashIO_V1) dashio);
        }

        try {
            if (pairingWorker == null || !pairingWorker.run(context, state)) {
                // Pairing failed.
                state.update(device, DeviceState.TaskType.idle, null, DeviceState.TaskState.idle, null, 0);
                // If the device was removed while pairing (no longer found by MAC), the control
                // queue is closed and true is returned so the worker ends; otherwise I/O is reset
                // for another attempt.
                if (DeviceManager.getInstance().getByMac(device.getMac()) != null) {
                    // Device is still known, so reset I/O.
                    resetIO();
                    return false;
                } else {
                    dashio.control.close();
                    // Device has been removed, so consider it done.
                    return true;
                }
            }
            else {
                // Pairing has succeeded.
                state.update(device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.completed, null, 100);
            }
        } catch (RuntimeException e) {
            // Runtime exceptions thrown by pairing are logged and handled like a failed pairing
            // that still has a known device.
            Log.e("BLE:OnConnectDeviceWrkr", "Pairing error", e);
            resetIO();
            return false;
        }

        device.setConnected(true);

        // A known device gets a second connected notification now that pairing is done; a new one
        // is marked known, saved and announced as added.
        if (device.isKnownDevice()) {
            DeviceManager.getInstance().notifyDeviceConnected(device);
        } else {
            device.setKnownDevice(true);
            DeviceManager.getInstance().saveKnownDevice(device);
            DeviceManager.getInstance().notifyDeviceAdded(device);
        }

        // Step 3: get battery info.
        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.processing, null, 80);
        AbstractBleCommand<Integer> batteryCommand = new BleCommand_GetBattery();
        dashio.control.add(batteryCommand);
        Integer battery = null;
        try {
            battery = batteryCommand.getResult();
        } catch (InterruptedException e) {
        }
        // A missing battery reading fails the whole connect, even after pairing and registration
        // have succeeded.
        if (battery != null) {
            device.setBatteryLevel(battery);
        }

        if (battery == null) {
            resetIO();
            return false;
        }

        // Step 4: save devices.
        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.processing, null, 90);

        // Saves the device list, which persists the firmware, serial, hardware and battery values
        // set above.
        DeviceManager.getInstance().saveDevices();

        state.update(device, DeviceState.TaskType.connecting, null, DeviceState.TaskState.completed, null, 100);

        // Step 5: check for pending workouts scheduled for today.
        if (rideState == Dash.RideState.IDLE) {
            // Steps 5 and 6 run only for an IDLE ride state. The toast also needs a user with an
            // email and a first name, because the first name is put into the message.
            VUser user = UserManager.get().getUser();
            if (user != null && user.getEmail() != null && user.getFirstname() != null) {
                AbstractSyncUpcomingActivitiesCloudWorker cloudWorker = null;
                // Only Dash version 1 has a cloud worker, whose directory holds the cached
                // activity list and the workout files.
                if (device.getDashVersion() == 1) {
                    cloudWorker = new SyncWorkoutFilesCloudV1Worker(context);
                }
                if (cloudWorker != null) {
                    // `TypeToken` keeps the generic `List<VUserWorkoutResult>` type so that Gson
                    // builds typed elements.
                    Type type = new TypeToken<List<VUserWorkoutResult>>() {}.getType();
                    File activitiesFile = new File(cloudWorker.dir, "activities.js");
                    List<VUserWorkoutResult> activities = null;
                    // A missing or unreadable cache leaves `activities` null, so no toast is
                    // shown.
                    if (activitiesFile.exists()) {
                        try {
                            String json = FileUtils.readFileToString(activitiesFile, StandardCharsets.UTF_8);
                            activities = GsonManager.getInstance(true).fromJson(json, type);
                        } catch (IOException e) {
                            activities = null;
                        }
                    }
                    String message = null;
                    DashIO.DashNotificationId notificationId = null;
                    if (activities != null) {
                        Calendar cal = new GregorianCalendar();
                        int thisYear = cal.get(Calendar.YEAR);
                        int today = cal.get(Calendar.DAY_OF_YEAR);
                        // Activities are scanned in list order, and the first pending, complete
                        // one dated today wins because of the break.
                        for (VUserWorkoutResult activity : activities) {
                            activity.getName();
                            File workoutFile = new File(cloudWorker.dir, cloudWorker.getFilename(activity));
                            if (!workoutFile.exists()) {
                                Log.w("BLE:OnConnectDeviceWrkr", "toast Workout file does not exist");
                            }
                            else if (activity.getTs() == null || activity.getTz() == null || activity.getName() == null || activity.getScheduled() == null || activity.getScheduled().getDurationSecs() == null || activity.getState() != UserWorkoutState.pending) {
                                String invalidReason = "toast Not a valid workout: state=" + activity.getState();
                            }
                            else {
                                // Year and day-of-year come from the activity's own time zone,
                                // while "today" uses the phone's default zone.
                                Calendar activityCal = new GregorianCalendar(TimeZone.getTimeZone(activity.getTz()));
                                activityCal.setTimeInMillis(activity.getTs());
                                int thatYear = activityCal.get(Calendar.YEAR);
                                int thatDay = activityCal.get(Calendar.DAY_OF_YEAR);
                                if (thisYear == thatYear && today == thatDay) {
                                    // Splits the duration into h/m/s. Example: 3725 s gives
                                    // 3725000 ms, so hrs=1, with 125000 left min=2, and sec=5,
                                    // which yields "1h:02m:05s". 90 s gives "1m:30s", 3600 s gives
                                    // "1h" and 45 s gives "45s". Hours with zero minutes but some
                                    // seconds keep the full form, for example "1h:00m:05s".
                                    long workoutTimeMillis = 1000L * activity.getScheduled().getDurationSecs().intValue();
                                    long hrs = workoutTimeMillis / 3600000L;
                                    workoutTimeMillis -= hrs * 1000L * 60L * 60L;
                                    long min = workoutTimeMillis / 60000L;
                                    workoutTimeMillis -= min * 1000L * 60L;
                                    long sec = workoutTimeMillis / 1000L;
                                    String durStr = String.format("%dh:%02dm:%02ds", hrs, min, sec);
                                    if (hrs == 0 && min == 0) {
                                        durStr = String.format("%ds", sec);
                                    } else if (hrs == 0 && sec == 0) {
                                        durStr = String.format("%dm", min);
                                    } else if (hrs > 0 && min == 0 && sec == 0) {
                                        durStr = String.format("%dh", hrs);
                                    } else if (hrs == 0 && min > 0 && sec > 0) {
                                        durStr = String.format("%dm:%02ds", min, sec);
                                    } else if (hrs > 0 && min > 0 && sec == 0) {
                                        durStr = String.format("%dh:%02dm", hrs, min);
                                    }
                                    // The localized format receives the user's first name, the
                                    // workout name and the duration string, in that order.
                                    String fmt = GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.welcome_workouts);
                                    message = String.format(fmt, user.getFirstname(), activity.getName(), durStr);
                                    notificationId = DashIO.DashNotificationId.TODAYS_WORKOUT;
                                    break;
                                }
                            }
                        }
                    }
                    if (message != null) {
                        dashio.showToast(notificationId, message);
                    }
                }
            }

            // Step 6: if Dash1, manage files.
            if (dashio instanceof DashIO_V1) {
                DashIO_V1 dash1 = (DashIO_V1) dashio;
                // File housekeeping runs only if changing to the root directory succeeds.
                if (dash1.cd("/")) {
                    List<BLEFile> files = dash1.ls();
                    boolean doCreateMetadataNeverIndex = true;
                    boolean doCreateTrashes = true;
                    for (BLEFile file : files) {
                        // Listed directories and files are removed. An existing
                        // `.metadata_never_index` of any type blocks its re-creation, but
                        // `.Trashes` counts only when it is a plain file.
                        if (DashIO_V1.DELETE_DIRS.contains(file.getFilename()) && file.isDirectory()) {
                            dash1.rmdir("/" + file.getFilename());
                        } else if (DashIO_V1.DELETE_FILES.contains(file.getFilename()) && file.isFile()) {
                            dash1.delete("/" + file.getFilename());
                        } else if (file.getFilename().equals(".metadata_never_index")) {
                            doCreateMetadataNeverIndex = false;
                        } else if (file.getFilename().equals(".Trashes") && file.isFile()) {
                            doCreateTrashes = false;
                        }
                    }
                    // Attributes are set only when the upload of the empty file succeeded.
                    if (doCreateMetadataNeverIndex && dash1.upload("/.metadata_never_index", DashIO_V1.getEmptyFile(context), null)) {
                        dash1.chatts("/.metadata_never_index", 0x22); // 0x20 = archive, 0x02 = hidden
                    }
                    if (doCreateTrashes && dash1.upload("/.Trashes", DashIO_V1.getEmptyFile(context), null)) {
                        dash1.chatts("/.Trashes", 0x22); // 0x20 = archive, 0x02 = hidden
                    }
                }
            }
        }
        // Returns the device to idle whether or not the IDLE-only steps ran.
        state.update(device, DeviceState.TaskType.idle, null, DeviceState.TaskState.idle, null, 0);

        // Reschedule tasks now that the device is connected.
        ((DashIO_V1) dashio).taskScheduler.rescheduleAll(context, true, true, true, true, true, false);

        // True is reached only after a full connect, once rescheduling has been triggered.
        return true;
    }
}
