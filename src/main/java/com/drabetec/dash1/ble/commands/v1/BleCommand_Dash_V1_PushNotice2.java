/*
 * Sends a text notice with a timeout and a swipe level, shortening long text first; the reply is a
 * boolean status for op 18.
 */
package com.drabetec.dash1.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_PushNotice2 extends AbstractBleCommand_Dash_V1_Boolean {
	/**
	 * Text over 100 bytes is cut to at most 90 characters and 90 bytes plus " ...". The layout is [1, len, 18, timeout,
	 * swipe lo/hi, textLen, text...] with len = 5 + text bytes.
	 */
	public static byte[][] getPayload(int timeoutSec, int targetSwipeLevel, String str) {
		if (str.getBytes().length > 100) {
			int end = Math.min(90, str.length());
			// end falls from min(90, length) until the prefix encodes to at most 90 bytes; e.g. 60
			// two-byte characters (120 bytes) stop at 45 characters and 90 bytes, giving 94 bytes
			// with " ...".
			while (str.substring(0, end).getBytes().length > 90)
				end--;
			str = str.substring(0, end) + " ...";
		}
		byte[] payload = new byte[7 + str.getBytes().length];
		payload[0] = 1;
		payload[1] = ArrayUtils.uint8(5 + str.getBytes().length);
		payload[2] = 18;
		payload[3] = ArrayUtils.uint8(timeoutSec);
		payload[4] = ArrayUtils.uint16(targetSwipeLevel)[0];
		payload[5] = ArrayUtils.uint16(targetSwipeLevel)[1];
		// The length byte and len both use the final encoded text, so text of exactly 100 bytes
		// stays whole and gives len 105.
		payload[6] = ArrayUtils.uint8(str.getBytes().length);
		byte[] strBytes = str.getBytes();
		for (int i = 0; i < strBytes.length; i++) {
			payload[i + 7] = strBytes[i];
		}
		return AbstractBleCommand_Dash_V1.frame(payload);
	}

	public BleCommand_Dash_V1_PushNotice2(int secondsDelay, int targetSwipeLevel,String str) {
		// secondsDelay becomes the timeout byte.
		super(getPayload(secondsDelay, targetSwipeLevel,str)[0], 18);
		String.format("toast %s", str);
		byte[][] payloads = getPayload(secondsDelay, targetSwipeLevel,str);
		for (int i = 1; i < payloads.length; i++) {
			extras.add(payloads[i]);
		}
	}
}
