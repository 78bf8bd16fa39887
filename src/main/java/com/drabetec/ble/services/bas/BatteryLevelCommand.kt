/*
 * Reads the Battery Level characteristic over GATT and hands the value out in two ways: as the
 * return of execute and through a conflated channel that getResponse waits on. executeNoReturn
 * runs execute under a hard timeout and, on any failure, publishes -1 to the channel before
 * rethrowing.
 */
package com.drabetec.ble.services.bas

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.norlenex.able.experimental.Gatt
import com.drabetec.ble.BleCommand
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import java.io.IOException

/**
 * Command to read battery level
 */
class BatteryLevelCommand : BleCommand() {
    /**
     * CONFLATED keeps only the newest value, so send never suspends, and a later receive gets the
     * latest level rather than a queue of older ones.
     */
    val responseChannel = Channel<Int>(Channel.CONFLATED)

    suspend fun execute(gatt: Gatt) : Int {
        val service = gatt.getService(BatteryService.SERVICE_UUID) ?: throw IOException("Service not found: ${BatteryService.SERVICE_UUID}")
        val characteristic = service.getCharacteristic(BatteryService.BATTERY_LEVEL_CHARACTERISTIC_UUID) ?: throw IOException("Characteristic not found: ${BatteryService.BATTERY_LEVEL_CHARACTERISTIC_UUID}")
        val result = gatt.readCharacteristic(characteristic)

        // fail if the read reported GATT_FAILURE
        if (result.status == BluetoothGatt.GATT_FAILURE) {
            throw IOException("Write failed")
        }

        // result should have new battery value
        val responseInt = result.characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
        responseChannel.send(responseInt)
        return responseInt
    }

    suspend fun getResponse(timeoutMillis: Long = defaultTimeoutMillis) : Int {
        return withTimeout(timeoutMillis) {
            responseChannel.receive()
        }
    }

    override suspend fun executeNoReturn(gatt: Gatt, maxPacketSize: Int, timeoutMillis: Long) {
        try {
            // Set hard timeout here via coroutine
            withTimeout(timeoutMillis) {
                execute(gatt)
            }
        } catch (exception: Exception) {
            // publish error response
            responseChannel.send(-1)
            throw exception
        }
    }
}
