/*
 * Drives a Dash V2 head unit over BLE by building command objects, queueing them on the shared
 * BleDeviceControl, and blocking on each one's getResult. Every command is sized to the usable BLE
 * payload of mMtuSize minus 3 bytes. A TimeoutException calls resetIO(), and an
 * InterruptedException is swallowed; both fall through to the method's failure value. Downloads,
 * uploads and change sets follow an open step, then a fragmented transfer step, and for outgoing
 * data a close step that carries the CRC. Notifications and settings are one-way events sent
 * through send(), and the scheduler built in the constructor is handed out by
 * getDeviceTaskScheduler.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import com.drabetec.dash2.protobuf.Event;
import com.drabetec.dash2.protobuf.Model.Changes;
import com.drabetec.dash2.protobuf.Model.InitialSetupSetting;
import com.drabetec.dash2.protobuf.StringsOuterClass;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import valderex.com.au.ble.AbstractBleCommand;
import valderex.com.au.ble.BleDeviceControl;
import valderex.com.au.ble.commands.BleCommand_GetHardwareRevision;
import valderex.com.au.ble.commands.BleCommand_GetManufacturerName;
import valderex.com.au.ble.commands.BleCommand_GetModelNumber;
import valderex.com.au.ble.commands.BleCommand_GetSoftwareRevision;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v2.GehEvent.R_event;
import valderex.com.au.ble.commands.v2.messages.operations.request.ClosePutFileRequest;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.devices.monitors.DeviceMonitor_TaskScheduler;
import valderex.com.au.devices.monitors.DeviceMonitor_TaskScheduler_DashV2;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.IProgressUpdate;

/**
 * DashIO implementation for Dash V2 devices.
 */
public class DashIO_V2 extends DashIO {
    private static final String TAG = "BLE:DashIO_V2";
    /**
     * Created once in the constructor with a reference to this instance, and returned as the
     * device monitor's scheduler.
     */
    public final DeviceMonitor_TaskScheduler_DashV2 taskScheduler;

    public DashIO_V2(TPDevice device, BleDeviceControl control, boolean hasReceivedScanResult) {
        super(device, control);
        Log.d(TAG, "<init> " + device + " " + control);
        // The scheduler receives this DashIO before the constructor returns, along with the
        // scan-result flag given by the caller.
        taskScheduler = new DeviceMonitor_TaskScheduler_DashV2(this, device, hasReceivedScanResult);
    }

    @Override
    public boolean clearPairedUser(long id) {
        // Clears the pairing only when the paired user read from the device has the requested id,
        // so a mismatch or a failed read leaves the device untouched and returns false.
        boolean result = false;
        UserInfo info = getUserInfo();
        if (info != null) {
            if (id == info.mId) {
                // The payload size is mMtuSize minus 3, the BLE ATT header overhead; the same size
                // is passed to every command in this class.
                AbstractBleCommand<UserInfo> command = new ClearUserInfoDashV2Command(control.mMtuSize - 3);
                control.add(command);
                try {
                    info = command.getResult(TimeUnit.SECONDS.toMillis(5));
                    // Success needs the device to send back a user record whose id is zero, which
                    // confirms the clear; a null response counts as failure.
                    result = (info != null) && (info.mId == 0);
                }
                catch (InterruptedException e) {
                }
                catch (TimeoutException e) {
                    resetIO();
                }
            }
            else {
                Log.i(TAG, "clearPairedUser Not clearing as a different user is paired");
            }
        }
        else {
            Log.w(TAG, "clearUser Could not read paired user");
        }
        return result;
    }

    public boolean download(String path, OutputStream out, IProgressUpdate progressUpdate) {
        Log.d(TAG, "download " + path + " to " + out);
        // The open step returns the file's fragment count and byte size, and the transfer step
        // uses them to know when the download is complete.
        AbstractBleCommand<FileInfo> command = new OpenGetFileDashV2Command(path, control.mMtuSize - 3);
        control.add(command);
        try {
            FileInfo fileInfo = command.getResult(TimeUnit.SECONDS.toMillis(10));
            if (fileInfo != null) {
                int expectedPackets = fileInfo.mTotalFragments;
                long expectedLength = fileInfo.mTotalDataSize;
                // Zero fragments means an empty file, so this returns true at once without writing
                // anything to out or starting a transfer.
                if (expectedPackets == 0) {
                    Log.d(TAG, "download Empty file. Device responded to open request with " + fileInfo);
                    return true;
                }
                else {
                    AbstractBleCommand<Boolean> transferCommand = new TransferGetFileDashV2Command(out, expectedPackets, expectedLength, control.mMtuSize - 3, progressUpdate);
                    control.add(transferCommand);
                    // The transfer wait uses getResult with no timeout argument, unlike the 10
                    // second limit on the open step; a null result falls through to false.
                    Boolean result = transferCommand.getResult();
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        catch (InterruptedException e) {
        }
        catch (TimeoutException e) {
            resetIO();
        }
        return false;
    }

    @Override
    public boolean getAndUpdateDeviceInfo() {
        // success is never changed, so the return value depends only on the model, firmware,
        // serial and API version reads. Software revision, hardware revision and manufacturer are
        // stored when present but never make the result false.
        boolean success = true;
        String model = getDeviceInfo(new BleCommand_GetModelNumber());
        Log.d(TAG, "DashIO.getModelNumber()=" + model);
        if (model != null) {
            device.setModel(model);
        }

        String firmwareVersion = getFirmware();
        Log.d(TAG, "DashIO.getFirmware()=" + firmwareVersion);
        if (firmwareVersion != null) {
            try {
                // The firmware string is parsed as a double, for example "1.23" becomes build
                // 1.23. A non-numeric string is set to null below, so the method then returns
                // false.
                device.setBuild(Double.valueOf(firmwareVersion));
            }
            catch (NumberFormatException e) {
                Log.w(TAG, "Firmware version is not a number: " + firmwareVersion);
                firmwareVersion = null;
            }
        }

        // Runs before the API version query, so a failed serial read does not stop the remaining
        // reads.
        boolean serial = getAndUpdateSerialNumber();

        DashApiVersion version = null;
        AbstractBleCommand<DashApiVersion> command = new GetDashApiVersionDashV2Command(control.mMtuSize - 3);
        control.add(command);
        try {
            version = command.getResult(TimeUnit.SECONDS.toMillis(5));
        }
        catch (InterruptedException e) {
        }
        catch (TimeoutException e) {
            resetIO();
        }
        Log.d(TAG, "getDashApiVersion()=" + version);
        if (version != null) {
            // The API database version is stored through setHwVersion. A non-null hardware
            // revision read later overwrites it, so the order of these two steps decides which
            // value remains.
            device.setHwVersion(version.mDatabaseVersion);
            device.setHwBuild((double) version.mProtobufsVersion);
        }

        String swVersion = getDeviceInfo(new BleCommand_GetSoftwareRevision());
        Log.d(TAG, "DashIO.getSoftwareRevision()=" + swVersion);
        if (swVersion != null) {
            device.setFwVersion(swVersion);
        }

        String hwVersion = getDeviceInfo(new BleCommand_GetHardwareRevision());
        Log.d(TAG, "DashIO.getHardwareRevision()=" + hwVersion);
        if (hwVersion != null) {
            device.setHwVersion(hwVersion);
        }

        String manufacturer = getDeviceInfo(new BleCommand_GetManufacturerName());
        Log.d(TAG, "DashIO.getManufacturerName()=" + manufacturer);
        if (manufacturer != null) {
            device.setManufacturer(manufacturer);
        }

        Log.d(TAG, String.format("getAndUpdateDeviceInfo Got model=%b build=%b serial=%b API=%b", model != null, firmwareVersion != null, serial, version != null));
        return success && (model != null) && (firmwareVersion != null) && serial && (version != null);
    }

    public Changes getActivityChanges() {
        // A sequence number of -1 is passed for every whole-set query in this class (activity,
        // favourite and calendar courses, workouts).
        return getChanges(-1, ChangesType.ACTIVITY);
    }

    public Changes getProfileAndSettingChanges(long sequenceNumber) {
        // Merges up to nine separate getChanges round trips into one Changes. A type that returns
        // null is skipped, and lastSeq ends as the largest value seen. For example, ANT sensor 5,
        // profile 9 and user 7 give 9.
        Changes.Builder changesBuilder = Changes.newBuilder();

        Changes commandChanges = getChanges(sequenceNumber, ChangesType.ANT_SENSOR);
        if (commandChanges != null) {
            changesBuilder.addAllProfiles(commandChanges.getProfilesList());
            // The source id is taken only from the ANT sensor response; later types do not set it.
            changesBuilder.setSourceId(commandChanges.getSourceId());
            // ANT sensor is queried first, so its lastSeq is assigned directly; every later type
            // uses Math.max against the value so far.
            changesBuilder.setLastSeq(commandChanges.getLastSeq());
        }

        commandChanges = getChanges(sequenceNumber, ChangesType.BLE_SENSOR);
        if (commandChanges != null) {
            // Only the lastSeq of the BLE sensor response is used; none of its content is copied
            // into the builder.
            changesBuilder.setLastSeq(Math.max(changesBuilder.getLastSeq(), commandChanges.getLastSeq()));
        }

        commandChanges = getChanges(sequenceNumber, ChangesType.PROFILE);
        if (commandChanges != null) {
            // Profiles from this response are appended after any ANT sensor profiles added above.
            changesBuilder.addAllProfiles(commandChanges.getProfilesList());
            changesBuilder.setLastSeq(Math.max(changesBuilder.getLastSeq(), commandChanges.getLastSeq()));
        }

        commandChanges = getChanges(sequenceNumber, ChangesType.DEVICE_SETTING);
        if (commandChanges != null) {
            changesBuilder.setDeviceSetting(commandChanges.getDeviceSetting());
            changesBuilder.setLastSeq(Math.max(changesBuilder.getLastSeq(), commandChanges.getLastSeq()));
        }

        commandChanges = getChanges(sequenceNumber, ChangesType.MAP_SETTING);
        if (commandChanges != null) {
            changesBuilder.setMapSetting(commandChanges.getMapSetting());
            changesBuilder.setLastSeq(Math.max(changesBuilder.getLastSeq(), commandChanges.getLastSeq()));
        }

        commandChanges = getChanges(sequenceNumber, ChangesType.NOTIFICATION_SETTING);
        if (commandChanges != null) {
            changesBuilder.setNotificationSetting(commandChanges.getNotificationSetting());
            changesBuilder.setLastSeq(Math.max(changesBuilder.getLastSeq(), commandChanges.getLastSeq()));
        }

        commandChanges = getChanges(sequenceNumber, ChangesType.UNIT_SETTING);
        if (commandChanges != null) {
            changesBuilder.setUnitSetting(commandChanges.getUnitSetting());
            changesBuilder.setLastSeq(Math.max(changesBuilder.getLastSeq(), commandChanges.getLastSeq()));
        }

        commandChanges = getChanges(sequenceNumber, ChangesType.USER_THRESHOLD_HEART_RATE);
        if (commandChanges != null) {
            changesBuilder.setUserThresholdHeartRateSetting(commandChanges.getUserThresholdHeartRateSetting());
            changesBuilder.setLastSeq(Math.max(changesBuilder.getLastSeq(), commandChanges.getLastSeq()));
        }

        commandChanges = getChanges(sequenceNumber, ChangesType.USER_THRESHOLD_POWER_SETTING);
        if (commandChanges != null) {
            changesBuilder.setUserThresholdPowerSetting(commandChanges.getUserThresholdPowerSetting());
            changesBuilder.setLastSeq(Math.max(changesBuilder.getLastSeq(), commandChanges.getLastSeq()));
        }

        commandChanges = getChanges(sequenceNumber, ChangesType.USER);
        if (commandChanges != null) {
            changesBuilder.setUser(commandChanges.getUser());
            changesBuilder.setLastSeq(Math.max(changesBuilder.getLastSeq(), commandChanges.getLastSeq()));
        }

        // If every query returned null, the builder is built with protobuf defaults, so lastSeq is
        // 0 and no settings are present.
        return changesBuilder.build();
    }

    public Changes getFavouriteCoursesChanges() {
        return getChanges(-1, ChangesType.COURSE_FAVOURITE);
    }

    public Changes getCalendarCoursesChanges() {
        return getChanges(-1, ChangesType.COURSE_CALENDAR);
    }

    public Changes getWorkoutChanges() {
        return getChanges(-1, ChangesType.WORKOUT_CALENDAR);
    }

    @Override
    public boolean showPin(String pin) {
        Log.d(TAG, "showPin: " + pin);
        // The pin is sent as a PAIRING_CODE toast with no title, which goes through the ordinal
        // switch in the three-argument showToast.
        return showToast(DashNotificationId.PAIRING_CODE, pin);
    }

    @Override
    public boolean showToast(DashNotificationId id, String message) {
        return showToast(id, null, message);
    }

    /**
     * Removes the on-screen pairing code by sending a dismiss event that carries the PAIRING_CODE
     * notification id.
     */
    public boolean hidePin() {
        DashNotificationId id = DashNotificationId.PAIRING_CODE;
        Log.i(TAG, "clearNotification: " + id);
        DashV2Event event = new DashV2Event(
                R_event.R_event_dismiss_notification,
                Event.UiDismissNotificationEvent.newBuilder()
                        .setNotificationId(id.mId)
                        .build()
                        .toByteArray(),
                control.mMtuSize - 3
        );
        Log.d(TAG, String.format("Created: " + event));
        return send(event);
    }

    public Long getSetupTime() {
        Long time = null;
        // Returns null when the device gives no answer, when the wait times out, or when the wait
        // is interrupted.
        AbstractBleCommand<Long> command = new GetSetupTimeDashV2Command(control.mMtuSize - 3);
        control.add(command);
        try {
            time = command.getResult(TimeUnit.SECONDS.toMillis(5));
        }
        catch (InterruptedException e) {
        }
        catch (TimeoutException e) {
            resetIO();
        }
        return time;
    }

    @Override
    public void reportDeviceRemoved() {
        // Asks the device to delete its pairing record. The outcome is not reported to the caller;
        // only a timeout has an effect, which is the IO reset.
        AbstractBleCommand<Boolean> command = new DeleteDevicePairingDashV2Command(control.mMtuSize - 3);
        control.add(command);
        try {
            Boolean result = command.getResult(TimeUnit.SECONDS.toMillis(5));
            if (result != null) {
                boolean removeSuccess = result;
            }
        }
        catch (InterruptedException e) {
        }
        catch (TimeoutException e) {
            resetIO();
        }
    }

    public UserInfo getUserInfo() {
        // Returns null on timeout or interruption, and clearPairedUser treats that null as an
        // unreadable pairing.
        AbstractBleCommand<UserInfo> command = new GetUserInfoDashV2Command(control.mMtuSize - 3);
        control.add(command);
        try {
            return command.getResult(TimeUnit.SECONDS.toMillis(5));
        }
        catch (InterruptedException e) {
        }
        catch (TimeoutException e) {
            resetIO();
        }
        return null;
    }

    public boolean setUserInfo(UserInfo userInfo) {
        boolean result = false;
        Log.d(TAG, "setUserInfo " + userInfo);
        AbstractBleCommand<UserInfo> command = new SetUserInfoDashV2Command(userInfo, control.mMtuSize - 3);
        control.add(command);
        try {
            UserInfo responseData = command.getResult(TimeUnit.SECONDS.toMillis(5));
            // The write counts as successful only when the record the device sends back equals the
            // one sent, judged by UserInfo.equals.
            result = userInfo.equals(responseData);
        }
        catch (InterruptedException e) {
        }
        catch (TimeoutException e) {
            resetIO();
        }
        return result;
    }

    public boolean setInitialSetupSetting(InitialSetupSetting initialSetupSetting) {
        Log.i(TAG, "setInitialSetupSetting: " + initialSetupSetting);
        // The setting is sent as a serialized protobuf in a one-way event, so the result only says
        // whether the event was delivered.
        DashV2Event command = new DashV2Event(
                R_event.R_event_initial_setup_setting,
                initialSetupSetting.toByteArray(),
                control.mMtuSize - 3
        );
        Log.d(TAG, String.format("Created: " + command));
        return send(command);
    }

    public final Changes getChanges(long sequenceNumber, ChangesType type) {
        Log.d(TAG, "getChanges " + sequenceNumber + " " + type);
        // The open request asks for changes of one type after the given sequence number, and the
        // device answers with the fragment count and size of the change set.
        AbstractBleCommand<FileInfo> command = new OpenGetChangesDashV2Command(sequenceNumber, type, control.mMtuSize - 3);
        control.add(command);
        try {
            FileInfo fileInfo = command.getResult(TimeUnit.SECONDS.toMillis(10));
            if (fileInfo != null) {
                int expectedPackets = fileInfo.mTotalFragments;
                long expectedLength = fileInfo.mTotalDataSize;
                // An empty answer is turned into an empty Changes whose lastSeq equals the
                // requested sequence number. For example, a request for 12 yields lastSeq 12,
                // which keeps getProfileAndSettingChanges from lowering its maximum.
                if (expectedPackets == 0) {
                    Log.w(TAG, "getChanges Device responded to open request with invalid " + fileInfo);
                    Changes.Builder fileChanges = Changes.newBuilder();
                    fileChanges.setLastSeq(sequenceNumber);
                    return fileChanges.build();
                }
                else {
                    AbstractBleCommand<Changes> transferCommand = new TransferGetChangesDashV2Command(expectedPackets, expectedLength, control.mMtuSize - 3);
                    control.add(transferCommand);
                    // Waits with no timeout argument; the decoded Changes, or null, is returned as
                    // is.
                    return transferCommand.getResult();
                }
            }
        }
        catch (InterruptedException e) {
        }
        catch (TimeoutException e) {
            resetIO();
        }
        return null;
    }

    @Override
    public boolean showToast(DashNotificationId id, String title, String message) {
        // The switch keys on enum ordinals, so reordering DashNotificationId would change which
        // branch each id takes.
        Log.i(TAG, "showToast: " + id + ": '" + title + "' '" + message + "'");
        // Cases are DashNotificationId ordinals
        switch (id.ordinal()) {
            case 0: {
                Log.i(TAG, "showNotification: " + id + ": '" + message + "'");
                // This branch builds a notification the user must dismiss and that plays the
                // NOTIFY buzzer tone. The event constructor used here takes the protobuf message
                // itself rather than an event code and bytes.
                DashV2Event command = new DashV2Event(
                        Event.UiDrawNotificationEvent.newBuilder()
                                .setNotificationId(id.mId)
                                .setTextStr(message)
                                .setBuzzerToneType(Event.BspBuzzerToneType.NOTIFY)
                                .setType(Event.NotificationType.NOTIFICATION_TYPE_USER_DISMISS)
                                .build(),
                        control.mMtuSize - 3
                );
                return send(command);
            }
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8: {
                // These ids produce a notification that dismisses itself, with no buzzer tone set.
                DashV2Event command = new DashV2Event(
                        Event.UiDrawNotificationEvent.newBuilder()
                                .setNotificationId(id.mId)
                                .setTextStr(message)
                                .setType(Event.NotificationType.NOTIFICATION_TYPE_AUTO_DISMISS)
                                .build(),
                        control.mMtuSize - 3
                );
                return send(command);
            }
            case 4:
            case 5: {
                // Ordinals 4 and 5 become mobile notifications. Runs of tabs, carriage returns and
                // newlines are collapsed to one space, for example "Hi\n\tthere" becomes "Hi
                // there". message must not be null here because replaceAll is called on it.
                if (title != null) {
                    title = title.replaceAll("[\\t\\n\\r]+", " ");
                }
                message = message.replaceAll("[\\t\\n\\r]+", " ");
                return callState(id, title, message, asCategoryID(id), Event.MobileNotificationState.ADDED);
            }
        }

        // Any ordinal not listed above sends nothing and returns false.
        return false;
    }

    private Event.MobileNotificationCategoryID asCategoryID(DashNotificationId id) {
        // Maps ordinal 4 to INCOMING_CALL and ordinal 5 to OTHER. Every other id gets null, and
        // ids outside the known ordinals are also logged.
        Event.MobileNotificationCategoryID category = null;
        switch (id.ordinal()) {
            case 5:
                category = Event.MobileNotificationCategoryID.OTHER;
                break;
            case 4:
                category = Event.MobileNotificationCategoryID.INCOMING_CALL;
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
                break;
            default:
                Log.i(TAG, "asCategoryID Unhandled " + id);
        }
        return category;
    }

    private StringsOuterClass.Strings asHeaderValue(DashNotificationId id) {
        // Only ordinals 4 and 8 yield a header string; callState uses the value solely as a
        // non-null test.
        switch (id.ordinal()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                break;
            case 4:
                return StringsOuterClass.Strings.STRINGS_INCOMING_CALL;
            case 8:
                return StringsOuterClass.Strings.STRINGS_WAITING;
            default:
                Log.i(TAG, "asHeaderValue Unhandled " + id);
                break;
        }
        return null;
    }

    /**
     * Send a mobile notification to the dash.
     *
     * @param id          id type
     * @param headerValue value of header
     * @param bodyValue   body
     * @param categoryID  category of the mobile notification
     * @param state       state of the mobile notification
     * @return true if the command was sent successfully
     */
    private boolean callState(DashNotificationId id, String headerValue, String bodyValue, Event.MobileNotificationCategoryID categoryID, Event.MobileNotificationState state) {
        Event.MobileNotifEvent.Builder builder = Event.MobileNotifEvent.newBuilder()
                .setState(state)
                .setNotificationId(id.mId);
        // From showToast, only ordinals 4 and 5 reach this method, and both map to a non-null
        // category.
        builder.setCategory(categoryID);
        // Message is truncated to 47 characters
        boolean completeMessage = bodyValue.length() <= 47;
        builder.setMessageStr(completeMessage ? bodyValue :
                bodyValue.substring(0, 47));
        builder.setCompleteMsgFlag(completeMessage);


        if (headerValue != null) {
            builder.setTitleStr(headerValue);
        }
        else {
            // With no title given, an id that has a header value gets the localized
            // incoming_call_basic string. This applies to ordinal 8 as well, even though its
            // header value is STRINGS_WAITING.
            StringsOuterClass.Strings category = asHeaderValue(id);
            if (category != null) {
                builder.setTitleStr(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.incoming_call_basic));
            }
        }

        Event.MobileNotifEvent event = builder.build();
        Log.d(TAG, "showMobileNotification " + id + ": " + event);
        DashV2Event command = new DashV2Event(
                R_event.R_event_mobile_notification,
                event.toByteArray(),
                control.mMtuSize - 3
        );
        Log.d(TAG, String.format("Created: " + command));
        return send(command);
    }

    @Override
    public TPDevice.RideState getRideState() {
        // Returns RideState.unknown on timeout or interruption. Otherwise the command's own result
        // is returned, which may itself be null.
        AbstractBleCommand<TPDevice.RideState> command = new GetRideStateDashV2Command(control.mMtuSize - 3);
        control.add(command);
        try {
            return command.getResult(TimeUnit.SECONDS.toMillis(5));
        }
        catch (InterruptedException e) {
        }
        catch (TimeoutException e) {
            resetIO();
        }
        return TPDevice.RideState.unknown;
    }

    public boolean upload(String destinationPath, File file, long crc32, ClosePutFileRequest.OpCode operation, IProgressUpdate progressUpdate) throws FileNotFoundException, IOException {
        Log.d(TAG, "upload " + file + " to " + destinationPath);

        // The upload runs in order: check the CRC, open with the packet count, total length and
        // destination, stream the packets, then close with the CRC and the operation code. Each
        // step runs only if the previous one returned true.
        boolean result = false;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // available() on the freshly opened stream is used as the file length sent in the open
            // request.
            int totalLength = in.available();

            int blePayloadLength = control.mMtuSize - 3;
            DashV2FileTransfer transfer = new DashV2FileTransfer(in, blePayloadLength, progressUpdate);
            int expectedPackets = transfer.numberOfPackets();
            long calculatedCrc = transfer.getCrc();
            // A caller-supplied CRC that differs from the one computed over the file throws before
            // any command is queued. The stream is still closed by the finally block.
            if (calculatedCrc != crc32) {
                throw new IllegalArgumentException("Bad CRC " + calculatedCrc + " != " + crc32);
            }

            AbstractBleCommand<Boolean> command = new OpenPutFileDashV2Command(expectedPackets, totalLength, destinationPath, blePayloadLength);
            control.add(command);
            Boolean response = command.getResult(TimeUnit.SECONDS.toMillis(10));
            if ((response != null) && response) {
                // The transfer object is itself a queued command, so the packets go through the
                // same control queue as the open and close steps.
                control.add(transfer);
                // The transfer wait has no timeout argument; a null or false result skips the
                // close step and leaves result false.
                response = transfer.getResult();
                if ((response != null) && response) {
                    command = new ClosePutSyncFileDashV2Command(calculatedCrc, operation, blePayloadLength);
                    control.add(command);
                    response = command.getResult(TimeUnit.SECONDS.toMillis(10));
                    result = response != null && response;
                }
            }
        }
        catch (InterruptedException e) {
        }
        catch (TimeoutException e) {
            resetIO();
        }
        finally {
            // The input stream is closed on every path, and an IOException from close is ignored.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                }
            }
        }

        return result;
    }

    public boolean syncStarted(SyncType syncType) {
        // A null sync type sends nothing and reports success.
        if (syncType != null) {
            Log.d(TAG, "syncStarted " + syncType);
            boolean result = false;
            DashV2CommandWithoutResponse command = new SyncStartStatusDashV2Command(syncType, control.mMtuSize - 3);
            control.add(command);
            try {
                result = command.getResult(TimeUnit.SECONDS.toMillis(5));
            }
            catch (InterruptedException e) {
            }
            catch (TimeoutException e) {
                resetIO();
            }
            return result;
        }
        return true;
    }

    public boolean putChanges(Changes changes, boolean eventCreatedChange) throws IOException {
        Log.d(TAG, "putChanges " + changes);
        boolean result = false;

        // An empty message has a serialized size of 0, which takes the else branch, so nothing is
        // sent.
        int dataLength = changes.getSerializedSize();
        if (dataLength > 0) {
            int blePayloadLength = control.mMtuSize - 3;
            ByteArrayInputStream in = new ByteArrayInputStream(changes.toByteArray());
            // The whole change set is serialized into memory first; the transfer then computes the
            // packet count and CRC from those bytes before the open request is sent.
            DashV2FileTransfer transfer = new DashV2FileTransfer(in, blePayloadLength);
            int expectedPackets = transfer.numberOfPackets();
            long crc32 = transfer.getCrc();
            try {
                AbstractBleCommand<Boolean> command = new OpenPutChangesDashV2Command(expectedPackets, dataLength, blePayloadLength);
                control.add(command);
                Boolean response = command.getResult(TimeUnit.SECONDS.toMillis(10));
                if ((response != null) && response) {
                    control.add(transfer);
                    response = transfer.getResult();
                    if ((response != null) && response) {
                        // The close request carries the CRC computed over the sent bytes and the
                        // eventCreatedChange flag. A null reply leaves result false.
                        command = new ClosePutChangesDashV2Command(eventCreatedChange, crc32, blePayloadLength);
                        control.add(command);
                        response = command.getResult(TimeUnit.SECONDS.toMillis(10));
                        if (response != null) {
                            result = response;
                        }
                    }
                }
            }
            catch (InterruptedException e) {
            }
            catch (TimeoutException e) {
                resetIO();
            }
        }
        else {
            // Nothing to send so fake success
            result = true;
        }
        return result;
    }

    public boolean syncFinished(SyncType syncType) {
        // A null sync type is treated as success without contacting the device, the same as
        // syncStarted.
        if (syncType != null) {
            Log.d(TAG, "syncFinished " + syncType);
            boolean result = false;
            DashV2CommandWithoutResponse command = new SyncFinishedStatusDashV2Command(syncType, control.mMtuSize - 3);
            control.add(command);
            try {
                result = command.getResult(TimeUnit.SECONDS.toMillis(5));
            }
            catch (InterruptedException e) {
            }
            catch (TimeoutException e) {
                resetIO();
            }
            return result;
        }
        return true;
    }

    public boolean subscribeForEvents() {
        boolean success = false;
        // Subscribes to ride-state events first and then to sync-request events. Both must
        // succeed; a timeout or interruption on the first wait skips the second subscription.
        DashV2CommandWithoutResponse command = new SubscribeToRideStateEventsDashV2Command(control.mMtuSize - 3);
        control.add(command);
        try {
            success = command.getResult(TimeUnit.SECONDS.toMillis(5));

            command = new SubscribeToSyncRequestEventsDashV2Command(control.mMtuSize - 3);
            control.add(command);
            // &= does not short-circuit, and the second command is queued before this line, so it
            // is sent and awaited even when the first subscription returned false.
            success &= command.getResult(TimeUnit.SECONDS.toMillis(5));
        }
        catch (InterruptedException e) {
            success = false;
        }
        catch (TimeoutException e) {
            resetIO();
            success = false;
        }
        return success;
    }

    public final boolean send(DashV2Event command) {
        // The shared path for one-way events: queue the event, wait up to 5 seconds for delivery,
        // and return false on timeout or interruption.
        control.add(command);
        try {
            return command.getResult(TimeUnit.SECONDS.toMillis(5));
        }
        catch (InterruptedException e) {
        }
        catch (TimeoutException e) {
            resetIO();
        }
        return false;
    }

    @Override
    public DeviceMonitor_TaskScheduler getDeviceTaskScheduler() {
        return taskScheduler;
    }
}
