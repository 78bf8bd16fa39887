/*
 * Sends [1, 3, 0x11, button, press] and expects a boolean status for op 0x11.
 */
package com.drabetec.dash1.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_PushButton extends AbstractBleCommand_Dash_V1_Boolean {
    public final String toString;

	/**
	 * Ordinals are the bytes sent, so reordering constants changes the wire values; e.g. select
	 * with shortpress gives 3 and 1.
	 */
	public enum BUTTONS {
		none, forward, back, select, lapreturn, startstop;
	}

	public enum BUTTON_PRESS {
		none, shortpress, longpress;
	}

	public BleCommand_Dash_V1_PushButton(BUTTONS button, BUTTON_PRESS press) {
		super(new byte[] { 0x01, ArrayUtils.uint8(3), 0x11, ArrayUtils.uint8(button.ordinal()), ArrayUtils.uint8(press.ordinal()) }, 0x11);
		toString = String.format("push button %s %s", button, press);
		String.format(toString);
	}

	@Override
	public String toString() {
		return toString;
	}
}
