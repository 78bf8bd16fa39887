package com.drabetec.dash1.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_Chatts extends AbstractBleCommand_Dash_V1_Boolean {
    public final String toString;

	/**
	 * The layout is [1, len, 11, timeout, text...]; len counts op, text and timeout, so "hi" gives
	 * len 4. The timeout is packed into one byte. Sizes use the encoded byte count of the text.
	 */
	public static byte[][] getPayload(String str, int timeoutMs) {
		byte[] strBytes = str.getBytes();
		byte[] payload = new byte[4 + strBytes.length];
		payload[0] = 1;
		payload[1] = ArrayUtils.uint8(1 + strBytes.length + 1);// op Code + string + timeout byte
		payload[2] = 11;
		payload[3] = ArrayUtils.uint8(timeoutMs);
		for (int i = 0; i < strBytes.length; i++) {
			payload[i + 4] = strBytes[i];
		}
		return frame(payload);
	}

	public BleCommand_Dash_V1_Chatts(String ttsToSpeak, int timeoutMs) {
		// The payload is built twice; the first frame is the command and the remaining frames
		// become extras.
		super(BleCommand_Dash_V1_Chatts.getPayload(ttsToSpeak, timeoutMs)[0], 11);
		toString = String.format("chatt %s %d", ttsToSpeak, timeoutMs);
		String.format("%s", toString);
		byte[][] payloads = BleCommand_Dash_V1_Chatts.getPayload(ttsToSpeak, timeoutMs);
		for (int i = 1; i < payloads.length; i++) {
			extras.add(payloads[i]);
		}
	}

    @Override
    public String toString() {
        return toString;
    }
}
