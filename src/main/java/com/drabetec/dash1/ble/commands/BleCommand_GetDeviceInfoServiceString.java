/*
 * Base for commands that read a string characteristic from the device info service. Subclasses
 * supply only the characteristic UUID, and the null input makes submit issue a read.
 */
package com.drabetec.dash1.ble.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.drabetec.dash1.ble.AbstractBleCommand;
import com.drabetec.dash1.ble.BleDeviceControl;

import java.util.UUID;

public abstract class BleCommand_GetDeviceInfoServiceString extends AbstractBleCommand<String> {

    public BleCommand_GetDeviceInfoServiceString(UUID uuid) {
        super(
                BleDeviceControl.DEVICE_INFO_SERVICE_UUID,
                uuid,
                null,
                false,
                false
        );
    }

    @Override
    public String getResult(BluetoothGattCharacteristic c) {
        // Decodes the whole value from offset 0 as a string. DashIO.getDeviceInfo trims it.
        return c.getStringValue(0);
    }
}
