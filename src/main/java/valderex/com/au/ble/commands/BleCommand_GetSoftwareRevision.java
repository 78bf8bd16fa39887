/*
 * Points the shared device-info string read at the software revision characteristic.
 */
package valderex.com.au.ble.commands;

import valderex.com.au.ble.BleDeviceControl;

public class BleCommand_GetSoftwareRevision extends BleCommand_GetDeviceInfoServiceString {

    public BleCommand_GetSoftwareRevision() {
        super(BleDeviceControl.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID);
    }

}
