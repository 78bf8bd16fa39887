/*
 * Builds the delete-file command, op 5, as [1, len, 5, name bytes], where len is 1 plus the
 * encoded name length, e.g. "a.txt" gives len 6; the reply is a boolean status.
 */
package com.drabetec.dash1.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_DeleteFile extends AbstractBleCommand_Dash_V1_Boolean {
    public final String toString;

	public static byte[][] getPayload(String filename) {
		byte[] strBytes = filename.getBytes();
		byte[] payload = new byte[3 + strBytes.length];
		payload[0] = 1;
		payload[1] = ArrayUtils.uint8(1 + strBytes.length);
		payload[2] = 5;
		for (int i = 0; i < strBytes.length; i++) {
			payload[i + 3] = strBytes[i];
		}
		return frame(payload);
	}

	public BleCommand_Dash_V1_DeleteFile(String filename) {
		// Frame 0 goes to the base constructor; frames from index 1 are added to extras below.
		super(BleCommand_Dash_V1_DeleteFile.getPayload(filename)[0], 5);
		toString = "rm " + filename;
		String.format("%s", toString);
		byte[][] payloads = BleCommand_Dash_V1_DeleteFile.getPayload(filename);
		for (int i = 1; i < payloads.length; i++) {
			extras.add(payloads[i]);
		}
	}

    @Override
    public String toString() {
        return toString;
    }
}
