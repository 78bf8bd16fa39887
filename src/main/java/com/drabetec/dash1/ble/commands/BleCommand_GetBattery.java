/*
 * Reads the battery level characteristic of the battery service. The null input makes submit issue
 * a read, and the first byte is returned as an unsigned value.
 */
package com.drabetec.dash1.ble.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.drabetec.dash1.ble.AbstractBleCommand;
import com.drabetec.dash1.ble.BleDeviceControl;

/**
 * Command for retrieving the device battery state
 *
 */
public class BleCommand_GetBattery extends AbstractBleCommand<Integer> {

    public BleCommand_GetBattery() {
        super(
                BleDeviceControl.BATTERY_SERVICE_UUID,
                BleDeviceControl.BATTERY_LEVEL_CHARACTERISTIC_UUID,
                null,
                false,
                false
        );
    }

    @Override
    public Integer getResult(BluetoothGattCharacteristic c) {
        // FORMAT_UINT8 at offset 0 decodes the byte as unsigned, so 0xFF gives 255 rather than -1.
        return c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    @Override
    public String toString() {
        return "get battery level";
    }
}
