/*
 * Requests version data with op 8 and parses an eight-byte reply into StmVersions.
 */
package valderex.com.au.ble.commands.v1;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_GetStmVersion extends AbstractBleCommand_Dash_V1<StmVersions> {

    public final String toString;

    public BleCommand_Dash_V1_GetStmVersion() {
        super(new byte[]{
                0x01, // MAJOR VERSION
                ArrayUtils.uint8(1), // LENGTH LSB followed by..
                8,
        }, 8);
        toString = String.format("get stm version");
        String.format(toString);
    }

    @Override
    public boolean onCharacteristicChanged(StmVersions ignored, UUID charUuid, byte[] reply) {
        boolean isHandled = false;
        // Only an eight-byte reply is parsed, and result is replaced before set runs, even if set
        // returns false. Set's return decides whether the reply counts as handled; other lengths,
        // such as the five-byte status, return false.
        if (reply.length == 8) {
            result = new StmVersions();
            isHandled = result.set(reply);
        }
        return isHandled;
    }

    @Override
    public String toString() {
        return toString;
    }

    /**
     * Always null; the result is only produced through onCharacteristicChanged.
     */
    @Override
    public StmVersions getResult(BluetoothGattCharacteristic c) {
        return null;
    }

}
