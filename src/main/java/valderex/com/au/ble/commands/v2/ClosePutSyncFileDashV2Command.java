/*
 * Sends a close-put-file request built from the caller's opCode and transaction txId, then maps
 * the CLOSE_PUT_FILE reply to a Boolean result.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.request.ClosePutFileRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.ClosePutFileResponse;

public class ClosePutSyncFileDashV2Command extends DashV2CommandWithResponse<Boolean> {
    public ClosePutSyncFileDashV2Command(long txId, ClosePutFileRequest.OpCode opCode, int maxPacketSize) throws IOException {
        super(new ClosePutFileRequest(opCode, txId), maxPacketSize);
    }

    @Override
    public void onCommandFinished(final DashV2Message message) {
        // Replies for other operations are logged and ignored without touching result.
        if (message.mOperation != Operation.CLOSE_PUT_FILE) {
            Log.w("ClosePutSyncFileDashV2Command",
                    "onCommandFinished: Unexpected result operation: " + message.mOperation);
            return;
        }

        ClosePutFileResponse response = (ClosePutFileResponse) message;
        // An unmapped status code leaves mOpResult null; it is treated as failure and the numeric
        // code goes to the log.
        if (response.mOpResult == null) {
            result = false;
            Log.w("ClosePutSyncFileDashV2Command",
                    "onCommandFinished: Unknown response status: " + response.mOpResultCode);
            return;
        }

        // The first result value stands for success
        if (response.mOpResult.ordinal() == 0) {
            result = true;
        } else {
            // Any recognised status other than the first is an error and is logged by name.
            result = false;
            Log.w("ClosePutSyncFileDashV2Command",
                    "onCommandFinished: Error response: " + (response.mOpResult));
        }
    }
}
