/*
 * Builds a four-byte command whose last byte is 1 when activate is true and 0 otherwise, and
 * passes it with 0 to the boolean-result base class.
 */
package com.drabetec.dash1.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_SetFilesystemMode extends AbstractBleCommand_Dash_V1_Boolean {

	private static final byte[] bytes(boolean activate) {
		return new byte[] {
		ArrayUtils.uint8(0x01),
		ArrayUtils.uint8(0x02),
		ArrayUtils.uint8(0x00),
		ArrayUtils.uint8(activate ? 1 : 0)
		};
	}	

	public BleCommand_Dash_V1_SetFilesystemMode(boolean activate) {
		super(bytes(activate),0);
	}

	@Override
	public String toString() {
		return "toggle fs mode";
	}

}
