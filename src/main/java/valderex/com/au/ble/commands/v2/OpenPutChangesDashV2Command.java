/*
 * Sends a request to open a put-changes transfer, carrying the total size and a transfer number,
 * and turns the device's reply into a Boolean result. onCommandFinished first checks that the
 * reply is for OPEN_PUT_CHANGES, then casts it and maps its status. Only the first constant of the
 * status enum yields true; a null status or any other status yields false. A reply for a different
 * operation returns early without assigning result.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.request.OpenPutChangesRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.OpenPutChangesResponse;

public class OpenPutChangesDashV2Command extends DashV2CommandWithResponse<Boolean> {

    private static final String TAG = "OpenPutChangesDashV2Command";

    public OpenPutChangesDashV2Command(long totalSize, long fileTransferNumber, int transferCount) throws IOException {
        super(new OpenPutChangesRequest(totalSize, fileTransferNumber), transferCount);

    }

    @Override public void onCommandFinished(DashV2Message response) {

        final Operation responseOperation = response.mOperation;
        if (responseOperation != Operation.OPEN_PUT_CHANGES) {
            Log.w(TAG, "onCommandFinished: Unexpected result operation: " + responseOperation);
            return;
        }

        // The operation check above is what guards this cast to the put-changes reply type.
        final OpenPutChangesResponse openPutChangesResponse = (OpenPutChangesResponse) response;
        final OpenPutChangesResponse.OpStatus status = openPutChangesResponse.mOpStatus;
        // A status that could not be mapped is logged with its raw code and counted as failure.
        if (status == null) {
            Log.w(TAG, "onCommandFinished: Unknown response status: " + openPutChangesResponse.mOpStatusCode);
            result = false;
        } else {
            // The first status is the only successful one
            switch (status.ordinal()) {
                // Success is chosen by enum position, so reordering OpStatus would change which
                // status counts as success.
                case 0:
                    result = true;
                    break;

                default:
                    // Treat all these errors as the same...
                    Log.w(TAG, "onCommandFinished: Error response: " + status);
                    result = false;
            }
        }
    }
}
