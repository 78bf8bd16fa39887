/*
 * Parses the reply that closes a changes upload: the byte after the operation code is a result
 * code. That code is kept raw and also matched against OpResult, and toString prints both so an
 * unmatched code stays visible.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

public class ClosePutChangesResponse extends DashV2Message {
    public static final Operation MY_OPERATION = Operation.CLOSE_PUT_CHANGES;
    public final OpResult mOpResult;
    public final int mOpResultCode;

    public ClosePutChangesResponse(byte[] bytes) {
        super(MY_OPERATION, bytes);
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // first Byte is the OpCode, already represented by Operation
        buf.get();
        // buf.get() is signed, so a wire byte of 0x80 or above turns negative and matches no
        // OpResult; an array shorter than two bytes throws BufferUnderflowException.
        this.mOpResultCode = buf.get();
        int opResultCode = mOpResultCode;

        OpResult result = null;
        // A linear search over the constants; a code with no match leaves mOpResult null, so
        // callers must check for null before switching on it.
        for (OpResult opResult : OpResult.values()) {
            if (opResult.mCode == opResultCode) {
                result = opResult;
                break;
            }
        }
        mOpResult = result;
    }

    @Override
    public String toString() {
        return "ClosePutChangesResponse{" +
                "OpResult=" + mOpResult + '(' + mOpResultCode + ')' +
                '}';
    }

    public enum OpResult {
        SUCCESS(0),
        INVALID_CRC(1),
        INVALID_SIZE(2),
        INVALID_STATE(3);

        public final int mCode;

        OpResult(int code) {
            this.mCode = code;
        }
    }
}
