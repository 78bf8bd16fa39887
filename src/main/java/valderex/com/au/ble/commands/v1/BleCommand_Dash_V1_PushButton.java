/*
 * Simulates a button press with op 17, sending the button and the press type as enum ordinals.
 */
package valderex.com.au.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_PushButton extends AbstractBleCommand_Dash_V1_Boolean {
    public final String toString;

    /**
     * Ordinals are the wire values, so reordering constants changes what is sent; select with
     * longpress sends 3 then 2.
     */
    public enum BUTTONS {none, forward, back, select, lapreturn, startstop}

    public enum BUTTON_PRESS {none, shortpress, longpress}

    public BleCommand_Dash_V1_PushButton(BUTTONS button, BUTTON_PRESS type) {
        super(new byte[]{
                0x01, // MAJOR VERSION
                ArrayUtils.uint8(3), // LENGTH LSB followed by..
                17,
                ArrayUtils.uint8(button.ordinal()),
                ArrayUtils.uint8(type.ordinal()),
        }, 17);
        toString = String.format("push button %s %s", button, type);
        String.format(toString);
    }

    @Override
    public String toString() {
        return toString;
    }

}
