/*
 * Builds the make-directory command, op 9, whose reply is a boolean status.
 */
package com.drabetec.dash1.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_Mkdir extends AbstractBleCommand_Dash_V1_Boolean {
	/**
	 * The layout is [1, len, 9, name...], split into 20-byte frames as the other path commands are.
	 */
	private static byte[][] buildPayload(String dir) {
		byte[] nameBytes = dir.getBytes();
		byte[] payload = new byte[3 + nameBytes.length];
		payload[0] = 1;
		payload[1] = ArrayUtils.uint8(1 + nameBytes.length);
		payload[2] = 9;
		for (int i = 0; i < nameBytes.length; i++) {
			payload[3 + i] = nameBytes[i];
		}
		return frame(payload);
	}

	public BleCommand_Dash_V1_Mkdir(String dir) {
		// buildPayload runs twice, measuring the name in the platform default charset; frame 0
		// feeds the base constructor and later frames go into extras.
		super(buildPayload(dir)[0], 0x09);
		String.format("mkdir %s", dir);
		byte[][] payloads = buildPayload(dir);
		for (int i = 1; i < payloads.length; i++) {
			extras.add(payloads[i]);
		}
	}

}
