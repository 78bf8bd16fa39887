// Stand-in for the BLE coroutine library com.norlenex.able.experimental, which no registry serves;
// written from this project's callers.
@file:OptIn(ObsoleteCoroutinesApi::class)

package com.norlenex.able.experimental

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import android.util.Log
import com.norlenex.able.experimental.messenger.GattCallbackConfig
import com.norlenex.able.experimental.messenger.OnCharacteristicChanged
import com.norlenex.able.experimental.messenger.OnCharacteristicRead
import com.norlenex.able.experimental.messenger.OnCharacteristicWrite
import com.norlenex.able.experimental.messenger.OnConnectionStateChange
import com.norlenex.able.experimental.messenger.OnDescriptorWrite
import com.norlenex.able.experimental.messenger.OnMtuChanged
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [Gatt] over one [BluetoothGatt]. Android allows one outstanding GATT operation, so the suspend
 * calls take [operationLock] and wait for the callback of the type they started; callbacks of other
 * types complete nothing. Notifications and connection state changes go to the broadcast channels.
 */
@SuppressLint("MissingPermission")
internal class GattConnection(config: GattCallbackConfig) : Gatt {

    /**
     * The callback methods cannot suspend, so publish uses trySend: when a subscriber's buffer is
     * full or the channel is closed, the message is dropped and logged instead of waited on.
     */
    override val onCharacteristicChanged = BroadcastChannel<OnCharacteristicChanged>(config.capacity)
    override val onConnectionStateChange = BroadcastChannel<OnConnectionStateChange>(config.capacity)

    /**
     * Set by CoroutinesDevice.connectGatt once device.connectGatt returns; the Gatt methods that
     * use the link read it, so calling them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var bluetoothGatt: BluetoothGatt

    /**
     * The operation in flight: type is the class of the callback message that ends it, and result
     * is completed with that message or failed on disconnect or close.
     */
    private class PendingOperation(val type: Class<*>, val result: CompletableDeferred<Any>)
    private data class OnServicesDiscovered(val status: Int)

    /**
     * Completed by the first change to STATE_CONNECTED or STATE_DISCONNECTED; later changes leave
     * it as it is, since a CompletableDeferred completes only once.
     */
    private val connection = CompletableDeferred<OnConnectionStateChange>()
    private val operationLock = Mutex()
    /**
     * Written by perform on the calling coroutine and read by callbacks on the Bluetooth callback
     * thread, hence volatile.
     */
    @Volatile
    private var pending: PendingOperation? = null
    /**
     * 23 bytes is the default ATT MTU of Bluetooth LE; only a successful onMtuChanged updates it,
     * and requestMtu reports it when the stack refuses a request.
     */
    @Volatile
    private var mtu = 23

    // Callbacks may come before connectGatt has returned the BluetoothGatt, so they use only their arguments.
    val callback = object : BluetoothGattCallback() {
        // Intermediate states such as STATE_CONNECTING do not settle the connection. A disconnect
        // also fails the operation in flight, so its perform call throws the IOException instead
        // of waiting for a callback that will not come.
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            val change = OnConnectionStateChange(status, newState)
            if (newState == BluetoothProfile.STATE_CONNECTED || newState == BluetoothProfile.STATE_DISCONNECTED) {
                connection.complete(change)
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                pending?.result?.completeExceptionally(IOException("Disconnected, status $status"))
            }
            publish(onConnectionStateChange, change)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            complete(OnServicesDiscovered(status))
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                this@GattConnection.mtu = mtu
            }
            complete(OnMtuChanged(mtu, status))
        }

        @Deprecated("Called below API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Copied because the characteristic's buffer is shared and later operations may
            // replace it; a null value becomes an empty array.
            complete(OnCharacteristicRead(characteristic, characteristic.value?.copyOf() ?: ByteArray(0), status))
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            // From API 33 the value comes as an argument; the characteristic keeps it as well, as below API 33.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                @Suppress("DEPRECATION")
                characteristic.value = value
            }
            complete(OnCharacteristicRead(characteristic, value, status))
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
            complete(OnCharacteristicWrite(characteristic, status))
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor, status: Int) {
            complete(OnDescriptorWrite(descriptor, status))
        }

        @Deprecated("Called below API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic) {
            publish(onCharacteristicChanged, OnCharacteristicChanged(characteristic, characteristic.value?.copyOf() ?: ByteArray(0)))
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            publish(onCharacteristicChanged, OnCharacteristicChanged(characteristic, value.copyOf()))
        }
    }

    suspend fun awaitConnection(): OnConnectionStateChange = connection.await()

    override suspend fun discoverServices(): Int =
        perform(OnServicesDiscovered::class.java, { OnServicesDiscovered(BluetoothGatt.GATT_FAILURE) }) {
            bluetoothGatt.discoverServices()
        }.status

    override fun getService(uuid: UUID): BluetoothGattService? = bluetoothGatt.getService(uuid)

    override suspend fun requestMtu(mtu: Int): OnMtuChanged =
        perform(OnMtuChanged::class.java, { OnMtuChanged(this.mtu, BluetoothGatt.GATT_FAILURE) }) {
            bluetoothGatt.requestMtu(mtu)
        }

    override suspend fun readCharacteristic(characteristic: BluetoothGattCharacteristic): OnCharacteristicRead =
        perform(OnCharacteristicRead::class.java, {
            OnCharacteristicRead(characteristic, ByteArray(0), BluetoothGatt.GATT_FAILURE)
        }) {
            bluetoothGatt.readCharacteristic(characteristic)
        }

    @Suppress("DEPRECATION")
    override suspend fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray,
        writeType: Int
    ): OnCharacteristicWrite =
        perform(OnCharacteristicWrite::class.java, { OnCharacteristicWrite(characteristic, BluetoothGatt.GATT_FAILURE) }) {
            // From API 33 the write takes the bytes directly and returns a status code, so only
            // BluetoothStatusCodes.SUCCESS counts as started; below it the write type and value
            // must be set on the characteristic before the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bluetoothGatt.writeCharacteristic(characteristic, data, writeType) == BluetoothStatusCodes.SUCCESS
            } else {
                characteristic.writeType = writeType
                characteristic.value = data
                bluetoothGatt.writeCharacteristic(characteristic)
            }
        }

    @Suppress("DEPRECATION")
    override suspend fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): OnDescriptorWrite =
        perform(OnDescriptorWrite::class.java, { OnDescriptorWrite(descriptor, BluetoothGatt.GATT_FAILURE) }) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bluetoothGatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
            } else {
                descriptor.value = value
                bluetoothGatt.writeDescriptor(descriptor)
            }
        }

    override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean =
        bluetoothGatt.setCharacteristicNotification(characteristic, enable)

    override fun disconnect() {
        bluetoothGatt.disconnect()
    }

    /**
     * Fails an operation still waiting so its caller throws instead of hanging, then closes both
     * channels, which ends every subscription.
     */
    override fun close() {
        bluetoothGatt.close()
        pending?.result?.completeExceptionally(IOException("GATT closed"))
        onCharacteristicChanged.close()
        onConnectionStateChange.close()
    }

    /**
     * Runs one operation: [start] asks the stack for it (its callback may come before [start]
     * returns); if the stack refuses, [refused] is the answer, else the callback of [type] is.
     */
    private suspend fun <T : Any> perform(type: Class<T>, refused: () -> T, start: () -> Boolean): T =
        operationLock.withLock {
            // pending is set before start runs because the callback may arrive before start
            // returns; the lock is held through the await, so a second operation waits until this
            // one's callback or failure.
            val operation = PendingOperation(type, CompletableDeferred())
            pending = operation
            try {
                // The cast cannot fail: complete delivers only instances of type.
                if (start()) type.cast(operation.result.await()) else refused()
            } finally {
                // Cleared on every exit, cancellation included, so a late callback for an
                // abandoned operation finds nothing to complete.
                pending = null
            }
        }

    private fun complete(message: Any) {
        // With no operation in flight, or a message of another class, nothing happens; a second
        // message for the same operation is ignored, as the deferred is already complete.
        pending?.takeIf { it.type.isInstance(message) }?.result?.complete(message)
    }

    private fun <E> publish(channel: BroadcastChannel<E>, message: E) {
        if (channel.trySend(message).isFailure) {
            Log.w(TAG, "Dropped $message: channel closed or a subscriber's buffer is full")
        }
    }

    companion object {
        private const val TAG = "GattConnection"
    }
}
