/*
 * Builds a fixed three-byte device command that shows as "reset" and passes the superclass the
 * value 0x0d alongside it.
 */
package valderex.com.au.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_Reset extends AbstractBleCommand_Dash_V1_Boolean {
    public BleCommand_Dash_V1_Reset() {
        super(new byte[] {1, ArrayUtils.uint8(1), 0x0d } , 0x0d);
        final String s = String.format("reset");
    }

    public String toString() {
        return "reset";
    }
}
