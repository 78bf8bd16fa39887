package valderex.com.au.ble.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import valderex.com.au.ble.AbstractBleCommand;
import valderex.com.au.ble.BleDeviceControl;

/**
 * Reads the battery service's level characteristic with no request payload, write response or
 * notification. The first byte is read as unsigned 8-bit, so results run from 0 to 255 instead of
 * going negative.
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
    public Object getResult(BluetoothGattCharacteristic characteristic) {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    @Override
    public String toString() {
        return "get battery level";
    }
}
