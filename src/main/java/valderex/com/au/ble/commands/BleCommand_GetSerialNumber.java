/*
 * Points the shared device-info string read at the serial number characteristic.
 */
package valderex.com.au.ble.commands;

import valderex.com.au.ble.BleDeviceControl;

public class BleCommand_GetSerialNumber extends BleCommand_GetDeviceInfoServiceString {

    public BleCommand_GetSerialNumber() {
        super(BleDeviceControl.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID);
    }
}
