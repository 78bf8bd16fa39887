/*
 * Builds the chdir request (op 1) from a directory name and keeps the name for toString.
 */
package valderex.com.au.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_ChdirFilesystem extends AbstractBleCommand_Dash_V1_Boolean {
    public final String dir;

    public BleCommand_Dash_V1_ChdirFilesystem(String newDir) {
        // getPayload runs twice; its first frame goes to super and the rest become extras below.
        super(getPayload(newDir)[0], 1);
        String.format("cd '%s'", newDir);
        this.dir = newDir;
        final byte[][] bytes = getPayload(newDir);
        for (int i = 1; i < bytes.length; i++) {
            extras.add(bytes[i]);
        }
    }

    @Override
    public String toString() {
        return "cd " + dir;
    }

    /**
     * Layout is version 1, length, op 1, then the name in the platform default charset; the length
     * counts op and name, so "/a" gives 3 in a 5-byte buffer.
     */
    public static byte[][] getPayload(String newDir) {
        byte[] textBytes = newDir.getBytes();
        byte[] data = new byte[3 + textBytes.length];
        data[0] = 0x01;
        data[1] = ArrayUtils.uint8(1 + textBytes.length);
        data[2] = 1; // chdir op
        for (int i = 0; i < textBytes.length; i++) {
            data[3 + i] = textBytes[i];
        }
        return frame(data);
    }

}
