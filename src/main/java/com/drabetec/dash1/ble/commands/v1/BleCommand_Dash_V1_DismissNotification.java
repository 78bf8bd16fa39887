/*
 * Sends the fixed three-byte command [1, 1, 0x13] with no extra frames; the reply is a boolean
 * status for op 0x13.
 */
package com.drabetec.dash1.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_DismissNotification extends AbstractBleCommand_Dash_V1_Boolean {

	public BleCommand_Dash_V1_DismissNotification() {
		super(new byte[] { 0x01, ArrayUtils.uint8(1), 0x13 }, 0x13);
		String.format("dismiss toast");
	}

	@Override
	public String toString() {
		return "dismiss toast";
	}

}
