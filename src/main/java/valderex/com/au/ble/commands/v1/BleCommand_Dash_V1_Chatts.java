package valderex.com.au.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_Chatts extends AbstractBleCommand_Dash_V1_Boolean {
    public final String toString;

    public BleCommand_Dash_V1_Chatts(final String text, int timeoutS) {
        // Only the first frame goes to the superclass. The rest are queued as extras, so the
        // payload is built twice.
        super(getPayload(text, timeoutS)[0], 11);
        toString = String.format("chatt %s %d", text, timeoutS);
        String.format("%s", toString);
        final byte[][] bytes = getPayload(text, timeoutS);
        for (int i = 1; i < bytes.length; i++) {
            extras.add(bytes[i]);
        }
    }

    public static byte[][] getPayload(String text, int timeoutS) {
        // The layout is version, length, op, timeout, then the text. The length byte counts the
        // op, the timeout and the text, so "hi" gives 4. Sizes use the encoded byte count, so
        // multi-byte text fits the buffer.
        byte[] textBytes = text.getBytes();
        byte[] data = new byte[4 + textBytes.length];
        data[0] = 0x01;
        data[1] = ArrayUtils.uint8(1 + textBytes.length + 1);
        data[2] = 11; // chatt op
        data[3] = ArrayUtils.uint8(timeoutS);
        for (int i = 0; i < textBytes.length; i++) {
            data[4 + i] = textBytes[i];
        }
        return frame(data);
    }

    @Override
    public String toString() {
        return toString;
    }
}
