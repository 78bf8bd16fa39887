package valderex.com.au.ble.commands.v1;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_Mkdir extends AbstractBleCommand_Dash_V1_Boolean {
    public BleCommand_Dash_V1_Mkdir(String dirName) {
        super(buildPayload(dirName), 9);
        String.format("mkdir %s", dirName);
    }

    static byte[] buildPayload(String dirName) {
        // The payload is not framed, so a name longer than 17 bytes exceeds one 20-byte frame.
        byte[] dirBytes = dirName.getBytes();
        byte[] data = new byte[3+dirBytes.length];
        data[0] = 0x01;
        data[1] = ArrayUtils.uint8(1+dirBytes.length);
        data[2] = 9; // mkdir op
        for (int i = 0; i < dirBytes.length; i++) {
            data[3+i] = dirBytes[i];
        }
        return data;
    }
}
