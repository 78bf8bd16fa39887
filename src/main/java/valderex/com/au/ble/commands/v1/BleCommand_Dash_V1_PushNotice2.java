/*
 * Shows a notice on the dash with op 18, carrying an id, a timeout in milliseconds and the text,
 * shortened when it is long.
 */
package valderex.com.au.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_PushNotice2 extends AbstractBleCommand_Dash_V1_Boolean {

    public BleCommand_Dash_V1_PushNotice2(final int id, final int timeoutms, String text) {
        super(getPayload(id, timeoutms, text)[0], 18);
        String.format("toast %s", text);
        final byte[][] bytes = getPayload(id, timeoutms, text);
        for (int i = 1; i < bytes.length; i++) {
            extras.add(bytes[i]);
        }
    }

    public static byte[][] getPayload(int id, int timeoutms, String message) {
        // Messages over 100 bytes are cut to at most 90 chars plus " ...", within 100 bytes.
        if (message.getBytes().length > 100) {
            int end = Math.min(90, message.length());
            // Multi-byte characters can push 90 chars past 100 bytes, so end shrinks until the
            // encoded text fits; 200 ASCII chars stop at 90, giving 94 bytes.
            while (end > 0 && (message.substring(0, end) + " ...").getBytes().length > 100) {
                end--;
            }
            message = message.substring(0, end) + " ...";
        }
        int msgLen = message.getBytes().length;
        byte[] data = new byte[7 + msgLen];
        data[0] = 0x01;
        // Length counts op, id, two timeout bytes, the text-length byte and the text: "hi" gives 7
        // in a 9-byte buffer.
        data[1] = ArrayUtils.uint8(5 + msgLen);
        data[2] = 18; // toast op
        data[3] = ArrayUtils.uint8(id);
        data[4] = ArrayUtils.uint16(timeoutms)[0];
        data[5] = ArrayUtils.uint16(timeoutms)[1];
        data[6] = ArrayUtils.uint8(msgLen);
        byte[] textBytes = message.getBytes();
        for (int i = 0; i < textBytes.length; i++) {
            data[7 + i] = textBytes[i];
        }
        return frame(data);
    }

}
