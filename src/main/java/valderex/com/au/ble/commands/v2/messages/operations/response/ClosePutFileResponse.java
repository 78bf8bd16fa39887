/*
 * Parses the reply that closes a file upload: the byte after the operation code is a result code,
 * stored raw and as this class's own OpResult. Code 3 here means DATA_DELETED, not the
 * INVALID_STATE used by ClosePutChangesResponse.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

public class ClosePutFileResponse extends DashV2Message {
    public static final Operation MY_OPERATION = Operation.CLOSE_PUT_FILE;

    public final ClosePutFileResponse.OpResult mOpResult;
    public final int mOpResultCode;

    public ClosePutFileResponse(byte[] bytes) {
        super(MY_OPERATION, bytes);
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // first Byte is the OpCode, already represented by Operation
        buf.get();
        // The byte is read signed, so values of 0x80 and above become negative and match nothing;
        // fewer than two bytes throws BufferUnderflowException.
        this.mOpResultCode = buf.get();
        int opResult = mOpResultCode;

        OpResult result = null;
        // No match leaves mOpResult null while mOpResultCode still holds the raw value.
        for (OpResult opResultMember : OpResult.values()) {
            if (opResultMember.mCode == opResult) {
                result = opResultMember;
                break;
            }
        }
        mOpResult = result;
    }

    @Override
    public String toString() {
        return "ClosePutFileResponse{" +
                "OpResult=" + mOpResult + '(' + mOpResultCode + ')' +
                '}';
    }

    public enum OpResult {
        SUCCESS(0),
        INVALID_CRC(1),
        INVALID_SIZE(2),
        DATA_DELETED(3);

        public final int mCode;

        OpResult(int code) {
            this.mCode = code;
        }
    }
}
