package com.drabetec.dash1.ble;

import com.drabetec.dash1.ble.commands.v1.BleCommand_Dash_V1_PushButton;

/**
 * Interface for reacting to button press callbacks on the Dash device.
 */
public interface IDashButtonListener {

    /**
     * Gets called with the button that was pressed on the Dash computer. Registration and release of buttons
     * might generate subsequent calls.
     *
     * @param button
     * @param buttonPress
     */
    void onButton( BleCommand_Dash_V1_PushButton.BUTTONS button, BleCommand_Dash_V1_PushButton.BUTTON_PRESS buttonPress );
}
