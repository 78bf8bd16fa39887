/*
 * Sends the argument-free reload request, op 16; the inherited handler maps a matching zero status
 * to true.
 */
package valderex.com.au.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_Reload extends AbstractBleCommand_Dash_V1_Boolean {
    public BleCommand_Dash_V1_Reload() {
        super(new byte[]{
                0x01, // MAJOR VERSION
                ArrayUtils.uint8(1), // LENGTH LSB followed by..
                16,
        }, 16);
        String.format("reload");
    }
}
