/*
 * Wraps the result of reading one Device Information characteristic. It takes the command that was
 * issued and either read data or an exception, and init copies the read value into only the
 * property that matches the command. toString then prints either the exception or that one
 * property.
 */
package com.drabetec.ble.services.dis

import com.norlenex.able.experimental.messenger.OnCharacteristicRead
import com.drabetec.ble.services.dis.DisCommand.Command.FIRMWARE_REVISION as FIRMWARE
import com.drabetec.ble.services.dis.DisCommand.Command.HARDWARE_REVISION as HARDWARE
import com.drabetec.ble.services.dis.DisCommand.Command.MANUFACTURER_NAME as MANUFACTURER
import com.drabetec.ble.services.dis.DisCommand.Command.MODEL_NUMBER as MODELNUMBER
import com.drabetec.ble.services.dis.DisCommand.Command.SERIAL_NUMBER as SERIALNUMBER
import com.drabetec.ble.services.dis.DisCommand.Command.SOFTWARE_REVISION as SOFTWARE

/**
 * The command picks which property is filled and which one toString prints; read is used only
 * during init and is not kept as a property.
 */
class DeviceInformation(
    val command: DisCommand.Command,
    read: OnCharacteristicRead? = null,
    val exception: Exception? = null
) {

    /**
     * All six stay null unless init sets one, so an exception or a missing read leaves every one
     * null.
     */
    var firmwareRevision: String? = null
    var hardwareRevision: String? = null
    var manufacturerName: String? = null
    var modelNumber: String? = null
    var serialNumber: String? = null
    var softwareRevision: String? = null

    init {
        // An exception takes precedence: if both exception and read are given, nothing is decoded.
        if (exception == null && read != null) {
            when (command) {
                // getStringValue(0) decodes the characteristic's value as a string from byte
                // offset 0 to its end.
                FIRMWARE -> firmwareRevision = read.characteristic.getStringValue(0)
                HARDWARE -> hardwareRevision = read.characteristic.getStringValue(0)
                MANUFACTURER -> manufacturerName = read.characteristic.getStringValue(0)
                MODELNUMBER -> modelNumber = read.characteristic.getStringValue(0)
                SERIALNUMBER -> serialNumber = read.characteristic.getStringValue(0)
                SOFTWARE -> softwareRevision = read.characteristic.getStringValue(0)
            }
        }
    }

    override fun toString(): String {
        if (exception != null) {
            return "DeviceInformation(exception=$exception)"
        }
        // This is a when expression with no else branch, so it must cover every Command value;
        // adding a command needs a branch here.
        return when (command) {
            FIRMWARE -> "DeviceInformation(firmwareRevision=$firmwareRevision)"
            HARDWARE -> "DeviceInformation(hardwareRevision=$hardwareRevision)"
            MANUFACTURER -> "DeviceInformation(manufacturerName=$manufacturerName)"
            MODELNUMBER -> "DeviceInformation(modelNumber=$modelNumber)"
            SERIALNUMBER -> "DeviceInformation(serialNumber=$serialNumber)"
            SOFTWARE -> "DeviceInformation(softwareRevision=$softwareRevision)"
        }
    }

}
