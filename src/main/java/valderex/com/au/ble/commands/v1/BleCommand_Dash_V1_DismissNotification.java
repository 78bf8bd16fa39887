/*
 * Sends the three-byte dismiss request with op 19 and no arguments; the inherited handler turns a
 * matching status with byte 0 into true.
 */
package valderex.com.au.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_DismissNotification extends AbstractBleCommand_Dash_V1_Boolean {

    public BleCommand_Dash_V1_DismissNotification() {
        super(new byte[]{
                0x01, // MAJOR VERSION
                ArrayUtils.uint8(1), // LENGTH LSB followed by..
                19,
        }, 19);
        String.format("dismiss toast");
    }

    @Override
    public String toString() {
        return "dismiss toast";
    }
}
