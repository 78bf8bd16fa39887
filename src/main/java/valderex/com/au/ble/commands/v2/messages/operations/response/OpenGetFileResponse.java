/*
 * Parses the reply that opens a file download. A status byte comes first, then three unsigned
 * 32-bit little-endian values for fragment count, data size and CRC, then a file name in the
 * remaining bytes minus one trailing byte. The status enum belongs to this class, with eight codes
 * from 0 to 7.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

public class OpenGetFileResponse extends DashV2Message {
    public static final Operation MY_OPERATION = Operation.OPEN_GET_FILE;
    public final long mTotalFragments;
    public final long mTotalDataSize;
    public final long mCrc32;
    public final String mFilename;
    public final OpenGetFileResponse.OpStatus mOpStatus;

    public final int mOpStatusCode;

    public OpenGetFileResponse(byte[] bytes) {
        super(MY_OPERATION, bytes);
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // first Byte is the OpCode, already represented by Operation
        buf.get();
        // The status byte is read signed; any code outside 0 to 7 leaves mOpStatus null while
        // mOpStatusCode keeps the raw value.
        this.mOpStatusCode = buf.get();
        int code = mOpStatusCode;

        OpenGetFileResponse.OpStatus status = null;
        for (OpenGetFileResponse.OpStatus opstatus : OpenGetFileResponse.OpStatus.values()) {
            if (opstatus.mCode == code) {
                status = opstatus;
                break;
            }
        }
        mOpStatus = status;
        // The mask turns each signed int into its unsigned value, so FF FF FF FF reads as
        // 4294967295.
        mTotalFragments = buf.getInt() & 0xffffffffL;
        mTotalDataSize = buf.getInt() & 0xffffffffL;
        mCrc32 = buf.getInt() & 0xffffffffL;
        // The header takes 14 bytes; a 20-byte reply leaves 6, so the name is 5 bytes and the last
        // one is skipped. A reply of exactly 14 bytes gives a size of -1, and the array allocation
        // throws NegativeArraySizeException.
        byte[] strBytes = new byte[buf.remaining() - 1];
        buf.get(strBytes, 0, strBytes.length);
        mFilename = new String(strBytes, STRING_ENCODING);
    }

    @Override
    public String toString() {
        return "OpenGetFileResponse{" +
                "OpStatus=" + mOpStatus + '(' + mOpStatusCode + ')' +
                ", TotalFragments=" + mTotalFragments +
                ", TotalDataSize=" + mTotalDataSize +
                ", Crc32=" + mCrc32 +
                ", Filename='" + mFilename + '\'' +
                '}';
    }

    public enum OpStatus {

        READY(0),
        ERROR_FILE_NOT_FOUND(1),
        ALL_SENT(2),
        ERROR_FILE_NOT_EXISTS(3),
        ERROR_PATH_IS_DIRECTORY(4),
        ERROR_INVALID_STATE(5),
        ERROR_FILE_TOO_LARGE(6),
        ERROR_TRANSFER_ABORTED(7);

        public final int mCode;

        OpStatus(int code) {
            this.mCode = code;
        }
    }
}
