/*
 * Points the shared device-info string read at the manufacturer name characteristic.
 */
package valderex.com.au.ble.commands;

import valderex.com.au.ble.BleDeviceControl;

public class BleCommand_GetManufacturerName extends BleCommand_GetDeviceInfoServiceString {

    public BleCommand_GetManufacturerName() {
        super(BleDeviceControl.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID);
    }
}
