package com.drabetec.dash1.ble.commands;

import com.drabetec.dash1.ble.BleDeviceControl;

/**
 * Command for retrieving the firmware version string from the device.
 *
 */
public class BleCommand_GetFirmware extends BleCommand_GetDeviceInfoServiceString {

    /**
     * A Device Info string read, using the firmware revision characteristic.
     */
    public BleCommand_GetFirmware() {
        super(BleDeviceControl.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID);
    }

}
