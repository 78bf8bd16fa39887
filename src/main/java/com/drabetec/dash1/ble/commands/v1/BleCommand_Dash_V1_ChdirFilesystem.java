/*
 * Builds the change-directory command, op 1, as [1, len, 1, path bytes], where len is 1 plus the
 * path length in the platform default charset, so "/a" gives [1, 3, 1, '/', 'a'].
 */
package com.drabetec.dash1.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_ChdirFilesystem extends AbstractBleCommand_Dash_V1_Boolean {
    public final String dir;

	public static byte[][] getPayload(String str) {
		byte[] strBytes = str.getBytes();
		byte[] payload = new byte[3 + strBytes.length];
		payload[0] = 1;
		payload[1] = ArrayUtils.uint8(1 + strBytes.length);
		payload[2] = 1;
		for (int i = 0; i < strBytes.length; i++) {
			payload[i + 3] = strBytes[i];
		}
		return frame(payload);
	}

    public BleCommand_Dash_V1_ChdirFilesystem(String dir) {
        // The payload is built twice: frame 0 goes to the base constructor, and frames from index
        // 1 go into extras below.
        super(BleCommand_Dash_V1_ChdirFilesystem.getPayload(dir)[0], 1);
		String.format("cd '%s'", dir);
		this.dir = dir;
		byte[][] payloads = BleCommand_Dash_V1_ChdirFilesystem.getPayload(dir);
		for (int i = 1; i < payloads.length; i++) {
			extras.add(payloads[i]);
		}
    }

    @Override
    public String toString() {
        return "cd " + dir;
    }

}
