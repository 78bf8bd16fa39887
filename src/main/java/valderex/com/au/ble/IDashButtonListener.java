package valderex.com.au.ble;

import valderex.com.au.ble.commands.v1.BleCommand_Dash_V1_PushButton;

/**
 * Called when a button is pushed
 *
 */
public interface IDashButtonListener {
    /**
     * Called with the button and the kind of press that was detected.
     */
    public void onButton(BleCommand_Dash_V1_PushButton.BUTTONS button, BleCommand_Dash_V1_PushButton.BUTTON_PRESS type);
}
