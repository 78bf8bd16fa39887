/*
 * Builds the fixed three-byte command 0x01, 1, 13 and passes it with 13 to the boolean-result base
 * class; toString gives "reset".
 */
package com.drabetec.dash1.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_Reset extends AbstractBleCommand_Dash_V1_Boolean {

	private static final byte[] bytes() {
		return new byte[] {
		ArrayUtils.uint8(0x01),
		ArrayUtils.uint8(1),
		ArrayUtils.uint8(13),
		};
	}	

	public BleCommand_Dash_V1_Reset() {
		super(bytes(),13);
		String.format(this.toString());
	}

	@Override
	public String toString() {
		return "reset";
	}

}
