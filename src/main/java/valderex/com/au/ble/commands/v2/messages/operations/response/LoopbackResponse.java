/*
 * Turns a loopback reply into text by decoding every byte after the operation code with the
 * inherited STRING_ENCODING.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import java.util.Arrays;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

public class LoopbackResponse extends DashV2Message {
    public static final Operation MY_OPERATION = Operation.LOOPBACK;
    public final String mPayload;

    public LoopbackResponse(byte[] bytes) {
        super(MY_OPERATION, bytes);
        // A one-byte array gives an empty payload; an empty array makes copyOfRange throw, because
        // its start of 1 is past the end of 0.
        byte[] payload = Arrays.copyOfRange(bytes, 1, bytes.length);
        mPayload = new String(payload, STRING_ENCODING);
    }

    @Override
    public String toString() {
        return "LoopbackRequestResponse{" +
                "Payload='" + mPayload + '\'' +
                '}';
    }
}
