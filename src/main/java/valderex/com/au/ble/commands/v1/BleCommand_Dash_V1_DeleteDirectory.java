package valderex.com.au.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_DeleteDirectory extends AbstractBleCommand_Dash_V1_Boolean {
    public final String toString;

    public BleCommand_Dash_V1_DeleteDirectory(String dir) {
        // Op 10. Frames after the first are sent as extras.
        super(getPayload(dir)[0], 10);
        toString = "rm " + dir;
        String.format("%s", toString);
        final byte[][] bytes = getPayload(dir);
        for (int i = 1; i < bytes.length; i++) {
            extras.add(bytes[i]);
        }
    }

    @Override
    public String toString() {
        return toString;
    }

    public static byte[][] getPayload(String dir) {
        // The length byte is 1 plus the dir length in encoded bytes, so "x" gives 2. Data is
        // sized from the encoded bytes, so multi-byte text fits.
        byte[] textBytes = dir.getBytes();
        byte[] data = new byte[3 + textBytes.length];
        data[0] = 0x01;
        data[1] = ArrayUtils.uint8(1 + textBytes.length);
        data[2] = 10; // rmdir op
        for (int i = 0; i < textBytes.length; i++) {
            data[3 + i] = textBytes[i];
        }
        return frame(data);
    }
}
