// Stand-in for the BLE coroutine library com.norlenex.able.experimental, which no registry serves;
// written from this project's callers.
package com.norlenex.able.experimental

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.norlenex.able.experimental.messenger.GattCallbackConfig
import java.io.IOException
import kotlinx.coroutines.CancellationException

/**
 * Opens GATT connections to [device]; each connection gets its own callback with channels sized by [config].
 */
class CoroutinesDevice(
    val device: BluetoothDevice,
    private val config: GattCallbackConfig
) {

    /**
     * Starts a LE GATT connection and suspends until the link is up or has failed. On failure or
     * cancellation the connection attempt is closed.
     */
    @SuppressLint("MissingPermission")
    suspend fun connectGatt(context: Context, autoConnect: Boolean): ConnectGattResult {
        val connection = GattConnection(config)
        connection.bluetoothGatt = device.connectGatt(context, autoConnect, connection.callback, BluetoothDevice.TRANSPORT_LE)
            ?: return ConnectGattResult.Failure(IOException("Could not start a GATT connection to ${device.address}"))
        val change = try {
            connection.awaitConnection()
        } catch (e: CancellationException) {
            connection.close()
            return ConnectGattResult.Canceled(e)
        }
        if (change.status == BluetoothGatt.GATT_SUCCESS && change.newState == BluetoothProfile.STATE_CONNECTED) {
            return ConnectGattResult.Success(connection)
        }
        connection.close()
        return ConnectGattResult.Failure(
            IOException("Connection to ${device.address} failed: status=${change.status}, newState=${change.newState}")
        )
    }
}
