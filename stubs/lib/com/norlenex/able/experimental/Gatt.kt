// Stand-in for the BLE coroutine library com.norlenex.able.experimental, which no registry serves;
// written from this project's callers.
@file:OptIn(ObsoleteCoroutinesApi::class)

package com.norlenex.able.experimental

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import com.norlenex.able.experimental.messenger.OnCharacteristicChanged
import com.norlenex.able.experimental.messenger.OnCharacteristicRead
import com.norlenex.able.experimental.messenger.OnCharacteristicWrite
import com.norlenex.able.experimental.messenger.OnConnectionStateChange
import com.norlenex.able.experimental.messenger.OnDescriptorWrite
import com.norlenex.able.experimental.messenger.OnMtuChanged
import java.util.UUID
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.BroadcastChannel

/**
 * A connected GATT client. The suspend calls run one GATT operation at a time and return when the
 * matching callback arrives; a call the stack refuses returns at once with GATT_FAILURE.
 */
interface Gatt {
    /** Every notification and indication; each subscriber gets its own copy of the stream. */
    val onCharacteristicChanged: BroadcastChannel<OnCharacteristicChanged>

    /** Every connection state change after the connection was made. */
    val onConnectionStateChange: BroadcastChannel<OnConnectionStateChange>

    /** Returns the status of the discovery. */
    suspend fun discoverServices(): Int

    fun getService(uuid: UUID): BluetoothGattService?

    suspend fun requestMtu(mtu: Int): OnMtuChanged

    suspend fun readCharacteristic(characteristic: BluetoothGattCharacteristic): OnCharacteristicRead

    suspend fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray,
        writeType: Int
    ): OnCharacteristicWrite

    suspend fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): OnDescriptorWrite

    fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean

    fun disconnect()

    /** Releases the connection and closes both channels. */
    fun close()
}
