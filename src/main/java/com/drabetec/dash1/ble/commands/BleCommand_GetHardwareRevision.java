/*
 * Requests the hardware revision string by handing its characteristic UUID to the shared
 * device-information string command.
 */
package com.drabetec.dash1.ble.commands;

import com.drabetec.dash1.ble.BleDeviceControl;

public class BleCommand_GetHardwareRevision extends BleCommand_GetDeviceInfoServiceString {

    public BleCommand_GetHardwareRevision() {
        super(BleDeviceControl.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID);
    }
}
