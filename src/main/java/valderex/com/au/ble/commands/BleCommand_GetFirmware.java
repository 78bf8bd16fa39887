/*
 * Points the shared device-info string read at the firmware revision characteristic.
 */
package valderex.com.au.ble.commands;

import valderex.com.au.ble.BleDeviceControl;

/**
 * Fetches the firmware version
 */
public class BleCommand_GetFirmware extends BleCommand_GetDeviceInfoServiceString {

    public BleCommand_GetFirmware() {
        super(BleDeviceControl.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID);
    }

}
