/*
 * Manages one Bluetooth LE GATT connection and serialises commands sent over it. The synchronized
 * state machine fsm moves a connection from requestConnection through service discovery and
 * descriptor subscription, and onMtuChanged finally sets the connected state. The run loop, meant
 * to run on its own thread, takes one AbstractBleCommand at a time from queue, submits it and
 * waits on its latch. The GATT write and read callbacks count that latch down through
 * pendingCommand. Disconnects flush all commands and schedule listener callbacks and an optional
 * reconnect, and close releases the GATT client, both worker threads and the DeviceManager
 * entries.
 */
package valderex.com.au.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import valderex.com.au.ble.commands.v1.AbstractBleCommand_Dash_V1_Boolean;
import valderex.com.au.ble.commands.v1.BleCommand_Dash_V1_ReadFile;
import valderex.com.au.ble.commands.v1.BleCommand_Dash_V1_WriteFile;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.devices.monitors.DeviceMonitor_TaskScheduler;
import valderex.com.au.services.GlobalService;

/**
 * Subclasses this callback so the object it passes to connectGatt receives its own GATT events;
 * subclasses supply handleCharacteristicChanged, and run must be started on a thread before any
 * connection or command is made.
 */
public abstract class BleDeviceControl extends BluetoothGattCallback implements Runnable, Closeable {
    /**
     * Compared with discovered services and characteristics in the discovery step, in
     * onCharacteristicChanged and in getCharacteristicName.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DASH_1_SERVICE_UUID = UUID.fromString("7e0682b0-7b8f-4645-ae2a-a88d4a42e9a6");
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER_STRING_CHARACTERISTIC_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    /**
     * UUID.fromString ignores letter case, so this upper-case form equals the same value written
     * in lower case.
     */
    public static final UUID DASH_2_SERVICE_UUID = UUID.fromString("7E0682C0-7B8F-4645-AE2A-A88D4A42E9A6");

    /**
     * Used by waitForBond to register mBondedReceiver.
     */
    public static final IntentFilter BOND_STATE_INTENT_FILTER = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

    public final TPDevice tpdevice;
    public final BluetoothDevice device;
    public final Context context;
    /**
     * Commands waiting for the run loop; add offers to it, run takes from it, and close offers
     * SHUTDOWN so a blocked take wakes up.
     */
    public final LinkedBlockingQueue<AbstractBleCommand> queue = new LinkedBlockingQueue<>();
    /**
     * The command currently submitted to GATT; the write and read callbacks deliver results to it,
     * and it is cleared when its latch reaches zero or by flushQueue.
     */
    public final AtomicReference<AbstractBleCommand> pendingCommand = new AtomicReference<>(null);
    /**
     * Replaced by requestConnection and set to null on close; volatile because GATT callbacks, the
     * handler thread, the executor and the run loop all read it.
     */
    public volatile BluetoothGatt mGatt = null;
    /**
     * Set to false only by close; after that the callbacks return early, fsm only tears down, and
     * the run loop ends.
     */
    public final AtomicBoolean isAlive = new AtomicBoolean(true);
    /**
     * Set by onConnectionStateChange for a disconnect that should be retried, or by reset; the
     * disconnect task reads and clears it once with getAndSet.
     */
    public final AtomicBoolean reconnectRequired = new AtomicBoolean(false);
    public final Queue<IBleDeviceListener> listeners = new ConcurrentLinkedQueue<>();
    /**
     * Descriptor writes gathered during discovery; only the first is written there, and each later
     * one is written from onDescriptorWrite after the previous write completes.
     */
    public final Queue<BluetoothGattDescriptor> pendingDescriptors = new ConcurrentLinkedQueue<>();
    /**
     * One thread runs the connect and disconnect listener tasks and async events; once close shuts
     * it down, schedule throws RejectedExecutionException, which the callers answer by calling
     * close.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public final HandlerThread mHandlerThread = new HandlerThread("BleDeviceControlThread");
    /**
     * Runs the discovery request, the subscription step, subclass notification handling and the
     * delayed reconnect one after another on mHandlerThread.
     */
    public final Handler mHandler;
    /**
     * 23 is the default ATT MTU before negotiation; onMtuChanged replaces it only when the request
     * succeeds.
     */
    public int mMtuSize = 23;
    /**
     * The latest task scheduled on executor for a connect or disconnect; discovery, a new
     * disconnect and close cancel it if it has not finished.
     */
    public volatile Future<?> connectDisconnect = null;
    /**
     * Starts from the device's bond state and is updated by mBondedReceiver; waitForBond loops on
     * it.
     */
    public volatile int mBondState;
    /**
     * Created by waitForBond and counted down by mBondedReceiver when bonding ends.
     */
    public CountDownLatch mBondingLatch = null;

    /**
     * Starts in disconnected_awaiting_reconnect so the first request_connect sent by run is
     * accepted.
     */
    public volatile BleState myBleState = BleState.disconnected_awaiting_reconnect;

    /**
     * Inputs to fsm; each is acted on only in particular states and ignored otherwise.
     */
    public enum BleEvent {
        request_connect,
        onConnected,
        onDisconnected,
        disconnect,
        onDiscovery
    }

    /**
     * A normal connection goes disconnected_awaiting_reconnect, awaiting_connection,
     * connected_pre_discovery, connected_awaiting_discovery, then connected, which is set by
     * onMtuChanged; add and run accept commands only in connected.
     */
    public enum BleState {
        awaiting_connection,
        connected_pre_discovery,
        connected_awaiting_discovery,
        disconnected,
        disconnected_awaiting_reconnect,
        connected
    }

    /**
     * Maps integer codes to readable text; a code that is not filled in below, such as 20, gives
     * null from get.
     */
    public static final Map<Integer, String> ERROR_CODE_MAP = new HashMap<>();
    static {
        ERROR_CODE_MAP.put(1,  "SVC handler missing");
        ERROR_CODE_MAP.put(2,  "Soft device not enabled");
        ERROR_CODE_MAP.put(3,  "Internal error");
        ERROR_CODE_MAP.put(4,  "No memory");
        ERROR_CODE_MAP.put(5,  "Not found");
        ERROR_CODE_MAP.put(6,  "Not supported");
        ERROR_CODE_MAP.put(7,  "Invalid paramater");
        ERROR_CODE_MAP.put(8,  "Invalid state");
        ERROR_CODE_MAP.put(9,  "Invalid length");
        ERROR_CODE_MAP.put(10, "Invalid flags");
        ERROR_CODE_MAP.put(11, "Invalid data");
        ERROR_CODE_MAP.put(12, "Invalid data size");
        ERROR_CODE_MAP.put(13, "Timeout");
        ERROR_CODE_MAP.put(14, "Null pointer");
        ERROR_CODE_MAP.put(15, "Forbidden");
        ERROR_CODE_MAP.put(16, "Invalid address");
        ERROR_CODE_MAP.put(17, "Busy");
        ERROR_CODE_MAP.put(18, "Max connection count exceeded");
        ERROR_CODE_MAP.put(19, "No enough resources for operation");
        ERROR_CODE_MAP.put(64, "Invalid license key");
    }

    /**
     * Compares against each known UUID in turn and returns a quoted readable name for log
     * messages; any other UUID comes back as its plain unquoted string.
     */
    public static String getCharacteristicName(UUID uuid) {
        if (uuid.equals(BleDeviceControlDashV1.DASH_1_CONTROL_CHARACTERISTIC_UUID))
            return "'Dash 1 Control Characteristic'";
        if (uuid.equals(BleDeviceControlDashV2.DASH_2_API_CHARACTERISTIC_UUID))
            return "'Dash 2 API Characteristic'";
        if (uuid.equals(BleDeviceControlDashV2.DASH_2_FILE_TRANSFER_CHARACTERISTIC_UUID))
            return "'Dash 2 File Transfer Characteristic'";
        if (uuid.equals(BleDeviceControlDashV2.DASH_2_PUB_SUB_CHARACTERISTIC_UUID))
            return "'Dash 2 Publish/Subscribe Characteristic'";
        if (uuid.equals(BleDeviceControl.BATTERY_LEVEL_CHARACTERISTIC_UUID))
            return "'Battery Level Characteristic'";
        if (uuid.equals(BleDeviceControl.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID))
            return "'Firmware Revision String Characteristic'";
        if (uuid.equals(BleDeviceControl.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID))
            return "'Serial Number String Characteristic'";
        if (uuid.equals(BleDeviceControl.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID))
            return "'Model Number String Characteristic'";
        if (uuid.equals(BleDeviceControl.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID))
            return "'Hardware Revision String Characteristic'";
        if (uuid.equals(BleDeviceControl.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID))
            return "'Software Revision String Characteristic'";
        if (uuid.equals(BleDeviceControl.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID))
            return "'Manufacturer Name String Characteristic'";

        return uuid.toString();
    }

    /**
     * The handler thread is started before the Handler is built because getLooper needs a running
     * thread; no connection is made here, as it begins when run sends request_connect.
     */
    public BleDeviceControl(Context context, TPDevice tpDevice, BluetoothDevice bluetoothDevice) {
        this.tpdevice = tpDevice;
        this.device = bluetoothDevice;
        this.context = context;
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mBondState = bluetoothDevice.getBondState();
        tpDevice.setConnected(false);
        String.format("New BleDeviceControl instance. device=%s", bluetoothDevice.getName());
    }

    /**
     * Called on the handler thread with the UUID and bytes captured when the notification arrived;
     * battery level notifications are handled in onCharacteristicChanged and never reach this
     * method.
     */
    public abstract void handleCharacteristicChanged(BluetoothGatt gatt, UUID uuid, byte[] data);

    /**
     * Counts an adapter that is still turning on as enabled; returns false when the device has no
     * adapter.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter;
        adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && (adapter.getState() == BluetoothAdapter.STATE_ON || adapter.getState() == BluetoothAdapter.STATE_TURNING_ON);
    }

    /**
     * Turns on local delivery for the characteristic and sets the matching configuration
     * descriptor value, but does not write it; the caller must pass the returned descriptor to
     * writeDescriptor. Returns null when the local enable fails.
     */
    public static BluetoothGattDescriptor setCharacteristicNotification(BluetoothGatt mGatt, BluetoothGattCharacteristic mBatteryCharacteristic, boolean isNotify, boolean enable) {
        if (mGatt.setCharacteristicNotification(mBatteryCharacteristic, enable)) {
            BluetoothGattDescriptor bluetoothGattDescriptor = mBatteryCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID);
            // When isNotify is true notification values are used, otherwise indication values; the
            // discovery step passes true whenever the characteristic supports notify, so notify
            // wins when both are offered.
            if (isNotify)
                bluetoothGattDescriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            else
                bluetoothGattDescriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return bluetoothGattDescriptor;
        }
        Log.e("BLE:DeviceControl", "setCharacteristicNotification Could not GATT.setCharacteristicNotification for " + getCharacteristicName(mBatteryCharacteristic.getUuid()) + ": " + enable);
        return null;
    }

    /**
     * A command offered while closed, without a GATT client, or before the state reaches
     * connected, for example during discovery, is cancelled at once and false is returned;
     * otherwise the result of offering to the unbounded queue is returned.
     */
    public boolean add(AbstractBleCommand command) {
        if (!isAlive.get() || mGatt == null || myBleState != BleState.connected) {
            command.cancel();
            return false;
        }
        return queue.offer(command);
    }

    @Override
    public void close() {
        Thread.dumpStack();
        // Cleared first so GATT callbacks arriving during teardown return early and fsm stops
        // acting on events.
        isAlive.set(false);
        if (mGatt != null) {
            mGatt.close();
            mGatt =null;
        }
        tpdevice.setConnected(false);
        listeners.clear();
        // Cancels every queued command and the in-flight one before the worker threads are
        // stopped.
        flushQueue();
        if (connectDisconnect != null) {
            connectDisconnect.cancel(true);
        }
        mHandlerThread.quit();
        executor.shutdownNow();
        // Removes this device's entries, keyed by its MAC, from the manager and reports it
        // disconnected.
        final DeviceManager deviceManager = DeviceManager.SINGLETON;
        if (deviceManager != null) {
            deviceManager.deviceControls.remove(tpdevice.getMac());
            deviceManager.deviceControlTasksFutures.remove(tpdevice.getMac());
            deviceManager.notifyDeviceDisconnected(tpdevice);
        }
        // Offered after flushQueue so the sentinel is not itself cancelled and removed; a run loop
        // blocked in take receives it and exits.
        queue.offer(SHUTDOWN);
    }

    /**
     * Drains the queue with poll, cancelling each command, then takes pendingCommand with
     * getAndSet so the in-flight command is cancelled once even if a GATT callback clears it at
     * the same moment.
     */
    public final void flushQueue() {
        // Ensure commands are not left hanging
        String s = "flushQueue with queue.size=" + queue.size();
        while (queue.size() > 0) {
            final AbstractBleCommand command = queue.poll();
            if (command != null) {
                command.cancel();
            }
        }
        final AbstractBleCommand command = pendingCommand.getAndSet(null);
        if (command != null) {
            command.cancel();
        }
    }

    /**
     * Finite State Machine
     */
    public final synchronized void fsm(final BleEvent event) {
        String s = "fsm ***" + event;
        if (!isAlive.get()) {
            if (event != BleEvent.onDisconnected) {
                if (mGatt != null) {
                    mGatt.close();
                    mGatt = null;
                }
                return;
            }
        }
        switch (event) {
            case request_connect:
                // Only accepted from disconnected_awaiting_reconnect, so a second request while a
                // connection attempt is pending does nothing.
                if (myBleState == BleState.disconnected_awaiting_reconnect) {
                    requestConnection();
                    myBleState = BleState.awaiting_connection;
                    s = "BLE state = " + myBleState;
                }
                break;
            case onConnected:
                // Also accepted from disconnected, which covers a connected callback arriving when
                // the stack reconnects on its own after a disconnect.
                if (myBleState == BleState.awaiting_connection || myBleState == BleState.disconnected) {

                    // Discovery runs on the handler thread shortly after fsm returns; the state is
                    // set to connected_pre_discovery now, and the runnable then moves it to
                    // connected_awaiting_discovery.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            String.format("FSM - Request discovery. device=%s", device.getName());
                            if (mGatt != null) {
                                mGatt.discoverServices();
                            }
                            myBleState = BleState.connected_awaiting_discovery;
                            String s1 = "BLE state = " + myBleState;
                        }
                    }, 1);
                    myBleState = BleState.connected_pre_discovery;
                    s = "BLE state = " + myBleState;
                }
                break;
            case onDiscovery:
                if (myBleState == BleState.connected_awaiting_discovery) {

                    // Subscribes on the handler thread: every notify or indicate characteristic of
                    // either Dash service and the battery level characteristic get a configuration
                    // descriptor queued, then the first is written and onDescriptorWrite chains
                    // the rest.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pendingDescriptors.clear();
                            // enable Dash indications
                            for (final BluetoothGattService service : mGatt.getServices()) {
                                if (service.getUuid().equals(BleDeviceControl.DASH_1_SERVICE_UUID) || service.getUuid().equals(BleDeviceControl.DASH_2_SERVICE_UUID)) {
                                    for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                        // The properties value is a bit mask, so a non-zero AND
                                        // means the flag is set.
                                        final boolean hasNotifyFlag = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
                                        final boolean hasIndicateFlag = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0;

                                        Log.i("BLE:DeviceControl", String.format("queryServicesAndSubscribe %s properties NOTIFY=%b INDICATE=%b",
                                                getCharacteristicName(characteristic.getUuid()), hasNotifyFlag, hasIndicateFlag));

                                        if (hasNotifyFlag || hasIndicateFlag) {
                                            Log.i("BLE:DeviceControl", String.format("queryServicesAndSubscribe Enabling %s for Dash Service characteristic %s",
                                                    hasNotifyFlag ? "notifications" : "indications",
                                                    getCharacteristicName(characteristic.getUuid())));

                                            final BluetoothGattDescriptor descriptor = BleDeviceControl.setCharacteristicNotification(
                                                    mGatt,
                                                    characteristic,
                                                    hasNotifyFlag, // use notifications
                                                    true // enable
                                            );
                                            if (descriptor != null) {
                                                if (!pendingDescriptors.offer(descriptor))
                                                    Log.e("BLE:DeviceControl", String.format("queryServicesAndSubscribe Failed to queue Descriptor for Dash Service characteristic %s",
                                                            getCharacteristicName(characteristic.getUuid())));
                                            } else {
                                                Log.e("BLE:DeviceControl", String.format("queryServicesAndSubscribe Failed to enable notifications for Dash Service characteristic %s",
                                                        getCharacteristicName(characteristic.getUuid())));
                                            }
                                        }
                                    }
                                } else if (service.getUuid().equals(BleDeviceControl.BATTERY_SERVICE_UUID)) {
                                    final BluetoothGattCharacteristic batteryCharacteristic = service.getCharacteristic(BleDeviceControl.BATTERY_LEVEL_CHARACTERISTIC_UUID);
                                    // Battery Level Characteristic
                                    if (batteryCharacteristic != null) {
                                        final BluetoothGattDescriptor descriptor = BleDeviceControl.setCharacteristicNotification(
                                                mGatt,
                                                batteryCharacteristic,
                                                true, // use notifications
                                                true // enable
                                        );
                                        if (descriptor != null) {
                                            pendingDescriptors.offer(descriptor);
                                        }
                                    }
                                }
                            }
                            // Only one descriptor is written here; if that first write cannot
                            // start, reset tears down the connection. With nothing to subscribe,
                            // MTU negotiation starts directly and onMtuChanged will mark the
                            // connection ready.
                            if (pendingDescriptors.size() > 0) {
                                if (!mGatt.writeDescriptor(pendingDescriptors.poll())) {
                                    Log.w("BLE:DeviceControl", "Unable to write descriptor!");
                                    reset();
                                }

                            } else {
                                // The granted value, which may be smaller than the 517 asked for,
                                // arrives in onMtuChanged.
                                mGatt.requestMtu(517);
                            }
                        }
                    }, 1);
                    // Cancels a connect or disconnect listener task that has not finished yet.
                    if (connectDisconnect != null && !connectDisconnect.isDone())
                        connectDisconnect.cancel(true);

                }
                break;
            case onDisconnected:
                // Handled in every state: the device is marked disconnected, the manager and the
                // notification are updated, and all queued and in-flight commands are cancelled.
                myBleState = BleState.disconnected;
                s = "BLE state = " + myBleState;

                tpdevice.setConnected(false);

                DeviceManager.SINGLETON.notifyDeviceDisconnected(tpdevice);

                GlobalService service = GlobalService.getInstance();
                if (service != null)
                    service.resetNotification();

                if (connectDisconnect != null && !connectDisconnect.isDone())
                    connectDisconnect.cancel(true);

                flushQueue();
                myBleState = BleState.disconnected;
                s = "BLE state (2) = " + myBleState;

                // After close the GATT client is released; otherwise a task 100 ms later tells
                // listeners, closes this control for an unknown device, or for a known device
                // needing a reconnect sends request_connect one second after that.
                if (!isAlive.get()) {
                    if (mGatt != null) {
                        mGatt.close();
                        mGatt = null;
                    }
                } else {
                    try {
                        connectDisconnect = executor.schedule(new Runnable() {
                            public void run() {
                                // Each listener is cast to DeviceMonitor_TaskScheduler; a listener
                                // of another type throws ClassCastException, which is caught and
                                // logged like any other listener error.
                                for (final IBleDeviceListener listener : listeners) {
                                    try {
                                        ((DeviceMonitor_TaskScheduler) listener).onDisconnect(context);
                                    } catch (Exception ex) {
                                        Log.e("BLE:DeviceControl", "Error disconnection processing", ex);
                                    }
                                }
                                if (!tpdevice.isKnownDevice()) {
                                    Log.i("BLE:DeviceControl", "Could not connect discovered device");
                                    close();
                                } else if (reconnectRequired.getAndSet(false)) {
                                    myBleState = BleState.disconnected_awaiting_reconnect;
                                    String s1 = "BLE state = " + myBleState;
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            fsm(BleEvent.request_connect);
                                        }
                                    }, 1000);
                                }
                            }
                        }, 100, TimeUnit.MILLISECONDS);
                    } catch (RejectedExecutionException ex) {
                        close();     //shutdown
                    }
                }
                break;
        }
    }

    /**
     * A marker compared by identity in run to stop the loop; it is offered by close and never
     * submitted.
     */
    public final AbstractBleCommand_Dash_V1_Boolean SHUTDOWN = new AbstractBleCommand_Dash_V1_Boolean(new byte[0], -1) {};

    public final AbstractBleCommand getPendingCommand() {
        return pendingCommand.get();
    }

    /**
     * Scans the public static int fields of BluetoothGatt whose names start with GATT and returns
     * the first whose boxed value equals status; getFields has no fixed order, so for values
     * shared by several constants the name returned is not fixed. Used only for log text.
     */
    public final String getStatusName(int status) {
        for (final Field field : BluetoothGatt.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class && field.getName().startsWith("GATT")) {
                try {
                    if (field.get(null).equals(status)) {
                        return field.getName();
                    }
                }
                catch (Exception ignored) { }
            }
        }
        return "<Unknown>";
    }

    @Override
    synchronized public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // UUID and value are read on the callback thread before posting, so the handler sees this
        // notification's bytes rather than whatever the characteristic holds later.
        final UUID characteristicUuid = characteristic.getUuid();
        final byte[] characteristicValue = characteristic.getValue();
        // After local reset or deviceControl.close...
        if (!isAlive.get()) return;
        if (characteristic.getService().getUuid().equals(BATTERY_SERVICE_UUID))
            if (characteristicUuid.equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                // Reads one unsigned byte at offset 0; the device is updated and listeners told
                // only when the level differs from the stored one.
                final Integer battery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (battery != null)
                    if (this.tpdevice.getBatteryLevel() != battery) {
                        tpdevice.setBatteryLevel(battery);
                        tpdevice.notifyDeviceUpdated();
                    }
                return;
            }
        if (characteristicValue == null)
            return;

        // Other notifications with a value are handed to the subclass on the handler thread, in
        // arrival order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleCharacteristicChanged(gatt, characteristicUuid, characteristicValue);
            }
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // After local reset or deviceControl.close...
        if (!isAlive.get()) return;

        // Only a command set as pendingCommand by the run loop receives the result.
        final AbstractBleCommand command = pendingCommand.get();
        if (command != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                command.result = command.getResult(characteristic);
            }
            // The latch is counted down on every read callback. A failed or unparsed read
            // completes the command with a null result.
            command.latch.countDown();
            // pendingCommand stays set until the latch reaches zero, so a command whose latch
            // counts several reads keeps receiving them.
            if (command.latch.getCount() == 0) {
                pendingCommand.set(null);
            }
        }
    }

    /**
     * Drives multi-part writes: each successful write either finishes the command or sends the
     * next data blob, and a failed write completes the command with a null result.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // After local reset or deviceControl.close...
        if (!isAlive.get()) return;

        final AbstractBleCommand command = pendingCommand.get();
        if (command != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                command.result = command.getResult(characteristic);
                // Done when getResult yields a value and no blobs remain; a value returned while
                // blobs remain still falls through to sending the next blob.
                if (command.result != null && !command.hasMoreDataToSend()) {
                    command.latch.countDown();
                } else if (command.hasMoreDataToSend()) {
                    // Send subsequent blobs
                    final byte[] data = command.getDataBlobs().remove(0);
                    if (!command.hasMoreDataToSend()) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }
                    characteristic.setValue(data);
                    if (!gatt.writeCharacteristic(characteristic)) {
                        Log.e("BLE:Command", String.format("Sending next blob FAILED!! (onCharacteristicWrite). cmd=%s", command.getClass().getSimpleName()));
                        command.result = null;
                        command.latch.countDown();
                    }
                    else {
                        command.onProgress();
                    }
                } else if (!command.mHasResponse) {
                    command.result = command.getResultWhenNoResponse();
                    command.latch.countDown();
                }
            } else {
                command.result = null;
                command.latch.countDown();
            }
            if (command.latch.getCount() == 0) {
                pendingCommand.set(null);
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Raw status and state ints are matched to the enums by linear search; codes outside them
        // stay null.
        final String deviceName = gatt.getDevice().getName(), macAddress = gatt.getDevice().getAddress();

        BleConnectionStatus actualConnectionStatus = null;
        for (BleConnectionStatus trialConnectionStatus: BleConnectionStatus.values())
            if (status == trialConnectionStatus.mCode) {
                actualConnectionStatus = trialConnectionStatus;
                break;
            }

        BleConnectionState actualNewState = null;
        for (BleConnectionState trialNewState: BleConnectionState.values())
            if (newState == trialNewState.mCode) {
                actualNewState = trialNewState;
                break;
            }

        String.format(Locale.US, "onConnectionStateChange '%s'(%s) status=%s(%d), state=%s(%d)", deviceName, macAddress,
                actualConnectionStatus, status, actualNewState, newState);
        // Only CONNECTED and DISCONNECTED are acted on; CONNECTING, DISCONNECTING and unknown
        // states are ignored.
        if (actualNewState != null)
            switch (actualNewState) {
                case STATE_CONNECTED:
                    fsm(BleEvent.onConnected);
                    break;

                case STATE_DISCONNECTED:
                    // This local shadows the field, hence this.reconnectRequired below. Example:
                    // status 0x08 maps to BLE_HCI_CONNECTION_TIMEOUT and asks for a reconnect,
                    // while 0x00 or 0x3E do not, and an unmatched status also asks for one.
                    boolean reconnectRequired = false;
                    if (actualConnectionStatus == null) {
                        Log.e("BLE:DeviceControl", String.format("onConnectionStateChange %s(%s) Disconnected: Unknown status=%s. Reconnecting.", deviceName, macAddress, status));
                        reconnectRequired = true;
                    } else
                    switch (actualConnectionStatus) {
                        case BLE_HCI_STATUS_CODE_SUCCESS:
                            String.format("onConnectionStateChange %s(%s) Disconnected: Disconnect succeeded.", deviceName, macAddress);
                            break;

                        case BLE_HCI_CONN_FAILED_TO_BE_ESTABLISHED:
                            String.format("onConnectionStateChange %s(%s) Disconnected: Connect failed.", deviceName, macAddress);
                            break;

                        default:
                            Log.i("BLE:DeviceControl", String.format("onConnectionStateChange %s(%s) Disconnected: %s(%d). Reconnecting.", deviceName, macAddress, actualConnectionStatus, status));
                            reconnectRequired = true;
                    }

                    if (reconnectRequired)
                        this.reconnectRequired.set(true);
                    fsm(BleEvent.onDisconnected);
                    break;
            }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // After local reset or deviceControl.close...
        if (!isAlive.get()) return;

        // The next descriptor is written whatever the status of the one just written.
        super.onDescriptorWrite(gatt, descriptor, status);
        String.format(Locale.US, "onDescriptorWrite '%s'(%s) %s %s(%d)",
                gatt.getDevice().getName(), gatt.getDevice().getAddress(),
                descriptor.getUuid().toString(), getStatusName(status), status);
        BluetoothGattDescriptor d = null;
        // Polled one at a time, so exactly one descriptor write is outstanding until the queue
        // empties and the MTU is requested.
        synchronized (pendingDescriptors) {
            d = pendingDescriptors.poll();
        }
        if (d != null) {
            if (!gatt.writeDescriptor(d)) {
                Log.w("BLE:DeviceControl", "Unable to write descriptor!");
                reset();
            }
        } else {
            // all descriptors written, negotiate the MTU next
            mGatt.requestMtu(517);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        String.format("onMtuChanged '%s'(%s) mtu=%d status=%s(%d)",
                gatt.getDevice().getName(), gatt.getDevice().getAddress(),
                mtu, getStatusName(status), status);

        // On failure mMtuSize keeps its previous value, 23 at first.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mMtuSize = mtu;
        }

        // Clears any command left from before, then sets connected; this is the only place the
        // state becomes connected, which opens add and the run loop to commands.
        flushQueue();
        myBleState = BleState.connected;

        try {
            // Listener onConnect calls run on executor; their exceptions are swallowed, and the
            // device list is saved after all have run.
            connectDisconnect = executor.schedule(new Runnable() {
                public void run() {
                    for (final IBleDeviceListener listener : listeners) {
                        try {
                            ((DeviceMonitor_TaskScheduler) listener).onConnect(context);
                        } catch (Exception ex) {
                            // listener failures are ignored
                        }
                    }
                    DeviceManager.SINGLETON.save();
                }
            }, 0, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ex) {
            close();
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        String.format("onServicesDiscovered '%s'(%s) status=%s(%d)",
                gatt.getDevice().getName(), gatt.getDevice().getAddress(),
                getStatusName(status), status);

        // Success continues the state machine; status 129 resets the connection; any other status
        // leaves the state at connected_awaiting_discovery.
        switch (status)    {
            case (BluetoothGatt.GATT_SUCCESS):
                fsm(BleEvent.onDiscovery);
                break;

            case 129: // GATT_INTERNAL_ERROR
                reset();
                break;
        }
    }

    /**
     * Closes any earlier client so only one is ever held, then connects over LE with this object
     * as callback; known devices use autoConnect, letting the stack retry in the background.
     * Called from fsm's request_connect.
     */
    public final void requestConnection() {
        boolean autoReconnect = tpdevice.isKnownDevice();
        String.format("FSM - Request new connection. device=%s autoConnect=%b", device.getName(), autoReconnect);

        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }

        mGatt = device.connectGatt(context, autoReconnect, BleDeviceControl.this, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Acts by state: nothing while a reconnect is already pending; from disconnected, requests a
     * new connection directly; while connecting, drops that attempt and requests a new one at
     * once; otherwise disconnects with reconnectRequired set, so onDisconnected schedules the
     * reconnect.
     */
    public void reset() {

        if (myBleState == BleState.disconnected_awaiting_reconnect)
            return;

        String s = "reset !!Manually resetting connection!! state=" + myBleState;
        if (myBleState == BleState.disconnected) {
            myBleState = BleState.disconnected_awaiting_reconnect;
            s = "reset BLE state = " + myBleState;
            fsm(BleEvent.request_connect);
        } else if (myBleState == BleState.awaiting_connection) {
            final BluetoothGatt gatt = mGatt;
            reconnectRequired.set(true);
            if (gatt != null) gatt.disconnect();
            myBleState = BleState.disconnected_awaiting_reconnect;
            s = "reset BLE state = " + myBleState;
            fsm(BleEvent.request_connect);
        } else {
            final BluetoothGatt gatt = mGatt;
            reconnectRequired.set(true);
            if (gatt != null) gatt.disconnect();
        }
    }

    @Override
    public void run() {
        // Starts the first connection before waiting for commands.
        fsm(BleEvent.request_connect);

        AbstractBleCommand currentCommand = null;
        String.format("Control thread has started for device - %s %s", device.getName(), device.getAddress());
        try {
            while (isAlive.get()) {
                try {
                    if (currentCommand == null) {
                        // An interrupt leaves currentCommand null, which ends the loop just below.
                        currentCommand = queue.take();
                    }
                } catch (InterruptedException ignored) {
                }
                if (currentCommand == null || currentCommand == SHUTDOWN) {
                    break;
                }

                final BluetoothGatt gatt = mGatt;
                // A command taken while not connected, for example during a reconnect, is
                // cancelled rather than held.
                if (gatt != null && myBleState == BleState.connected) {
                    pendingCommand.set(currentCommand);
                    currentCommand.submit(gatt);

                    // The budget is 10 extra waits: the countdown reaches -1 on the 11th timed-out
                    // wait, about 22 seconds, after which the command is cancelled. File read and
                    // write commands are exempt and keep waiting while connected. Waiting again
                    // never resubmits the command.
                    int countdown = 10;
                    while (currentCommand != null) {
                        boolean completed = false;
                        try {
                            // Each wait lasts 2 seconds. The loop exits on completion, or on a
                            // timeout after close() has cleared isAlive, or when currentCommand is
                            // set to null after a dropped connection or after the retries run out.
                            completed = currentCommand.latch.await(2000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ignored) {
                        }
                        if (!completed && isAlive.get()) {
                            if (myBleState != BleState.connected) {
                                // Connection was dropped
                                flushQueue();
                                currentCommand.cancel();
                                currentCommand = null;
                            } else {
                                if (--countdown < 0
                                        && !(currentCommand instanceof BleCommand_Dash_V1_WriteFile)
                                        && !(currentCommand instanceof BleCommand_Dash_V1_ReadFile)) {
                                    // retries exhausted, the command is cancelled
                                    pendingCommand.compareAndSet(currentCommand, null);
                                    currentCommand.cancel();
                                    currentCommand = null;
                                }
                                //Continue retry...
                            }
                        } else {
                            break;
                        }
                    }
                    // A 50 ms gap follows each command while connected; if the link dropped or the
                    // control was closed, remaining commands are cancelled.
                    if (myBleState == BleState.connected && isAlive.get()) {
                        // Ensure commands are not sent in short succession
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignored) {
                        }
                    } else {
                        flushQueue();
                    }
                    currentCommand = null;
                } else {
                    // in case the connection has been lost during this short wait period.
                    currentCommand.cancel();
                    currentCommand = null;
                }
            }
        }
        finally {
            String.format("Control thread has finished for device - %s %s", device.getName(), device.getAddress());
        }
    }

    /**
     * Codes matching the newState value given to onConnectionStateChange.
     */
    public enum BleConnectionState {
        STATE_DISCONNECTED(0x00),
        STATE_CONNECTING(0x01),
        STATE_CONNECTED(0x02),
        STATE_DISCONNECTING(0x03);

        public final int mCode;

        BleConnectionState(int code) {
            mCode = code;
        }
    }

    /**
     * Codes matching the status value given to onConnectionStateChange; every one except
     * BLE_HCI_STATUS_CODE_SUCCESS and BLE_HCI_CONN_FAILED_TO_BE_ESTABLISHED leads to a reconnect.
     */
    public enum BleConnectionStatus {
        BLE_HCI_STATUS_CODE_SUCCESS(0x00),
        BLE_HCI_CONNECTION_TIMEOUT(0x08),
        BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION(0x13),
        BLE_HCI_LOCAL_HOST_TERMINATED_CONNECTION(0x16),
        BLE_HCI_STATUS_CODE_LMP_RESPONSE_TIMEOUT(0x22),
        BLE_HCI_CONN_FAILED_TO_BE_ESTABLISHED(0x3E),
        GATT_ERROR(0x85),
        GATT_FAILURE(0x101);

        public final int mCode;
        BleConnectionStatus(int code) {
            mCode = code;
        }
    }

    /**
     * Blocks the caller while the bond state is BOND_BONDING and returns true only if that bonding
     * ends bonded; if no bonding is in progress on entry it returns false at once. The receiver is
     * delivered on the main thread, so calling this there would never see the latch released.
     */
    public final boolean waitForBond() {
        context.registerReceiver(mBondedReceiver, BOND_STATE_INTENT_FILTER);
        boolean bonded = false;
        if (mBondingLatch == null)
            mBondingLatch = new CountDownLatch(1);
        while (mBondState == BluetoothDevice.BOND_BONDING)
            try {
                mBondingLatch.await();
                mBondingLatch = null;
                if (mBondState == BluetoothDevice.BOND_BONDED)
                    bonded = true;
            } catch (final InterruptedException e) {

            }
        context.unregisterReceiver(mBondedReceiver);
        return bonded;
    }

    /**
     * Ignores other actions and other devices; a finished bond or a rejected bonding releases
     * mBondingLatch, while a bond removed after being bonded is only logged.
     */
    public final BroadcastReceiver mBondedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
                return;
            if (!intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(device))
                return;
            // Falls back to the last known state when the intent carries no previous state.
            final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, mBondState);
            mBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            switch (mBondState) {
                case BluetoothDevice.BOND_BONDING:
                    String bondingMsg = "mBondedReceiver Bonding to " + device.getName();
                    break;
                case BluetoothDevice.BOND_BONDED:
                    String bondedMsg = "mBondedReceiver Bonded to "+ device.getName();
                    if (mBondingLatch != null)
                        mBondingLatch.countDown();
                    break;
                case BluetoothDevice.BOND_NONE:
                    if (previousBondState == BluetoothDevice.BOND_BONDED)
                        Log.i("BLE:DeviceControl", "Bluetooth Bond deleted for " + device.getName());
                    else {
                        String rejectedMsg = "mBondedReceiver Bonding rejected for "+ device.getName();
                        if (mBondingLatch != null)
                            mBondingLatch.countDown();
                    }
                    break;
            }
        }
    };

    /**
     * Passes the event and payload to GlobalService on the executor thread 1 ms later; if close
     * has already shut the executor down, close is called again.
     */
    public final void triggerAsyncEvent(final int eventId, final byte[] payload) {
        try {
            executor.schedule(new Runnable() {
                public void run() {
                    GlobalService service = GlobalService.getInstance();
                    service.onAsyncEvent(context, mGatt.getDevice(), eventId, payload);
                }
            }, 1, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ex) {
            close();
        }
    }
}
