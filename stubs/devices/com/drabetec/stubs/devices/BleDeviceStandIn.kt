/*
 * Stand-in for a BLE peripheral (the head units, the smart bike and the power meters are devices).
 * It plugs into Robolectric's Bluetooth, so that the app's own BLE code runs unchanged: when the app
 * connects to this device's address, the stand-in offers its GATT services, sees each write the app
 * makes, answers by notification, and advertises itself to the app's running scans.
 */
package com.drabetec.stubs.devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.bluetooth.BluetoothManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.Executors

abstract class BleDeviceStandIn(val address: String, val name: String) {
    private val radio = Executors.newSingleThreadExecutor()
    @Volatile var gatt: BluetoothGatt? = null
    @Volatile private var app: BluetoothGattCallback? = null

    val adapter: BluetoothAdapter
        get() = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    val device: BluetoothDevice get() = adapter.getRemoteDevice(address)

    /** The GATT services this device offers. */
    abstract val services: List<BluetoothGattService>

    /** The largest ATT MTU the device takes; the link runs at the smaller of this and what the app asks for. */
    protected open val maxMtu = 517

    /** The service UUIDs it advertises. */
    open val advertisedServices: List<UUID> get() = services.map { it.uuid }

    /** A write of the app to one of this device's characteristics; runs on the device's own thread. */
    protected abstract fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray)

    /** The app dropped the link; a device loses what it kept for that link. */
    protected open fun onLinkDropped() {}

    /** Makes the device reachable: a connect from the app to its address reaches this stand-in. */
    fun install(): BleDeviceStandIn {
        adapter.enable()
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connection ->
            val shadow = shadowOf(connection)
            services.forEach { shadow.addDiscoverableService(it) }
            val appCallback = shadow.gattCallback
            app = appCallback
            gatt = connection
            shadow.setGattCallback(Relay(appCallback))
            // a real stack reports the link later, on its own thread, once connectGatt has returned
            radio.execute { shadow.notifyConnection(address) }
        }
        return this
    }

    /** Sends a notification (or indication) of [value] on [characteristic] to the app. */
    fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        characteristic.value = value
        app?.onCharacteristicChanged(gatt!!, characteristic, value)
    }

    /** Drops the link, as a device going out of range. */
    fun disconnect() {
        gatt?.let { app?.onConnectionStateChange(it, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED) }
    }

    fun characteristic(service: UUID, characteristic: UUID): BluetoothGattCharacteristic =
            services.first { it.uuid == service }.getCharacteristic(characteristic)

    /** Shows this device to every scan the app is running whose filters it matches. */
    fun advertise() {
        val result = scanResult()
        val scanner = adapter.bluetoothLeScanner
        for (scan in shadowOf(scanner).activeScans) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                scan.scanCallback()?.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    fun scanResult(): ScanResult {
        val record = ByteArrayOutputStream()
        record.write(byteArrayOf(2, 0x01, 0x06))
        val nameBytes = name.toByteArray()
        record.write(nameBytes.size + 1); record.write(0x09); record.write(nameBytes)
        for (uuid in advertisedServices) {
            val bytes = ByteArray(16)
            var msb = uuid.mostSignificantBits; var lsb = uuid.leastSignificantBits
            for (i in 0 until 8) { bytes[i] = (lsb and 0xff).toByte(); lsb = lsb shr 8 }
            for (i in 8 until 16) { bytes[i] = (msb and 0xff).toByte(); msb = msb shr 8 }
            record.write(17); record.write(0x07); record.write(bytes)
        }
        return ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, System.nanoTime())
    }

    /**
     * Passes every callback on to the app; a write also reaches the device, after the app is told it went out.
     * An app that writes its next frame from inside the write callback nests the calls: the frames are handed to the
     * device in the order they were written once the outermost callback returns.
     */
    private inner class Relay(private val to: BluetoothGattCallback) : BluetoothGattCallback() {
        private val written = ArrayList<Pair<BluetoothGattCharacteristic, ByteArray>>()
        private var depth = 0
        /** The link's ATT MTU: 23 until the app asks for more; one write carries at most MTU - 3 bytes. */
        private var mtu = 23

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) onLinkDropped()
            to.onConnectionStateChange(gatt, status, newState)
        }
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // discovery takes a GATT round trip on a real link
            radio.execute { Thread.sleep(50); to.onServicesDiscovered(gatt, status) }
        }
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            val agreed = minOf(mtu, maxMtu)
            if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = agreed
            to.onMtuChanged(gatt, agreed, status)
        }
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // answered one connection interval later, as a peripheral does
            radio.execute { Thread.sleep(10); to.onDescriptorWrite(gatt, descriptor, status) }
        }
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                to.onCharacteristicRead(gatt, characteristic, value, status)
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
                to.onCharacteristicRead(gatt, characteristic, status)
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value?.copyOf() ?: ByteArray(0)
            // a value longer than one write carries is refused, as by a device without long writes
            if (value.size > mtu - 3) return to.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH)
            written.add(characteristic to value)
            depth++
            try {
                to.onCharacteristicWrite(gatt, characteristic, status)
            } finally {
                depth--
            }
            if (depth == 0) {
                val frames = written.toList()
                written.clear()
                frames.forEach { (c, v) -> radio.execute { onWrite(c, v) } }
            }
        }
    }
}
