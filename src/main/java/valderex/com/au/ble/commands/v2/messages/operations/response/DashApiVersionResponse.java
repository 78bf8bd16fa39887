/*
 * Parses the API version reply: two single-byte version numbers follow the operation code and are
 * also combined into a double. A database version string then fills the remaining bytes, except
 * for one trailing byte that is dropped.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

public class DashApiVersionResponse extends DashV2Message {
    public static final Operation MY_OPERATION = Operation.DASH_API_VERSION;

    public final int mBleApiMajorVersion;
    public final int mBleApiSubVersion;
    public final double mBleFullApiVersion;
    public final String mDbVersionString;

    public DashApiVersionResponse(byte[] bytes) {
        super(MY_OPERATION, bytes);
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // first Byte is the OpCode, already represented by Operation
        buf.get();

        // Both version bytes are read signed, so a value of 128 or above arrives negative.
        mBleApiMajorVersion = buf.get();
        mBleApiSubVersion = buf.get();
        // The double is parsed from the text major "." sub: major 2 and sub 5 give 2.5, sub 12
        // gives 2.12, and sub 10 gives 2.1.
        mBleFullApiVersion = Double.valueOf(mBleApiMajorVersion + "." + mBleApiSubVersion);

        // the rest is the database version string followed by one trailing byte

        final int dbVersionStringLength = buf.remaining() - 1;
        // Example: an 8-byte reply leaves 5 bytes after the three header bytes, so 4 are decoded
        // and the last is skipped. A 3- or 4-byte reply gives a length of -1 or 0 and an empty
        // string.
        if (dbVersionStringLength > 0) {
            byte[] strBytes = new byte[dbVersionStringLength];
            buf.get(strBytes, 0, strBytes.length);
            // Decoded with STRING_ENCODING, inherited from DashV2Message.
            mDbVersionString = new String(strBytes, STRING_ENCODING);
        } else {
            mDbVersionString = "";
        }
    }

    @Override
    public String toString() {
        return "DashApiVersionResponse{" +
                "BleApiMajorVersion=" + mBleApiMajorVersion +
                ", BleApiSubVersion=" + mBleApiSubVersion +
                ", BleApiFullVersion=" + mBleFullApiVersion +
                ", DBVersion=" + mDbVersionString +
                '}';
    }
}
