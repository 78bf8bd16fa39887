/*
 * Common parent of the start, middle and end event fragments; each subclass returns the payload
 * after its own header through getFragmentData.
 */
package valderex.com.au.ble.commands.v2.messages.events;

public abstract class LongEventMessageFragment extends DashV2EventMessage {
    public LongEventMessageFragment(byte[] data) {
        super(data);
    }

    @Override
    public String toString() {
        return "LongMessageFragment{" + mHexString + "}";
    }

    abstract public byte[] getFragmentData();
}
