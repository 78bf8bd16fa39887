package valderex.com.au.ble.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import valderex.com.au.ble.AbstractBleCommand;
import valderex.com.au.ble.BleDeviceControl;

/**
 * Base for reads from the device information service: each subclass supplies only the
 * characteristic UUID. The result is the characteristic's whole value decoded as a string from
 * offset 0.
 */
public abstract class BleCommand_GetDeviceInfoServiceString extends AbstractBleCommand<String> {

    public BleCommand_GetDeviceInfoServiceString(UUID characteristicUUID) {
        super(
            BleDeviceControl.DEVICE_INFO_SERVICE_UUID,
            characteristicUUID,
            null,
            false,
            false
        );
    }

    @Override
    public Object getResult(BluetoothGattCharacteristic characteristic) {
        return characteristic.getStringValue(0);
    }
}
