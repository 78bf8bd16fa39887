/*
 * Parses the reply that opens a changes upload: a status byte is matched against a two-value
 * OpStatus, then two unsigned 32-bit little-endian values give the fragment count and the changes
 * size. The full reply is 1 + 1 + 4 + 4 = 10 bytes.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

public class OpenPutChangesResponse extends DashV2Message {
    public static final Operation MY_OPERATION = Operation.OPEN_PUT_CHANGES;
    public final long mNumberOfFragments;
    public final long mChangesSize;
    public final OpStatus mOpStatus;

    public final int mOpStatusCode;

    public OpenPutChangesResponse(byte[] bytes) {
        super(MY_OPERATION, bytes);
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // first Byte is the OpCode, already represented by Operation
        buf.get();
        // The status byte is read signed; any code other than 0 or 1 leaves mOpStatus null while
        // mOpStatusCode keeps the raw value.
        this.mOpStatusCode = buf.get();
        int code = mOpStatusCode;

        OpStatus status = null;
        for (OpStatus opstatus : OpenPutChangesResponse.OpStatus.values()) {
            if (opstatus.mCode == code) {
                status = opstatus;
                break;
            }
        }
        mOpStatus = status;
        // The mask reads each int as unsigned, so a count sent as FF FF FF FF becomes 4294967295;
        // a reply shorter than ten bytes throws BufferUnderflowException.
        mNumberOfFragments = buf.getInt() & 0xffffffffL;
        mChangesSize = buf.getInt() & 0xffffffffL;
    }

    @Override
    public String toString() {
        return "OpenPutChangesResponse{" +
                "OpStatus=" + mOpStatus + '(' + mOpStatusCode + ')' +
                ", NumberOfFragments=" + mNumberOfFragments +
                ", ChangesSize=" + mChangesSize +
                '}';
    }

    /**
     * Only two codes are defined, so every status other than 0 and 1 is unmatched.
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
