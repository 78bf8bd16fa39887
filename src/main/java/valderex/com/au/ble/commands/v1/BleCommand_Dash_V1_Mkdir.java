/*
 * Builds the mkdir request with op 9 from a directory name and sends any frames after the first as
 * data blobs; reply handling is inherited.
 */
package valderex.com.au.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_Mkdir extends AbstractBleCommand_Dash_V1_Boolean {
    public BleCommand_Dash_V1_Mkdir(String dirName) {
        // buildPayload runs twice; the first frame goes to super and the rest to extras.
        super(buildPayload(dirName)[0], 9);
        String.format("mkdir %s", dirName);
        final byte[][] bytes = buildPayload(dirName);
        for (int i = 1; i < bytes.length; i++) {
            extras.add(bytes[i]);
        }
    }

    /**
     * The length byte counts op plus encoded name, so "logs" gives 5 in a 7-byte buffer.
     */
    static byte[][] buildPayload(String dirName) {
        // Split into 20-byte frames: the first is the command, the rest become data blobs.
        byte[] dirBytes = dirName.getBytes();
        byte[] data = new byte[3+dirBytes.length];
        data[0] = 0x01;
        data[1] = ArrayUtils.uint8(1+dirBytes.length);
        data[2] = 9; // mkdir op
        for (int i = 0; i < dirBytes.length; i++) {
            data[3+i] = dirBytes[i];
        }
        return frame(data);
    }
}
