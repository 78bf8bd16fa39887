// Stand-in for the BLE coroutine library com.norlenex.able.experimental, which no registry serves;
// written from this project's callers.
package com.norlenex.able.experimental.messenger

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

/**
 * Message fired when [android.bluetooth.BluetoothGattCallback.onConnectionStateChange] is called.
 */
data class OnConnectionStateChange(
    val status: Int,
    val newState: Int
)

/**
 * Message fired when a notification or indication arrives; [value] is a copy taken when it arrived.
 */
class OnCharacteristicChanged(
    val characteristic: BluetoothGattCharacteristic,
    val value: ByteArray
)

/**
 * Message fired when [android.bluetooth.BluetoothGattCallback.onCharacteristicRead] receives a response.
 */
class OnCharacteristicRead(
    val characteristic: BluetoothGattCharacteristic,
    val value: ByteArray,
    val status: Int
)

/**
 * Message fired when [android.bluetooth.BluetoothGattCallback.onCharacteristicWrite] receives a response.
 */
data class OnCharacteristicWrite(
    val characteristic: BluetoothGattCharacteristic,
    val status: Int
)

/**
 * Message fired when [android.bluetooth.BluetoothGattCallback.onDescriptorWrite] receives a response.
 */
data class OnDescriptorWrite(
    val descriptor: BluetoothGattDescriptor,
    val status: Int
)

/**
 * Message fired when [android.bluetooth.BluetoothGattCallback.onMtuChanged] receives a response.
 */
data class OnMtuChanged(
    val mtu: Int,
    val status: Int
)
