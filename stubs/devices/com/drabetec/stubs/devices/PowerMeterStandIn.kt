/*
 * Stand-in for a power meter (a device). Over Robolectric's Bluetooth it advertises its Cycling
 * Power service under the name the smart bike code looks its power meters up by (with the ANT id) and offers that service (measurement notifications, control
 * point), device information, battery and the Secure DFU service; on ANT+ (which the smart bike
 * stand-in reaches) it has its ANT id, serial number, firmware version and zero offset.
 */
package com.drabetec.stubs.devices

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import com.drabetec.ble.services.cps.CyclingPowerService
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PowerMeterStandIn(
    address: String,
    val antId: Int,
    val serial: Long,
    @Volatile var firmwareVersion: String,
    @Volatile var zeroOffset: Int = 0,
    val rssi: Int = 60,
    val manufacturerId: Int = 0x45
) : BleDeviceStandIn(address, "Stages $antId") {
    val deviceInformation = deviceInformationService(
            manufacturer = "Drabetec", model = "PM1", serial = serial.toString(),
            hardware = "G3", firmware = firmwareVersion, software = firmwareVersion)
    val battery = batteryService(87)
    private val measurement = characteristic(CyclingPowerService.CYCLING_POWER_MEASUREMENT_UUID, PROPERTY_NOTIFY)
    private val controlPoint = characteristic(CyclingPowerService.CYCLING_POWER_CONTROL_POINT_UUID, PROPERTY_WRITE or PROPERTY_INDICATE)
    val dfu = SecureDfuTarget(this)

    /**
     * The Cycling Power service here lacks the mandatory Cycling Power Feature and Sensor Location
     * characteristics that a real meter exposes.
     */
    override val services = listOf(
            gattService(CyclingPowerService.SERVICE_UUID, measurement, controlPoint),
            deviceInformation, battery, dfu.service)

    override val advertisedServices = listOf(CyclingPowerService.SERVICE_UUID)

    private var crankRevolutions = 0

    override fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        dfu.onWrite(characteristic, value)
    }

    /**
     * One crank revolution at [power] watts and [balance] percent (left): a Cycling Power
     * Measurement with pedal power balance and crank revolution data (flags 0x21).
     */
    fun pedal(power: Int, balance: Int, crankEventTime1024: Int) {
        crankRevolutions++
        notify(measurement, ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(0x21).putShort(power.toShort()).put((balance * 2).toByte())
                .putShort(crankRevolutions.toShort()).putShort(crankEventTime1024.toShort()).array())
    }
}
