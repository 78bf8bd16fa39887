/*
 * Base for operation messages, whose first byte is an opcode. The constructor reads that byte
 * unsigned, maps it through Operation.fromCode and throws when it differs from the expected
 * operation. Passing a null operation skips that check. STRING_ENCODING gives subclasses a shared
 * UTF-8 charset.
 */
package valderex.com.au.ble.commands.v2.messages.operations;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.Message;

public class DashV2Message extends Message {
    public static final Charset STRING_ENCODING = StandardCharsets.UTF_8;
    public final Operation mOperation;

    public DashV2Message(Operation operation, byte[] data) {
        super(data);
        mOperation = operation;
        // This check runs after super has already built the hex string from the empty array.
        if (data.length < 1) {
            throw new IllegalArgumentException("Empty message");
        }
        int opcodeInt = data[0] & 0xFF;
        Operation o = Operation.fromCode(opcodeInt);
        if (mOperation != null && mOperation != o) {
            String msg = "Wrong opcode for " + mOperation + ": "
                    + opcodeInt + " "
                    + String.format("0x%02X ", opcodeInt & 0xFF);
            throw new IllegalArgumentException("Wrong message type");
        }
    }

    @Override
    public String toString() {
        return "DashV2Message{" +
                mOperation +
                ":" +
                mHexString +
                '}';
    }
}
