/*
 * Parses the reply that opens a file upload. A status byte comes first, then the fragment count
 * and file size as unsigned 32-bit little-endian values, then a file name filling the rest except
 * one trailing byte. The status is stored both raw and as this class's own two-value OpStatus.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

public class OpenPutFileResponse extends DashV2Message {
    public static final Operation MY_OPERATION = Operation.OPEN_PUT_FILE;
    public final long mNumberOfFragments;
    public final long mFileSize;
    public final String mFilename;
    public final OpenPutFileResponse.OpStatus mOpStatus;

    public final int mOpStatusCode;

    public OpenPutFileResponse(byte[] bytes) {
        super(MY_OPERATION, bytes);
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // first Byte is the OpCode, already represented by Operation
        buf.get();
        // The status byte is read signed; any code other than 0 or 1 leaves mOpStatus null.
        this.mOpStatusCode = buf.get();
        int code = mOpStatusCode;

        OpenPutFileResponse.OpStatus status = null;
        for (OpenPutFileResponse.OpStatus opstatus : OpenPutFileResponse.OpStatus.values()) {
            if (opstatus.mCode == code) {
                status = opstatus;
                break;
            }
        }
        mOpStatus = status;
        // Masking with 0xffffffffL keeps each value unsigned: bytes FF FF FF FF give 4294967295.
        mNumberOfFragments = buf.getInt() & 0xffffffffL;
        mFileSize = buf.getInt() & 0xffffffffL;
        // The header takes 10 bytes; a 15-byte reply leaves 5, so the name is 4 bytes. A reply of
        // exactly 10 bytes gives a size of -1 and throws NegativeArraySizeException.
        byte[] strBytes = new byte[buf.remaining() - 1];
        buf.get(strBytes, 0, strBytes.length);
        mFilename = new String(strBytes, STRING_ENCODING);
    }

    @Override
    public String toString() {
        return "OpenPutFileResponse{" +
                "OpStatus=" + mOpStatus + '(' + mOpStatusCode + ')' +
                ", NumberOfFragments=" + mNumberOfFragments +
                ", FileSize=" + mFileSize +
                ", Filename='" + mFilename + '\'' +
                '}';
    }

    /**
     * Only READY and INTERNAL_ERROR are defined; every other status code stays unmatched.
     */
    public enum OpStatus {
        READY(0),
        INTERNAL_ERROR(1);

        public final int mCode;

        OpStatus(int code) {
            this.mCode = code;
        }
    }
}
