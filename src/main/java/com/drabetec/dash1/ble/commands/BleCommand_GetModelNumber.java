/*
 * Requests the model number string by handing its characteristic UUID to the shared
 * device-information string command.
 */
package com.drabetec.dash1.ble.commands;

import com.drabetec.dash1.ble.BleDeviceControl;

public class BleCommand_GetModelNumber extends BleCommand_GetDeviceInfoServiceString {

    public BleCommand_GetModelNumber() {
        super(BleDeviceControl.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID);
    }
}
