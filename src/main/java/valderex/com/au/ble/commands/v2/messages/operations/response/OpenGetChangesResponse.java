/*
 * Parses the reply that opens a changes download. A status byte comes first, then three unsigned
 * 32-bit values for fragment count, data size and CRC, and a 64-bit sequence number, all
 * little-endian. The status is kept both raw and as OpStatus, and the unsigned values are widened
 * into longs.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

public class OpenGetChangesResponse extends DashV2Message {
    public static final Operation MY_OPERATION = Operation.OPEN_GET_CHANGES;
    public final long mTotalFragments;
    public final long mTotalDataSize;
    public final long mCrc32;
    public final long mSequenceNumber;
    public final OpStatus mOpStatus;

    public final int mOpStatusCode;

    public OpenGetChangesResponse(byte[] bytes) {
        super(MY_OPERATION, bytes);
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // first Byte is the OpCode, already represented by Operation
        buf.get();
        // The status byte is read signed; a code outside 0 to 2, including any byte of 0x80 or
        // above, leaves mOpStatus null.
        this.mOpStatusCode = buf.get();
        int code = mOpStatusCode;

        OpStatus status = null;
        for (OpStatus opstatus : OpStatus.values()) {
            if (opstatus.mCode == code) {
                status = opstatus;
                break;
            }
        }
        mOpStatus = status;
        // Masking with 0xffffffffL reads the int as unsigned: bytes FF FF FF FF give 4294967295
        // rather than -1. These reads follow wire order, so their sequence must match the layout.
        mTotalFragments = buf.getInt() & 0xffffffffL;
        mTotalDataSize = buf.getInt() & 0xffffffffL;
        mCrc32 = buf.getInt() & 0xffffffffL;
        // The sequence number is a signed long with no masking; the full reply needs 1 + 1 + 4 + 4
        // + 4 + 8 = 22 bytes, and fewer throws BufferUnderflowException.
        mSequenceNumber = buf.getLong();
    }

    @Override
    public String toString() {
        return "OpenGetChangesResponse{" +
                "OpStatusCode=" + mOpStatusCode +
                ", OpStatus=" + mOpStatus +
                ", TotalFragments=" + mTotalFragments +
                ", TotalDataSize=" + mTotalDataSize +
                ", Crc32=" + mCrc32 +
                ", SequenceNumber=" + mSequenceNumber +
                '}';
    }

    public enum OpStatus {

        READY(0),
        INTERNAL_ERROR(1),
        ALL_SENT(2);

        public final int mCode;

        OpStatus(int code) {
            this.mCode = code;
        }
    }
}
