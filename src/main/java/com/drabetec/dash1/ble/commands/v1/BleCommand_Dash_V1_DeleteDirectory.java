/*
 * Builds the remove-directory command, op 10, as [1, len, 10, name bytes], where len is 1 plus the
 * encoded name length, e.g. "x" gives [1, 2, 10, 'x']; the reply is a boolean status.
 */
package com.drabetec.dash1.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_DeleteDirectory extends AbstractBleCommand_Dash_V1_Boolean {
    public final String toString;

	public static byte[][] getPayload(String str) {
		byte[] strBytes = str.getBytes();
		byte[] payload = new byte[3 + strBytes.length];
		payload[0] = 1;
		payload[1] = ArrayUtils.uint8(1 + strBytes.length);
		payload[2] = 10;
		for (int i = 0; i < strBytes.length; i++) {
			payload[i + 3] = strBytes[i];
		}
		return frame(payload);
	}

	public BleCommand_Dash_V1_DeleteDirectory(String folderName) {
		super(BleCommand_Dash_V1_DeleteDirectory.getPayload(folderName)[0], 10);
		// Same "rm name" text as BleCommand_Dash_V1_DeleteFile, so toString cannot tell the two
		// apart.
		toString = "rm " + folderName;
		String.format("%s", toString);
		byte[][] payloads = BleCommand_Dash_V1_DeleteDirectory.getPayload(folderName);
		for (int i = 1; i < payloads.length; i++) {
			extras.add(payloads[i]);
		}
	}

    @Override
    public String toString() {
        return toString;
    }

}
