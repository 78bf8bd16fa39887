/*
 * Wraps a message whose operation could not be matched, passing a null operation to the superclass
 * and printing only the inherited hex form.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

/**
 * A message from the Headunit with no known operation.
 */
public class UnknownMessage extends DashV2Message {

    /**
     * Null, so anything reading the operation of this message gets null rather than a constant.
     */
    public static final Operation MY_OPERATION = null;

    public UnknownMessage(byte[] message) {
        super(MY_OPERATION, message);

    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UnknownMessage{");
        sb.append(mHexString).append('}');
        return sb.toString();
    }

}
