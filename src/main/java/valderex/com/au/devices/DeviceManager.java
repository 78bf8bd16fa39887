/*
 * Keeps an in-memory registry of headunits keyed by MAC, loaded from the Config entry "devices" at
 * construction and written back by save() only while a user id above zero exists. Each monitored
 * device gets a DashIO (V1 or V2 by dash version) stored in deviceControls and its BLE control
 * task submitted to GlobalService's device executor, with the Future stored under the same MAC in
 * deviceControlTasksFutures. The forget, stop and close paths close the control, cancel the Future
 * and remove both entries. Listener events are posted to the main looper, and a failing listener
 * never stops the others.
 */
package valderex.com.au.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;

import net.valderex.services.users.VUser;

import org.apache.commons.lang3.NotImplementedException;

import valderex.com.au.api.IUserLoginListener;
import valderex.com.au.api.UserManager;
import valderex.com.au.ble.BleDeviceControl;
import valderex.com.au.ble.BleDeviceControlDashV1;
import valderex.com.au.ble.BleDeviceControlDashV2;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.devices.monitors.DeviceMonitor_TaskScheduler;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.cloud.SyncConfigFilesCloudTask;
import valderex.com.au.services.tasks.cloud.SyncUserHeadunitCloudTask;
import valderex.com.au.services.tasks.workers.cloud.SyncConfigFilesCloudWorker;
import valderex.com.au.utils.Config;

/**
 * A singleton.
 * <p>
 * Provides the list of known devices and manages their BLE monitoring.
 */
public class DeviceManager implements Closeable, IUserLoginListener {

    /**
     * Static handle that close() resets to null.
     */
    public static DeviceManager SINGLETON;

    /**
     * Guards multi-step changes that span deviceDaos, deviceControls and
     * deviceControlTasksFutures; single map calls elsewhere run without it.
     */
    public final Object lock = new Object();

    /**
     * Posts listener notifications on the main thread.
     */
    public final Handler handler;

    /**
     * Context passed to every BLE control and task scheduler created or told about forget and
     * logout.
     */
    public final Context context;

    /**
     * Concurrent queue, so the main-thread notification loops can iterate while other threads add
     * listeners.
     */
    public final Queue<IDeviceManagerListener> listeners = new ConcurrentLinkedQueue<>();

    /**
     * Device controls keyed by MAC address.
     */
    public final Map<String, DashIO> deviceControls = new ConcurrentHashMap<>();

    /**
     * Futures of the BLE control tasks running on the device executor, keyed by the same MAC as
     * deviceControls; cancelling one interrupts its task.
     */
    public final Map<String, Future<?>> deviceControlTasksFutures = new ConcurrentHashMap<>();

    /**
     * This map is an in-memory dao
     */
    public final Map<String, TPDevice> deviceDaos = new ConcurrentHashMap<>();

    /**
     * Controls start here only if GlobalService already has an instance, because startMonitoring
     * silently returns otherwise.
     */
    public DeviceManager(Context context) {
        this.handler = new Handler(context.getMainLooper());
        this.context = context;

        // Init the list of saved devices
        final List<TPDevice> deviceList =
                Config.SINGLETON.get("devices", new TypeToken<List<TPDevice>>() {
                }.getType(), null);
        if (deviceList != null) {
            for (TPDevice tpDevice : deviceList) {

                // A missing manufacturer id defaults to 69, the same value createNewDevice uses,
                // which also lets scheduleCloudConfigSync pass its null check.
                if (tpDevice.getManufacturerId() == null) {
                    tpDevice.setManufacturerId(69);
                }

                // Features are reset to defaults on every load, and any version other than 1 gets
                // the DASH2 defaults.
                if (tpDevice.getDashVersion() == 1) {
                    tpDevice.setHasFeatures(TPDevice.Features.DASH1_DEFAULTS);
                } else {
                    tpDevice.setHasFeatures(TPDevice.Features.DASH2_DEFAULTS);
                }

                // A device without a MAC is neither kept nor monitored, so the next save() drops
                // it from Config.
                if (tpDevice.getMac() != null) {
                    // in-memory map
                    deviceDaos.put(tpDevice.getMac(), tpDevice);

                    // Start monitoring and messaging host if we have a valid device
                    startMonitoring(context, tpDevice,
                            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tpDevice.getMac()),
                            true);

                    // Schedule cloud configuration
                    scheduleCloudConfigSync(context, tpDevice);
                }
            }
        }
    }

    /**
     * Replays onAdded, plus onConnected for each connected device, synchronously on the caller's
     * thread from a snapshot, and only then registers the listener; a listener already present, by
     * equals, is ignored.
     */
    public void addListener(IDeviceManagerListener listener) {
        if (!listeners.contains(listener)) {

            // Catch up the listener with all the devices we know about.
            synchronized (lock) {
                for (TPDevice tpDevice : list()) {
                    listener.onAdded(tpDevice);
                    if (tpDevice.isConnected()) {
                        listener.onConnected(tpDevice);
                    }
                }
            }

            listeners.add(listener);
        }
    }

    @Override
    public void close() {
        // The static handle is cleared before teardown, so code reading SINGLETON sees null while
        // controls are still closing.
        SINGLETON = null;

        synchronized (lock) {
            // Each running control is closed and its Future cancelled with interruption, and
            // afterwards all three maps are emptied; Config is left untouched.
            for (Map.Entry<String, DashIO> entry : deviceControls.entrySet()) {
                entry.getValue().control.close();
                final Future<?> remove = deviceControlTasksFutures.remove(entry.getKey());
                remove.cancel(true);
            }
            deviceControls.clear();
            deviceControlTasksFutures.clear();

            deviceDaos.clear();
        }
    }

    /**
     * Lookup order: a saved device with this address, then the device of a running but unsaved
     * control, and only then a new device with manufacturer 69. A new device is monitored but not
     * added to deviceDaos; saveKnownDevice must be called to keep it.
     */
    public TPDevice createNewDevice(int tpDashVersion, BluetoothDevice _bluetoothDevice, boolean shouldConnect) {
        // Do we already know about this device?
        synchronized (lock) {
            TPDevice dao = deviceDaos.get(_bluetoothDevice.getAddress());
            if (dao != null) {
                return dao;
            }
            DashIO running = deviceControls.get(_bluetoothDevice.getAddress());
            if (running != null) {
                return running.control.tpdevice;
            }

            dao = TPDevice.Factory.create(tpDashVersion, _bluetoothDevice, 69);

            // Start monitoring and messaging without saving the device
            startMonitoring(context, dao, _bluetoothDevice, shouldConnect);
            return dao;
        }
    }

    /**
     * Cleanup device notifiers, dao's and futures
     */
    public void forgetAllDevices() {
        // Only controls whose MAC is in deviceDaos are closed; their futures are cancelled too.
        for (String key : deviceDaos.keySet()) {

            DashIO deviceControl = deviceControls.remove(key);
            if (deviceControl != null) {
                deviceControl.control.close();
            }
            Future<?> future = deviceControlTasksFutures.remove(key);
            if (future != null) {
                future.cancel(true);
            }
        }
        deviceDaos.clear();

        // While logged out save() writes nothing, so Config keeps the old device list.
        save();
    }

    /**
     * Teardown order: the control leaves the map first, then the device is flagged. With a live
     * connection and sendLogoutMessage set, the paired user is cleared while the link is still
     * open. The scheduler then handles the forget, the cached config files and the scheduled tasks
     * are dropped, the removal is reported, and only then is the control closed.
     */
    public void forgetDevice(TPDevice tpDevice, boolean sendLogoutMessage) {
        DashIO deviceControl;
        synchronized (lock) {
            deviceControl = deviceControls.remove(tpDevice.getMac());
        }

        tpDevice.setForget(true);

        if (deviceControl != null) {
            if (tpDevice.isConnected() && sendLogoutMessage) {
                // getUserId() yields 0 when nobody is logged in, and that value is what gets sent
                // then.
                deviceControl.clearPairedUser(getUserId());
            }

            DeviceMonitor_TaskScheduler taskScheduler = deviceControl.getDeviceTaskScheduler();
            taskScheduler.handleForgetDevice(context);

            SyncConfigFilesCloudWorker.clearDeviceConfigFileCache(context, taskScheduler.device);

            GlobalService.getInstance().cancel(taskScheduler.device);

            deviceControl.reportDeviceRemoved();

            deviceControl.control.close();

        }
        // Marked disconnected even when no control was running, so listeners never see a removed
        // device as connected.
        tpDevice.setConnected(false);

        Future<?> future;
        // The Future and the saved entry go under one lock so save() writes a list without this
        // device; cancelling happens after the lock is released.
        synchronized (lock) {
            future = deviceControlTasksFutures.remove(tpDevice.getMac());
            deviceDaos.remove(tpDevice.getMac());

            save();
        }
        if (future != null) {
            future.cancel(true);
        }

        GlobalService.getInstance().cancel(tpDevice);


        final TPDevice tpDeviceRemoved = tpDevice;
        // onRemove runs later on the main thread, after all maps are already cleared.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<IDeviceManagerListener> it = listeners.iterator();
                while (it.hasNext()) {
                    try {
                        IDeviceManagerListener listener = it.next();
                        listener.onRemove(tpDeviceRemoved);
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }

    /**
     * Finds only saved or loaded devices, not unsaved ones started by createNewDevice.
     */
    public TPDevice getByMac(String mac) {
        return deviceDaos.get(mac);
    }

    /**
     * Finds any running control, including one for a device that was never saved.
     */
    public DashIO getControl(TPDevice tpDevice) {
        if (tpDevice == null || tpDevice.getMac() == null) {
            return null;
        }

        return deviceControls.get(tpDevice.getMac());
    }

    public DashIO getControl(String mac) {
        if (mac == null)
            return null;
        return deviceControls.get(mac);
    }

    /**
     * Returns 0 when there is no user or the user has no id; every caller treats only values above
     * 0 as logged in.
     */
    public final long getUserId() {
        VUser user = UserManager.SINGLETON.mUser;
        long userId = 0L;
        if (user != null && user.getId() != null) {
            userId = user.getId();
        }
        return userId;
    }

    /**
     * Scans a snapshot of saved devices only, so a running but unsaved device of that version
     * gives false.
     */
    public boolean hasDashSaved(int tpDashVersion) {
        for (TPDevice tpDevice : list()) {
            if (tpDevice.getDashVersion() == tpDashVersion) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return a new list of devices.
     */
    public Collection<TPDevice> list() {
        // DO NOT return the map values list.
        synchronized (lock) {
            return new ArrayList<>(deviceDaos.values());
        }
    }

    /**
     * Posts to the main looper and returns at once; each listener's exception is swallowed so the
     * rest still get onAdded.
     */
    public void notifyDeviceAdded(final TPDevice tpDevice) {
        Log.d("BLE:DeviceManager", "notifyDeviceAdded - "+tpDevice.getName());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<IDeviceManagerListener> it = listeners.iterator();
                while (it.hasNext()) {
                    try {
                        IDeviceManagerListener listener = it.next();
                        listener.onAdded(tpDevice);
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }

    /**
     * Same posting and error handling as notifyDeviceAdded, delivering onConnected.
     */
    public void notifyDeviceConnected(final TPDevice tpDevice) {
        Log.d("BLE:DeviceManager", "notifyDeviceConnected - "+tpDevice.getName());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<IDeviceManagerListener> it = listeners.iterator();
                while (it.hasNext()) {
                    try {
                        IDeviceManagerListener listener = it.next();
                        listener.onConnected(tpDevice);
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }

    /**
     * Same posting and error handling as notifyDeviceAdded, delivering onDisconnected, without the
     * log line.
     */
    public void notifyDeviceDisconnected(final TPDevice tpDevice) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<IDeviceManagerListener> it = listeners.iterator();
                while (it.hasNext()) {
                    try {
                        IDeviceManagerListener listener = it.next();
                        listener.onDisconnected(tpDevice);
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }

    public void onLogin(String idToken, String callbackUrl, VUser user, String username, Map<String, Object> userProps) {

    }

    @Override
    public void onLoginError(int status, String errorMessage) {

    }

    /**
     * Only devices with a running control are told; monitoring keeps running and deviceDaos keeps
     * its entries.
     */
    public void onLogout() {
        // Logs out all device user sessions
        synchronized (lock) {
            for (Map.Entry<String, DashIO> entry : deviceControls.entrySet()) {
                entry.getValue().getDeviceTaskScheduler().handleLogout(context);
            }
        }
    }

    @Override
    public void onRefresh(VUser user, String callbackUrl, Map<String, Object> userProps) {

    }

    /**
     * Reinitialize device BLE monitoring and schedule and Cloud Configuration.
     */
    public void reinitMonitoring() {
        // Holding the lock across stop and restart means no other locked path sees the maps half
        // rebuilt. Stopping first empties both maps, so startMonitoring's already-monitoring guard
        // does not skip any device. Unsaved controls are not in list(), so they are neither
        // stopped nor restarted.
        synchronized (lock) {
            stopMonitoring();

            Collection<TPDevice> devices = list();
            for (TPDevice tpDevice : devices) {
                startMonitoring(context, tpDevice, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tpDevice.getMac()), true);
                scheduleCloudConfigSync(context, tpDevice);
            }
        }
    }

    /**
     * Save the list of devices to Config. Only if logged in.
     */
    public void save() {
        // Example: with user id 0 nothing is written, and the last saved list survives a logout.
        final long userId = getUserId();
        if (userId > 0L) {
            synchronized (lock) {
                ArrayList<TPDevice> deviceArrayList = new ArrayList<>(deviceDaos.values());
                Config.SINGLETON.set("devices", deviceArrayList);
            }
        }
    }

    /**
     * Set a known device to be monitored and maintained.
     */
    public void saveKnownDevice(TPDevice tpDevice) {
        // Replaces any entry with the same MAC and does not start monitoring; callers such as
        // createNewDevice start it beforehand.
        Log.d("BLE:DeviceManager", "saveKnownDevice " + tpDevice.getName());
        deviceDaos.put(tpDevice.getMac(), tpDevice);

        save();
    }

    public final void scheduleCloudConfigSync(Context context, TPDevice tpDevice) {
        // Schedule cloud sync of the headunit and its config files
        final long userId = getUserId();
        // Both tasks are scheduled only with a logged-in user, a serial and a manufacturer id; a
        // device with a null serial gets no cloud sync at all.
        if (userId > 0L
                && tpDevice.getSerial() != null
                && tpDevice.getManufacturerId() != null) {
            GlobalService.getInstance().schedule(new SyncUserHeadunitCloudTask(tpDevice));
            GlobalService.getInstance().schedule(new SyncConfigFilesCloudTask(context, tpDevice));
        }
    }

    /**
     * The caller supplies the lock where needed: createNewDevice and reinitMonitoring hold it, the
     * constructor does not. An unsupported dash version throws NotImplementedException before any
     * map changes.
     */
    public final void startMonitoring(Context context, TPDevice tpDevice, BluetoothDevice bluetoothDevice, boolean shouldConnect) {
        Log.d("BLE:DeviceManager",
                "startMonitoring " +
                        tpDevice + " " + bluetoothDevice);

        // Checked by address in both maps, because forgetDevice removes the control and the Future
        // at different moments, and startMonitoring stores them at different moments.
        if (deviceControlTasksFutures.containsKey(bluetoothDevice.getAddress())
                || deviceControls.containsKey(bluetoothDevice.getAddress())) {
            Log.d("BLE:DeviceManager", "startMonitoring Exiting as already monitoring device " + tpDevice);
            return;
        }

        // Checked after the address lookup, so a null tpDevice with an address already in a map
        // returns at the earlier guard.
        if (GlobalService.getInstance() == null || tpDevice == null) {
            return;
        }

        Log.i("BLE:DeviceManager",
                String.format("Starting BLE monitor thread - %s / %s / %f",
                        tpDevice.getSerial(), tpDevice.getMac(), tpDevice.getBuild())
        );

        int dashVersion = tpDevice.getDashVersion();
        DashIO dashIO;
        BleDeviceControl deviceControl;
        // Creates or initializes the BLE DASH specific connectivity control

        switch (dashVersion) {
            case 1:
                deviceControl = new BleDeviceControlDashV1(context, tpDevice, bluetoothDevice);
                dashIO = new DashIO_V1(context, tpDevice, deviceControl);
                break;
            case 2:
                deviceControl = new BleDeviceControlDashV2(context, tpDevice, bluetoothDevice);
                dashIO = new DashIO_V2(tpDevice, deviceControl, shouldConnect);
                break;
            default:
                String errorMessage = "Start monitoring not implemented for " + tpDevice;
                throw new NotImplementedException(errorMessage);
        }


        // Init notifiers and handlers and other bits
        deviceControls.put(bluetoothDevice.getAddress(), dashIO);

        DeviceMonitor_TaskScheduler taskScheduler = dashIO.getDeviceTaskScheduler();

        // The scheduler is registered once; if it was newly added and the device is already
        // connected, onConnect is called directly so it does not miss a connection made before it
        // listened.
        if (!deviceControl.listeners.contains(taskScheduler)) {
            boolean add = deviceControl.listeners.offer(taskScheduler);
            if (add){
                if (deviceControl.tpdevice.isConnected()) {
                    taskScheduler.onConnect(context);
                }
            }
        }

        Log.d("BLE:DeviceManager", String.format("Scheduling device executor shutdown=%s",
                GlobalService.getInstance().getDeviceExecutors().isShutdown()));

        // Run the device control on the device executor
        Future<?> deviceControlFuture = GlobalService.getInstance().getDeviceExecutors().submit(deviceControl);

        // One Future per address, matching the DashIO stored under the same key.
        deviceControlTasksFutures.put(bluetoothDevice.getAddress(), deviceControlFuture);

        Log.d("BLE:DeviceManager", String.format("Scheduling device executor mac=%s, futuresSize=%d", bluetoothDevice.getAddress(), deviceControlTasksFutures.size()));

    }

    /**
     * Only devices in deviceDaos are stopped; their saved entries stay so reinitMonitoring can
     * restart them, while running unsaved controls are left alone.
     */
    public void stopMonitoring() {
        synchronized (lock) {
            for (TPDevice tpDevice : list()) {
                GlobalService.getInstance().cancel(tpDevice);

                DashIO deviceControl = deviceControls.remove(tpDevice.getMac());
                if (deviceControl != null) {
                    deviceControl.control.close();
                }
                Future<?> future = deviceControlTasksFutures.remove(tpDevice.getMac());
                if (future != null)
                    future.cancel(true);

                Log.d("BLE:DeviceManager", String.format("Removing device executor mac=%s, futuresSize=%d",
                        tpDevice.getMac(),
                        deviceControlTasksFutures.size()));
            }
        }
    }

}
