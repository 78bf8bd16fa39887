/*
 * Shared encoder for transfer-get requests: each subclass passes its own operation plus a from and
 * a to fragment index, and the constructor packs them into a nine-byte little-endian payload
 * before storing the range.
 */
package valderex.com.au.ble.commands.v2.messages.operations.request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

public abstract class TransferGetRequest extends DashV2Message implements DashV2Request {
    public final long mFragmentsRangeFrom;
    /**
     * Both range fields hold the long exactly as passed, even when the encoded int has lost its
     * high bits.
     */
    public final long mFragmentsRangeTo;

    public TransferGetRequest(Operation operation, long fragmentsRangeFrom, long fragmentsRangeTo) {
        super(operation, buildBytes(operation, fragmentsRangeFrom, fragmentsRangeTo));
        this.mFragmentsRangeFrom = fragmentsRangeFrom;
        this.mFragmentsRangeTo = fragmentsRangeTo;
    }

    private static byte[] buildBytes(Operation operation, long fragmentsRangeFrom, long fragmentsRangeTo) {
        // 1 + 4 + 4 = 9 bytes. Example: from 0 to 9 gives the operation byte, then 00 00 00 00,
        // then 09 00 00 00.
        final int capacity = Byte.BYTES + Integer.BYTES + Integer.BYTES;
        ByteBuffer buf = ByteBuffer.allocate(capacity);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) operation.mCode);
        // Narrowing to int keeps only the low 32 bits, so 4294967296 is sent as 0.
        buf.putInt((int) fragmentsRangeFrom);
        buf.putInt((int) fragmentsRangeTo);
        return buf.array();
    }
}
