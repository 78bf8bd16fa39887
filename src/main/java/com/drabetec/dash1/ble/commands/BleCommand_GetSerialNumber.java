package com.drabetec.dash1.ble.commands;

import com.drabetec.dash1.ble.BleDeviceControl;

/**
 * Command for retrieving the serial number of the device.
 *
 */
public class BleCommand_GetSerialNumber extends BleCommand_GetDeviceInfoServiceString {

    /**
     * A Device Info string read, using the serial number characteristic.
     */
    public BleCommand_GetSerialNumber() {
        super(BleDeviceControl.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID);
    }

}
