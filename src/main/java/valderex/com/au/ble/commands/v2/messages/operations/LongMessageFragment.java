/*
 * Shared base for the middle and end fragments of long operation messages. It fixes the expected
 * opcode to LONG_MESSAGE_FRAGMENT, so DashV2Message rejects any other first byte.
 */
package valderex.com.au.ble.commands.v2.messages.operations;

import valderex.com.au.ble.commands.v2.Operation;

public abstract class LongMessageFragment extends DashV2Message {
    public static final Operation MY_OPERATION = Operation.LONG_MESSAGE_FRAGMENT;

    public LongMessageFragment(byte[] data) {
        super(MY_OPERATION, data);
    }

    @Override
    public String toString() {
        return "LongMessageFragment{" + mHexString + "}";
    }

    abstract public byte[] getFragmentData();
}
