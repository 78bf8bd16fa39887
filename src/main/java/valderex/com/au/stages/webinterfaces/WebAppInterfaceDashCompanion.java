/*
 * Connects a WebView's JavaScript UI to Dash device handling. JavaScript calls in to scan, pair,
 * sync, update, fetch devices and store per-device settings, and results and events go back
 * through callUISide under names such as onScanDevices and onDashUpdated. Each BLE advertisement
 * is stored in ML.scanResults by MAC. The first sighting of an unknown device also adds it to
 * discoveredDevices, and a timer drops both once the advertisement is older than the timeout.
 * Pairing reads the Dash generation from that stored advertisement. Device and task events from
 * DeviceManager and GlobalService are forwarded to the UI, and close undoes the scan and the
 * registrations made in the constructor.
 */
package valderex.com.au.stages.webinterfaces;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.valderex.services.users.VUser;
import net.valderex.services.users.headunit.VUserHeadunit;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.api.UserManager;
import valderex.com.au.ble.BleDeviceControl;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.dao.headunit.TPDeviceExt;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.devices.IDeviceManagerListener;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.Task;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.SyncCalendarRoutesDashTask;
import valderex.com.au.services.tasks.SyncConfigFilesDashTask;
import valderex.com.au.services.tasks.SyncFavouriteRoutesDashTask;
import valderex.com.au.services.tasks.SyncRideFilesDashTask;
import valderex.com.au.services.tasks.SyncSharedFilesDashTask;
import valderex.com.au.services.tasks.SyncWorkoutFilesDashTask;
import valderex.com.au.services.tasks.TaskStateListener;
import valderex.com.au.services.tasks.UpdateFirmwareTask;
import valderex.com.au.services.tasks.cloud.SyncUserHeadunitCloudTask;
import valderex.com.au.utils.GsonManager;

public class WebAppInterfaceDashCompanion extends WebAppInterface implements IDeviceManagerListener, TaskStateListener, Closeable {
    /**
     * SharedPreferences cached by file name, filled on first use by getPrefsMap.
     */
    public Map<String, SharedPreferences> prefsMap = new HashMap<>();
    /**
     * Serializes the setDeviceSetting* writers so that each edit and commit runs without another
     * writer in between.
     */
    public final Object lock = new Object();
    /**
     * Used by scanDevices to start the scan off the calling thread.
     */
    public ScheduledExecutorService executor;
    /**
     * Set once at construction. It is 0 when no user or no user id is loaded, and refreshDash then
     * returns false.
     */
    public final long userId;
    /**
     * State that is only read or written while synchronized on the ML instance, because scan
     * callbacks, the age-check Timer thread and JavaScript bridge calls all reach it from
     * different threads.
     */
    public class MustLock {
        // bluetooth device.getAddress() is the key (this is like the MAC address)
        public final Map<String, android.bluetooth.le.ScanResult> scanResults = new HashMap<>();
        /**
         * Non-null only between startDiscoveredDeviceOldChecks and the next
         * stopDiscoveredDeviceOldChecks.
         */
        public Timer discoveryResultCheckOldTimer = null;
    }
    public final MustLock ML = new MustLock();

    /**
     * 3 seconds, converted to 3,000,000,000 ns. It is compared against ScanResult timestamps,
     * which use the same since-boot clock as SystemClock.elapsedRealtimeNanos.
     */
    public static final long DISCOVERY_RESULT_CLEAR_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(TimeUnit.SECONDS.toMillis(3));
    /**
     * With a check every 2 s and a 3 s limit, a device that stops advertising leaves the list
     * between about 3 and 5 s after its last result.
     */
    public static final long DISCOVERY_RESULT_OLD_CHECK_RATE_MS = TimeUnit.SECONDS.toMillis(2);

    /**
     * These filters match advertisements on service UUID alone.
     */
    public static final ScanFilter SCAN_FILTER_DASH_1;
    public static final ScanFilter SCAN_FILTER_DASH_2;
    public static final ArrayList<ScanFilter> SCAN_FILTERS_DASH_1;
    public static final ArrayList<ScanFilter> SCAN_FILTERS_DASH_2;
    /**
     * The scanner reports a result when any filter in the list matches, so this list finds both
     * Dash generations in a single scan.
     */
    public static final ArrayList<ScanFilter> SCAN_FILTERS_ALL_DASHS;

    static {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(new ParcelUuid(BleDeviceControl.DASH_1_SERVICE_UUID));
        SCAN_FILTER_DASH_1 = builder.build();

        // A fresh builder is used so that the Dash 2 filter does not also carry the Dash 1 UUID.
        builder = new ScanFilter.Builder();
        builder.setServiceUuid(new ParcelUuid(BleDeviceControl.DASH_2_SERVICE_UUID));
        SCAN_FILTER_DASH_2 = builder.build();

        SCAN_FILTERS_DASH_1 = new ArrayList<>();
        SCAN_FILTERS_DASH_1.add(SCAN_FILTER_DASH_1);

        SCAN_FILTERS_DASH_2 = new ArrayList<>();
        SCAN_FILTERS_DASH_2.add(SCAN_FILTER_DASH_2);

        SCAN_FILTERS_ALL_DASHS = new ArrayList<>();
        SCAN_FILTERS_ALL_DASHS.add(SCAN_FILTER_DASH_1);
        SCAN_FILTERS_ALL_DASHS.add(SCAN_FILTER_DASH_2);
    }

    public WebAppInterfaceDashCompanion(Context context, WebView webview, ScheduledExecutorService executor) {
        super(context, webview, WebAppInterfaceDashCompanion.class.getSimpleName());
        this.executor = executor;

        // Registers for device and task events. Only close removes these registrations, so each
        // instance has to be closed.
        DeviceManager.SINGLETON.addListener(this);
        GlobalService.getInstance().subscribe(this);

        VUser u = UserManager.SINGLETON.mUser;
        // Falls back to 0 when there is no user or the id is null.
        this.userId = (u != null && u.getId() != null) ? u.getId().longValue() : 0;
    }

    @Override
    public void close() {
        // stopScan reads the default adapter's scanner, so with no adapter only the age-check
        // timer is stopped.
        if (BluetoothAdapter.getDefaultAdapter() != null) stopScan(mScanAllCallback);
        else stopDiscoveredDeviceOldChecks();

        DeviceManager deviceManager = DeviceManager.SINGLETON;
        if (deviceManager != null) deviceManager.listeners.remove(this);

        GlobalService service = GlobalService.getInstance();
        if (service != null) service.unsubscribe(this);
    }

    @JavascriptInterface
    public boolean forgetDevice(String deviceMac) {
        // deviceDaos is keyed by MAC. An unknown MAC returns false without calling DeviceManager.
        TPDevice device = DeviceManager.SINGLETON.deviceDaos.get(deviceMac);
        if (device == null) {
            return false;
        } else {
            DeviceManager.SINGLETON.forgetDevice(device, true);
            return true;
        }
    }

    @JavascriptInterface
    public String getDevice(String deviceMac) {
        // Returns null for an unknown MAC, otherwise the device wrapper as JSON.
        TPDevice device = DeviceManager.SINGLETON.deviceDaos.get(deviceMac);
        if (device == null) {
            return null;
        }

        return GsonManager.SINGLETON.toJson(TPDeviceExt.Factory.create(device));
    }

    @JavascriptInterface
    public String getDevices() {
        List<TPDeviceExt> devices = new ArrayList<>();
        for (TPDevice device : DeviceManager.SINGLETON.list()) {
            // Null entries are skipped. An empty device list gives a JSON empty array.
            if (device == null) continue;
            devices.add(TPDeviceExt.Factory.create(device));
        }
        return GsonManager.SINGLETON.toJson(devices);
    }

    /**
     * Scanner exceptions are swallowed so that the timer is still stopped and the list returned
     * when the scan was never started.
     */
    public final List<TPDeviceExt> stopScan(ScanCallback scanCallback) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        try {
            scanner.stopScan(scanCallback);
        } catch (Exception e) {
        }

        stopDiscoveredDeviceOldChecks();

        // Returns the live shared list, not a copy.
        return discoveredDevices;
    }

    /**
     * Copy-on-write, so that UI pushes can serialize it while scan callbacks and the timer add and
     * remove entries. It holds only devices without a DeviceManager entry, and it is not cleared
     * when a scan restarts.
     */
    public final List<TPDeviceExt> discoveredDevices = new CopyOnWriteArrayList<>();

    @JavascriptInterface
    public boolean scanDevices(boolean shouldStart) {
        if (shouldStart) {
            // False means location permission or Bluetooth was not ready. The user has been
            // prompted, and the JavaScript side must call again.
            return scanDevices(SCAN_FILTERS_ALL_DASHS, mScanAllCallback);
        } else {
            stopScan(mScanAllCallback);
            return true;
        }
    }

    @JavascriptInterface
    public boolean scanDashV1Devices() {
        return scanDevices(SCAN_FILTERS_DASH_1, mScanAllCallback);
    }

    @JavascriptInterface
    public boolean scanDashV2Devices() {
        // Already-connected Dash 2 units are added from the system's GATT list, but only when the
        // scan start succeeded.
        boolean r = scanDevices(SCAN_FILTERS_DASH_2, mScanAllCallback);
        if (r) {
            discoverConnectedDash2s();
        }
        return r;
    }

    public final void discoverConnectedDash2s() {
        // ML is held across the whole loop so that additions do not interleave with timer
        // removals.
        synchronized (ML) {
            final List<BluetoothDevice> connecteds = getConnectedDash2s();

            for (BluetoothDevice device : connecteds) {
                // Skip this device if we already know it
                if (DeviceManager.SINGLETON.getByMac(device.getAddress()) != null) continue;

                // Devices added here get no ML.scanResults entry, so refreshDiscoveredDevices
                // never ages them out of discoveredDevices.
                TPDeviceExt d = TPDeviceExt.Factory.create(device);
                if (d != null) {
                    discoveredDevices.add(d);
                    // The UI receives the full list after each addition.
                    callUISide("onScanDevices", discoveredDevices);
                }
            }
        }
    }

    // Connected GATT devices that advertise the Dash 2 service
    public final List<BluetoothDevice> getConnectedDash2s() {
        List<BluetoothDevice> dash2s = new ArrayList<>();
        BluetoothManager bm = mContext.getSystemService(BluetoothManager.class);
        // Walks devices connected over GATT. The MAC and UUID checks below decide which of them
        // count.
        for (BluetoothDevice device : bm.getConnectedDevices(BluetoothProfile.GATT)) {
            // getUuids gives the device's cached service UUIDs. A null array means none are
            // cached, and that device is skipped.
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null) continue;
            for (ParcelUuid uuid : uuids) {
                if (uuid.equals(SCAN_FILTER_DASH_2.getServiceUuid())) {
                    dash2s.add(device);
                }
            }
        }
        return dash2s;
    }

    public final ScanCallback mScanAllCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            // Every advertisement goes through saveScanResult, repeats included.
            saveScanResult(scanResult);
        }
    };

    public final void saveScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        final String name = device.getName();
        final String mac = device.getAddress();

        boolean isKnownDevice;
        synchronized (ML) {
            // The put runs on every result so that the stored timestamp tracks the latest
            // advertisement, which keeps a still-visible device from aging out. Only the first
            // sighting since the entry was last removed goes on past the return below.
            isKnownDevice = ML.scanResults.containsKey(mac);
            ML.scanResults.put(mac, result);
        }

        if (isKnownDevice) return;

        try {
            Log.i(TAG, "saveScanResult Found new device in BLE scan " + name + " " + device.getType() + " " + mac);

            // Skip this device if we already know it
            if (DeviceManager.SINGLETON.getControl(mac) != null) {
                // A device that already has a control stays in ML.scanResults, so getDashVersion
                // can still read its advertisement, but it is not offered to the UI.
                Log.w(TAG, "saveScanResult Discovered already saved: " + name);
                return;
            }

            // A null wrapper adds nothing and sends no UI update.
            TPDeviceExt dev = TPDeviceExt.Factory.create(result);
            if (dev != null) {
                discoveredDevices.add(dev);
                callUISide("onScanDevices", discoveredDevices);
            }
        } catch (Exception e) {
            // Any exception here is logged and dropped. The MAC is already in ML.scanResults, so
            // later results for it return early until the entry ages out.
            Log.w(TAG, "Could not process discovery result for " + name);
        }
    }

    /**
     * Returns true only when the adapter is on or turning on. Otherwise it asks the system to turn
     * Bluetooth on and returns false, so callers stop and the action has to be repeated once
     * Bluetooth is up. No adapter also gives false.
     */
    public final boolean requestEnableBt() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;

        int state = adapter.getState();
        if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON) return true;

        Context context = mContext;
        Intent enableBtIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // NEW_TASK lets the intent start from a non-activity context in the fallback branch.
        enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity uiContext = GlobalService.getInstance().getForegroundActivity();
        if (uiContext != null) {
            // Request code 5 is the value this request carries back to the activity's result
            // handler.
            uiContext.startActivityForResult(enableBtIntent, 5);
        } else {
            // Only one request is made; the stored context is used when no activity is in front.
            context.startActivity(enableBtIntent);
        }
        return false;
    }

    /**
     * Starts a low-latency scan with the given filters and callback after three checks: location
     * permission, Bluetooth on, scanner present. Any failed check returns false. Example: on
     * Android 10 without fine location, a dialog is shown, permission is requested on dismiss, and
     * false is returned without requestEnableBt being called.
     */
    public final boolean scanDevices(List<ScanFilter> filters, ScanCallback scanCallback) {
        boolean gotLocation = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Permission check; from Q scans need fine location
            final String locationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
            gotLocation = ContextCompat.checkSelfPermission(mContext.getApplicationContext(),
                    locationPermission) == PackageManager.PERMISSION_GRANTED;
            if (! gotLocation) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.need_location_access_title));
                builder.setMessage(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.need_location_access_message));
                builder.setPositiveButton(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.ok), null);
                // Permission is requested only after the dialog closes and only if an activity is
                // in front. Request code 6 identifies it in the activity's result callback.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Activity context = GlobalService.getInstance().getForegroundActivity();
                        if (context != null) {
                            ActivityCompat.requestPermissions(context, new String[]{locationPermission}, 6);
                        }
                    }
                });
                builder.show();
            }
        } else {
            // Before Android M permissions are granted at install time, so there is no runtime
            // check.
            gotLocation = true;
        }

        // Bluetooth is only requested once location is granted.
        boolean gotBT = gotLocation ? requestEnableBt() : false;
        if (!gotBT) {
            return false;
        }

        // Cleanup before start
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // A null scanner returns false before any scan or timer state changes.
        if (scanner == null) return false;

        // Stops any scan running with this callback so the new filters replace the old ones,
        // rather than the same callback being registered twice.
        stopScan(scanCallback);
        stopDiscoveredDeviceOldChecks();
        // The restarted timer runs its first check immediately, then every 2 s.
        startDiscoveredDeviceOldChecks();

        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        final ScanSettings settings = builder.build();

        // The UI first gets the list kept from earlier scans, then scanning starts on the executor
        // thread.
        executor.execute(() -> {
            callUISide("onScanDevices", discoveredDevices);
            scanner.startScan(filters, settings, scanCallback);
        });
        // True means the start was queued, not that the scanner accepted it.
        return true;
    }

    @JavascriptInterface
    public boolean requestSyncAll(String deviceMac) {
        TPDevice device = DeviceManager.SINGLETON.deviceDaos.get(deviceMac);

        // Requires a known, connected device. Without that, nothing is scheduled.
        if (device == null || !device.isConnected()) {
            return false;
        }

        DashIO ctrl = DeviceManager.SINGLETON.getControl(device);
        if (ctrl == null) {
            return false;
        }

        // Asks the device's task scheduler to reschedule all of its work with every flag set to
        // true.
        ctrl.getDeviceTaskScheduler().rescheduleAll(mContext, true, true, true, true, true, true);
        return true;
    }

    @JavascriptInterface
    public boolean requestSync(String deviceMac, String type) {
        TPDevice device = DeviceManager.SINGLETON.deviceDaos.get(deviceMac);
        if (device == null || !device.isConnected()) {
            return false;
        }

        // Enum valueOf throws IllegalArgumentException for a name that is not in TaskType and
        // NullPointerException for a null type, so bad input ends the call with an exception
        // rather than false.
        final DeviceState.TaskType r = DeviceState.TaskType.valueOf(type);
        final DashIO ctrl = DeviceManager.SINGLETON.getControl(device);
        if (ctrl == null) {
            return false;
        }
        if (r == null) return false;

        // Only USER_CFG, SYNC_WORKOUT and SYNC_COMPLETED_RIDES return true. Cases that break still
        // schedule their work but reach the final false.
        switch (r) {
            case USER_CFG:
                // The cloud headunit sync is scheduled by id before the on-device config transfer.
                GlobalService.getInstance().scheduleNow(SyncUserHeadunitCloudTask.getId(device));
                GlobalService.getInstance().scheduleNow(new SyncConfigFilesDashTask(
                        mContext, ctrl));
                return true;

            case SYNC_DEVICE_CLOUD:
                GlobalService.getInstance().scheduleNow(SyncUserHeadunitCloudTask.getId(device));
                break;

            case DOWNLOAD_SHARED:
                final Task stask = new SyncSharedFilesDashTask(mContext, ctrl);
                // Scheduled only when the new task has a non-null inner task.
                if (Boolean.valueOf(stask.task != null)) {
                    GlobalService.getInstance().scheduleNow(stask);
                }
                break;

            case SYNC_WORKOUT:
                // Dash versions other than 1 or 2 skip the cloud step but still get the on-device
                // workout transfer.
                switch (device.getDashVersion()) {
                    case 1:
                        GlobalService.getInstance().scheduleNow("SyncWorkoutFilesCloudV1Task");
                        break;
                    case 2:
                        GlobalService.getInstance().scheduleNow("SyncWorkoutFilesCloudV2Task");
                        break;
                }
                GlobalService.getInstance().scheduleNow(new SyncWorkoutFilesDashTask(mContext, ctrl));
                return true;

            case SYNC_COMPLETED_RIDES:
                GlobalService.getInstance().scheduleNow(new SyncRideFilesDashTask(mContext, ctrl));
                return true;

            case DOWNLOAD_ROUTES:
                final Task rtask = new SyncCalendarRoutesDashTask(mContext, ctrl);
                // Calendar and favourite routes are checked separately. Each cloud task is
                // scheduled just before its device task, and only when that device task has an
                // inner task.
                if (Boolean.valueOf(rtask.task != null)) {
                    GlobalService.getInstance().scheduleNow("SyncCalendarRoutesCloudTask");
                    GlobalService.getInstance().scheduleNow(rtask);
                }
                final Task ftask = new SyncFavouriteRoutesDashTask(mContext, ctrl);
                if (Boolean.valueOf(ftask.task != null)) {
                    GlobalService.getInstance().scheduleNow("SyncFavouriteRoutesCloudTask");
                    GlobalService.getInstance().scheduleNow(ftask);
                }
                break;

            default:
                return false;
        }
        return false;
    }

    @JavascriptInterface
	public boolean upgradeFirmware(String deviceMac, boolean shouldForce) {
        // Nothing is scheduled while Bluetooth is off, and the caller gets false.
        if (! requestEnableBt()) return false;

		// TODO pass shouldForce
		TPDevice device = DeviceManager.SINGLETON.deviceDaos.get(deviceMac);
        // Uses schedule rather than the scheduleNow used by the sync requests.
        GlobalService.getInstance().schedule(new UpdateFirmwareTask(mContext, DeviceManager.SINGLETON.getControl(device)));

        return true;
	}

    @JavascriptInterface
	public String pairQrDevice(String macAddress, String name, String serial) {
        final String msg = "pairQrDevice name: " + name + ", serial: " + serial + ", mac: " + macAddress;
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC string.
        BluetoothDevice bd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
		final TPDevice device = DeviceManager.SINGLETON.deviceDaos.get(macAddress);
		// A device that is already known is returned as JSON without pairing again.
		if (device != null) return GsonManager.SINGLETON.toJson(TPDeviceExt.Factory.create(device));
        int dashVersion;
        boolean hasKnownDashVersion;
        synchronized (ML) {
            hasKnownDashVersion = ML.scanResults.containsKey(macAddress);
        }

        // Without a scan result the version defaults to 2. For example, a QR code read while the
        // unit was never seen in a scan pairs as a Dash 2.
        if (hasKnownDashVersion) dashVersion = getDashVersion(macAddress);
        else dashVersion = 2;
		// Uses the name from the QR data rather than the Bluetooth name, and pairs as new with
		// isRepairing false.
		return pair(bd, name, dashVersion, false);
	}

    @JavascriptInterface
    public boolean setDeviceSettingString(String deviceSettingMap, String key, String value) {
        synchronized (lock) {
            SharedPreferences sp = getPrefsMap("DeviceSettingsCache");
            SharedPreferences.Editor editor = sp.edit();
            // Null is stored as "", which is also the getter's default, so a stored null and an
            // unset key read back the same.
            if (value == null) value = "";
            editor.putString(deviceSettingMap + ":" + key, value);
            // commit writes synchronously and returns whether the write reached storage.
            return editor.commit();
        }
    }

    @JavascriptInterface
    public String getDeviceSettingString(String deviceSettingMap, String key) {
        SharedPreferences sp = getPrefsMap("DeviceSettingsCache");
        // Returns "" when the key was never set.
        return sp.getString(deviceSettingMap + ":" + key, "");
    }

    @JavascriptInterface
    public boolean setDeviceSettingInteger(String deviceSettingMap, String key, Integer value) {
        synchronized (lock) {
            SharedPreferences sp = getPrefsMap("DeviceSettingsCache");
            SharedPreferences.Editor editor = sp.edit();
            // Null is stored as 0, matching the getter's default.
            if (value == null) value = 0;
            editor.putInt(deviceSettingMap + ":" + key, value);
            return editor.commit();
        }
    }

    @JavascriptInterface
    public Integer getDeviceSettingInteger(String deviceSettingMap, String key) {
        SharedPreferences sp = getPrefsMap("DeviceSettingsCache");
        // Returns 0 when the key was never set.
        return sp.getInt(deviceSettingMap + ":" + key, 0);
    }

    @JavascriptInterface
    public Boolean getDeviceSettingBool(String deviceSettingMap, String key) {
        SharedPreferences sp = getPrefsMap("DeviceSettingsCache");
        // Returns false when the key was never set.
        return sp.getBoolean(deviceSettingMap + ":" + key, false);
    }

    @JavascriptInterface
    public boolean setDeviceSettingBool(String deviceSettingMap, String key, Boolean value) {
        synchronized (lock) {
            SharedPreferences sp = getPrefsMap("DeviceSettingsCache");
            SharedPreferences.Editor editor = sp.edit();
            // Null is stored as false, matching the getter's default.
            if (value == null) value = false;
            editor.putBoolean(deviceSettingMap + ":" + key, value);
            return editor.commit();
        }
    }

    /**
     * Loads a preferences file on first request and returns the cached instance on later ones.
     */
    public final SharedPreferences getPrefsMap(String map) {
        SharedPreferences sp = prefsMap.get(map);
        if (sp == null) {
            sp = mContext.getSharedPreferences(map, Context.MODE_PRIVATE);
            prefsMap.put(map, sp);
        }
        return prefsMap.get(map);
    }

    @JavascriptInterface
	public boolean pairingCode(String deviceMac, String state_, String code) {
		// The control is looked up by MAC. No control means the code is not queued and false is
		// returned.
		final DashIO ctrl = DeviceManager.SINGLETON.getControl(deviceMac);
		if (ctrl == null) return false;

        // A null state counts as retry. An unknown state name throws IllegalArgumentException.
        final DashIO.PairingState state = state_ != null ? DashIO.PairingState.valueOf(state_) : DashIO.PairingState.retry;

        final String msg = "postPairingCode " + state_ + " " + code;

        // The state and code are queued on the control's pairingQueue rather than sent from here.
        ctrl.pairingQueue.add(new DashIO.PairingTuple(state, code));

        return true;
	}

    @JavascriptInterface
    public boolean refreshDash(String deviceMac) {
        TPDevice device = DeviceManager.SINGLETON.deviceDaos.get(deviceMac);
        if (device == null) return false;

        // Requires a user id above 0, which the constructor leaves at 0 when no user is loaded.
        if (userId <= 0) return false;

        // The network call runs on its own thread so the bridge call returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {

                VUserHeadunit uh = getUserHeadunit(userId, device);
                if (uh != null) {
                    device.setFwUpdate(uh.getFwUpdate());
                }
                // onUpdated fires even when the lookup fails, so the UI always receives the
                // device's current state.
                onUpdated(device);
            }
        }).start();
        return true;
    }

    /**
     * Returns the cloud headunit record only for a 200 response with a non-null result. Other
     * codes give null, and an IOException is logged and also gives null.
     */
    public VUserHeadunit getUserHeadunit(long userId, TPDevice device) {
        Type returnType = new TypeToken<VUserHeadunit>() {}.getType();
        try {
            // Example: user 7, manufacturer id 3 and serial "A1" request
            // /rest/users/headunits/get/7/3/A1.
            TPResponse tpResponse = TPClient.SINGLETON.doGet(returnType, String.format("/rest/users/headunits/get/%d/%d/%s", userId, device.getManufacturerId(), device.getSerial()));
            if (tpResponse.code == 200 && tpResponse.result != null) {
                return (VUserHeadunit) tpResponse.result;
            }
        } catch (IOException ex) {
            Log.e(TAG, String.format("Failed to query for headunit record"), ex);
        }
        return null;
    }

    @JavascriptInterface
    public boolean updateDash(String origMac, String updatesJson) {
        TPDevice device = DeviceManager.SINGLETON.deviceDaos.get(origMac);
        Map<String, Object> map = GsonManager.SINGLETON.fromJson(updatesJson, Map.class);

        // Each recognized key sets one dirty bit: name sets 0x01 and workoutDays sets 0x02. A null
        // mask counts as 0, so an update with both keys on a fresh device gives 0x03.
        if (map.containsKey("name") && map.get("name") instanceof String) {
            device.setName((String) map.get("name"));
            device.setDirtyMask((device.getDirtyMask() == null ? 0 : device.getDirtyMask().intValue()) | 0x01);
        }

        if (map.containsKey("workoutDays")) {
            Integer days;
            // Numbers are truncated by intValue, so 3.0 becomes 3. Numeric strings are parsed, and
            // a non-numeric string throws NumberFormatException.
            if (map.get("workoutDays") instanceof Number) {
                days = ((Number) map.get("workoutDays")).intValue();
            } else if (map.get("workoutDays") instanceof String) {
                days = Integer.valueOf((String) map.get("workoutDays"));
            } else {
                Log.w(TAG, "failed to interpret workoutdays " + map.get("workoutDays"));
                // Any other type returns false before a sync is scheduled. A name set above stays
                // on the device object.
                return false;
            }
            device.setWorkoutDays(days);
            device.setDirtyMask((device.getDirtyMask() == null ? 0 : device.getDirtyMask().intValue()) | 0x02);
        }

        // The cloud sync is scheduled even when the map had neither key.
        GlobalService.getInstance().scheduleNow(new SyncUserHeadunitCloudTask(device));

        return true;
    }

    @JavascriptInterface
	public String pairDevice(String deviceMac, boolean isRepairing) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice bd = adapter.getRemoteDevice(deviceMac);

		final TPDevice device = DeviceManager.SINGLETON.deviceDaos.get(deviceMac);
		// An already known device is returned without pairing again.
		if (device != null) return GsonManager.SINGLETON.toJson(TPDeviceExt.Factory.create(device));

        Integer apiVersion;
        synchronized (ML) {
            // The version comes only from a stored scan result. getDashVersion can still give null
            // when that advertisement lacks the Dash UUIDs.
            apiVersion = ML.scanResults.containsKey(deviceMac) ? getDashVersion(deviceMac) : null;
        }

        if (apiVersion != null) {
            return pair(bd, bd.getName(), apiVersion, true);
        } else {
            // Without a usable version nothing is paired and null is returned. pairDeviceByVersion
            // takes the version from the caller instead.
            Log.w(TAG, "pairDevice Can't pair as don't know BLE API Version for " + deviceMac);
            return null;
        }
	}

    @JavascriptInterface
    public String pairDeviceByVersion(String deviceMac, int dashVersion, boolean isNewDevice) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bd = adapter.getRemoteDevice(deviceMac);

        // isNewDevice is inverted to become pair's isRepairing.
        return pair(bd, bd.getName(), dashVersion, !isNewDevice);
    }

	/**
	 * Needs Bluetooth on and a non-null device, and returns null otherwise. It removes any
	 * existing bond for the MAC, then has DeviceManager create the device and returns that device
	 * as JSON.
	 */
	public final String pair(BluetoothDevice device, String deviceName, int apiVersion, boolean isRepairing) {
		final String msg = "pair " + deviceName + " " + apiVersion + " " + isRepairing;

        if (!requestEnableBt()) return null;

		if (device == null) return null;
        final String deviceMac = device.getAddress();

        final String msg2 = "removeFromBondedDevices " + deviceMac;
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // Only the first bonded device with the same MAC is unbonded.
        for (BluetoothDevice dev : ba.getBondedDevices()) {
            if (dev.getAddress().equals(deviceMac)) {
                final String msg3 = "removeFromBondedDevices Removing already bonded: " + dev.getName();

                try {
                    // removeBond is not part of the public BluetoothDevice API, so it is reached
                    // by reflection. Any failure is logged and pairing continues.
                    Method m = BluetoothDevice.class.getMethod("removeBond", (Class[]) null);
                    boolean success = (Boolean) m.invoke(dev, (Object[]) null);
                } catch (Exception e) {
                    Log.i(TAG, "deleteBondInformation failed", e);
                }
                break;
            }
        }

        TPDevice d = DeviceManager.SINGLETON.createNewDevice(apiVersion, device, isRepairing);
        return GsonManager.SINGLETON.toJson(TPDeviceExt.Factory.create(d));
    }

    /**
     * Returns 1 or 2 from a stored advertisement, otherwise the version saved on a known device,
     * otherwise null.
     */
    public final Integer getDashVersion(String deviceMac) {
        android.bluetooth.le.ScanResult result;

        synchronized (ML) {
            result = ML.scanResults.get(deviceMac);
        }

        if (result != null) {
            final ScanRecord sr = result.getScanRecord();
            if (sr == null) {
                Log.e("BLE:DeviceControl", "No ScanRecord in " + result);
                return null;
            }

            final List<ParcelUuid> uuids = sr.getServiceUuids();
            if (uuids == null) {
                Log.e("BLE:DeviceControl", "No Service UUIDs in " + result);
                return null;
            }
            final ParcelUuid uuid1 = new ParcelUuid(BleDeviceControl.DASH_1_SERVICE_UUID);
            final ParcelUuid uuid2 = new ParcelUuid(BleDeviceControl.DASH_2_SERVICE_UUID);

            // If both UUIDs are advertised, 1 wins. If neither is advertised, the result is null.
            return (uuids.contains(uuid1)) ? Integer.valueOf(1) : (sr.getServiceUuids().contains(uuid2) ? Integer.valueOf(2) : null);
        } else {
            // Without a scan result, the version saved in DeviceManager is used, or null for an
            // unknown MAC.
            final TPDevice dashState = DeviceManager.SINGLETON.deviceDaos.get(deviceMac);
            return dashState != null ? dashState.getDashVersion() : null;
        }
    }

    // Called back from the discovery check timer
    public final void refreshDiscoveredDevices() {
        // Timer callback: drops scan entries older than the timeout, along with their matching UI
        // entries.
        long nowNs = SystemClock.elapsedRealtimeNanos();
        synchronized (ML) {
            Iterator<Map.Entry<String, ScanResult>> i = ML.scanResults.entrySet().iterator();
            for (; i.hasNext();) {
                final Map.Entry<String, ScanResult> e = i.next();
                ScanResult sr = e.getValue();
                // Example: a result stamped at 10.0 s is removed at a 14.0 s check, since 14.0 −
                // 3.0 = 11.0 > 10.0. At a 12.0 s check, 9.0 is not above 10.0, so the result is
                // kept.
                if (nowNs - DISCOVERY_RESULT_CLEAR_TIMEOUT_NANOS > sr.getTimestampNanos()) {
                    final String msg = "refreshDiscoveredDevices Removing old discovery: " + sr;

                    // Removing through the iterator avoids a ConcurrentModificationException on
                    // the HashMap.
                    i.remove();
                    String mac = sr.getDevice().getAddress();
                    // The copy-on-write iterator walks a snapshot, so removing inside the loop is
                    // allowed. The UI is sent the list after each removal.
                    for (TPDeviceExt dev : discoveredDevices) {
                        if (dev.getMac().equals(mac)) {
                            discoveredDevices.remove(dev);
                            callUISide("onScanDevices", discoveredDevices);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAdded(TPDevice device) {
        // The flag is set before serializing so that the UI event carries the new state.
        device.setKnownDevice(true);

        final TPDeviceExt serialized = TPDeviceExt.Factory.create(device);
        callUISide("onDashAdded", serialized);
    }

    @Override
    public void onRemove(TPDevice device) {
        // Cleared before serializing so that the removal event shows the device as no longer
        // known.
        device.setKnownDevice(false);
        final TPDeviceExt serialized = TPDeviceExt.Factory.create(device);
        callUISide("onDashRemoved", serialized);
    }

    @Override
    public void onUpdated(TPDevice device) {
        final TPDeviceExt serialized = TPDeviceExt.Factory.create(device);

        callUISide("onDashUpdated", serialized);
    }

    @Override
    public void onConnected(TPDevice device) {
        // The connected flag is updated first so that the wrapper sent to the UI reflects it.
        device.setConnected(true);
        final TPDeviceExt serialized = TPDeviceExt.Factory.create(device);
        callUISide("onDashConnected", serialized);
    }

    @Override
    public void onDisconnected(TPDevice device) {
        // Cleared before serializing for the same reason as in onConnected.
        device.setConnected(false);
        final TPDeviceExt serialized = TPDeviceExt.Factory.create(device);
        callUISide("onDashDisconnected", serialized);
    }

    @Override
    public void onUpdate(DeviceState state) {
        // Task state from GlobalService is passed to the UI unchanged.
        callUISide("onDashTaskUpdate", state);
    }

    public final void startDiscoveredDeviceOldChecks() {
        synchronized (ML) {
            // Any running timer is cancelled first, so at most one Timer exists. Its thread calls
            // refreshDiscoveredDevices, which takes ML on its own.
            stopDiscoveredDeviceOldChecks();
            ML.discoveryResultCheckOldTimer = new Timer();
            ML.discoveryResultCheckOldTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    refreshDiscoveredDevices();
                }
            }, 0, DISCOVERY_RESULT_OLD_CHECK_RATE_MS);
        }
    }

    public final void stopDiscoveredDeviceOldChecks() {
        synchronized (ML) {
            if (ML.discoveryResultCheckOldTimer != null) {
                // cancel stops future checks but does not interrupt one that is already running.
                // With no timer this method does nothing.
                ML.discoveryResultCheckOldTimer.cancel();
                ML.discoveryResultCheckOldTimer = null;
            }
        }
    }
}
