/*
 * Sends the fixed command [1, 1, 0x10]; the device answers with a boolean status.
 */
package com.drabetec.dash1.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_Reload extends AbstractBleCommand_Dash_V1_Boolean {

	public BleCommand_Dash_V1_Reload() {
		super(new byte[] { 0x01, ArrayUtils.uint8(1), 0x10 }, 0x10);
		String.format("reload");
	}

}
