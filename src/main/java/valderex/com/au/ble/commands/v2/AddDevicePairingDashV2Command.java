/*
 * Sends a PERFORM_PAIRING device-pairing request carrying this phone's Bluetooth name, with packet
 * splitting and response handling left to DevicePairingDashV2Command.
 */
package valderex.com.au.ble.commands.v2;

import android.bluetooth.BluetoothAdapter;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DevicePairingRequestResponse;
import valderex.com.au.ble.commands.v2.messages.operations.request.DevicePairingRequest;

public class AddDevicePairingDashV2Command extends DevicePairingDashV2Command {
    public AddDevicePairingDashV2Command(int maxPacketSize) throws IOException {
        super(new DevicePairingRequest(DevicePairingRequestResponse.OpType.PERFORM_PAIRING, deviceName()), maxPacketSize);
    }

    /**
     * Falls back from the adapter name to the adapter address, then to the fixed "Android", so the
     * request never carries a null name.
     */
    private static String deviceName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String name = adapter.getName();
        if (name == null) {
            name = adapter.getAddress();
            if (name == null) {
                name = "Android";
            }
        }
        return name;
    }
}
