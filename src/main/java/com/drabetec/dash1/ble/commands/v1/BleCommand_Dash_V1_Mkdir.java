package com.drabetec.dash1.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_Mkdir extends AbstractBleCommand_Dash_V1_Boolean {
	/**
	 * Builds a single frame with no splitting, so a name longer than 17 bytes gives a payload over
	 * the 20-byte frame size.
	 */
	private static byte[] buildPayload(String dir) {
		byte[] nameBytes = dir.getBytes();
		byte[] payload = new byte[3 + nameBytes.length];
		payload[0] = 1;
		payload[1] = ArrayUtils.uint8(1 + nameBytes.length);
		payload[2] = 9;
		for (int i = 0; i < nameBytes.length; i++) {
			payload[3 + i] = nameBytes[i];
		}
		return payload;
	}

	public BleCommand_Dash_V1_Mkdir(String dir) {
		super(buildPayload(dir), 0x09);
		String.format("mkdir %s", dir);

	}

}
