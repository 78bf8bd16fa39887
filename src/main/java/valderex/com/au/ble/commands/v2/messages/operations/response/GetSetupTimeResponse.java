/*
 * Reads the setup time reply: after the operation code comes an eight-byte little-endian long,
 * which is kept as mTimestamp.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

public class GetSetupTimeResponse extends DashV2Message {
    public static final Operation MY_OPERATION = Operation.GET_SETUP_TIME;
    public final long mTimestamp;

    public GetSetupTimeResponse(byte[] bytes) {
        super(MY_OPERATION, bytes);
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // first Byte is the OpCode, already represented by Operation
        buf.get();
        // The reply needs at least nine bytes in all, or this throws BufferUnderflowException; any
        // bytes after the long are ignored.
        mTimestamp = buf.getLong();
    }

    @Override
    public String toString() {
        return "GetSetupTimeResponse{" +
                "Timestamp=" + mTimestamp +
                '}';
    }
}
