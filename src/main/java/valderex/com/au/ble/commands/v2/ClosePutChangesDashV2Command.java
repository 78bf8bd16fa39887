/*
 * Sends an APPLY_CHANGES close request for transaction txId with the full-transfer flag, then
 * turns the device's CLOSE_PUT_CHANGES reply into a Boolean result.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.request.ClosePutChangesRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.ClosePutChangesResponse;

public class ClosePutChangesDashV2Command extends DashV2CommandWithResponse<Boolean> {
    public ClosePutChangesDashV2Command(final boolean fullTransfer, long txId, int maxPacketSize) throws IOException {
        super(new ClosePutChangesRequest(ClosePutChangesRequest.OpCode.APPLY_CHANGES, fullTransfer, txId),
                maxPacketSize);
    }

    @Override
    public void onCommandFinished(final DashV2Message message) {
        // A reply for any other operation is only logged, so result keeps whatever value it
        // already had.
        if (message.mOperation != Operation.CLOSE_PUT_CHANGES) {
            Log.w("ClosePutChangesDashV2Command",
                    "onCommandFinished: Unexpected result operation: " + message.mOperation);
            return;
        }

        ClosePutChangesResponse response = (ClosePutChangesResponse) message;
        // A null mOpResult means the raw status code matched no known value; that counts as
        // failure and the raw code is logged.
        if (response.mOpResult == null) {
            result = false;
            Log.w("ClosePutChangesDashV2Command",
                    "onCommandFinished: Unknown response status: " + response.mOpResultCode);
            return;
        }

        // The first result value stands for success
        if (response.mOpResult.ordinal() == 0) {
            result = true;
        } else {
            // Every known non-success status also yields false and is logged by name.
            result = false;
            Log.w("ClosePutChangesDashV2Command",
                    "onCommandFinished: Error response: " + (response.mOpResult));
        }
    }
}
