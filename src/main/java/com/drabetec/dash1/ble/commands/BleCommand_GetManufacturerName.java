/*
 * Requests the manufacturer name string by handing its characteristic UUID to the shared
 * device-information string command.
 */
package com.drabetec.dash1.ble.commands;

import com.drabetec.dash1.ble.BleDeviceControl;

public class BleCommand_GetManufacturerName extends BleCommand_GetDeviceInfoServiceString {

    public BleCommand_GetManufacturerName() {
        super(BleDeviceControl.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID);
    }
}
