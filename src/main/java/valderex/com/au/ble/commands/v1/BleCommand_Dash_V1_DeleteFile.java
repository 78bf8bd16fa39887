package valderex.com.au.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_DeleteFile extends AbstractBleCommand_Dash_V1_Boolean {
    public final String toString;

    public BleCommand_Dash_V1_DeleteFile(String fileName) {
        // Op 5. Any frames after the first 20 bytes become extras.
        super(getPayload(fileName)[0], 5);
        toString = "rm " + fileName;
        String.format("%s", toString);
        final byte[][] bytes = getPayload(fileName);
        for (int i = 1; i < bytes.length; i++) {
            extras.add(bytes[i]);
        }
    }

    @Override
    public String toString() {
        return toString;
    }

    public static byte[][] getPayload(String fileName) {
        // The length byte counts the op byte plus the name, so "a.txt" gives 6. The buffer is
        // sized by the encoded byte count of the name.
        byte[] textBytes = fileName.getBytes();
        byte[] data = new byte[3 + textBytes.length];
        data[0] = 0x01;
        data[1] = ArrayUtils.uint8(1 + textBytes.length);
        data[2] = 5; // rm file op
        for (int i = 0; i < textBytes.length; i++) {
            data[3 + i] = textBytes[i];
        }
        return frame(data);
    }
}
