package valderex.com.au.ble.commands.v2;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.EndSerializationLongMessageFragment;
import valderex.com.au.ble.commands.v2.messages.operations.LongMessageFragment;
import valderex.com.au.ble.commands.v2.messages.operations.request.DashV2Request;

public abstract class DashV2CommandWithResponse<T> extends DashV2Command<T> {

    public final ByteArrayOutputStream mResponseData = new ByteArrayOutputStream();

    public DashV2CommandWithResponse(DashV2Request request, int maxPacketSize) throws IOException {
        super(request, maxPacketSize,true);
    }

    /**
     * Process long message fragment
     *
     * @param fragment data fragment from a dash.
     *
     * @return full message data assembled from fragments or <b>null</b> if not all fragments
     * are received yet.
     */
    public DashV2Message addFragment(LongMessageFragment fragment) {
        try {
            // Fragment data is appended in arrival order, and the indices are not checked.
            mResponseData.write(fragment.getFragmentData());
            DashV2Message message = null;
            if (fragment instanceof EndSerializationLongMessageFragment) {
                // Only the end fragment triggers decoding, and the buffer is then reset for the
                // next long message.
                message = CollectionUtils.decode(mResponseData.toByteArray());
                mResponseData.reset();
            }
            return message;
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not decode fragment data in " + fragment, e);
        }
    }

    @Override
    public boolean onCharacteristicChanged(T dummy, UUID characteristicUuid, byte[] data) {
        return onCharacteristicChanged(CollectionUtils.decode(data));
    }

    /**
     * @param message the received message or message fragment.
     *
     * @return <b>false</b> if fragmentation is not complete, <b>true</b> otherwise.
     */
    public boolean onCharacteristicChanged(DashV2Message message) {
        if (message.mOperation == Operation.LONG_MESSAGE_FRAGMENT) {
            // Add fragment and try to find if all fragments were assembled...
            message = addFragment((LongMessageFragment) message);
        }

        // Process message only if it was assembled
        if (message != null) {
            onCommandFinished(message);
        }

        return message != null;
    }

    /**
     * Method called when command result is received.
     *
     * @param message the result message.
     */
    public abstract void onCommandFinished(DashV2Message message);
}
