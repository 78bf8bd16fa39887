/*
 * Asks the device to open a file for writing, identified by parent id, file id and name, and
 * reduces the reply to a Boolean result. onCommandFinished ignores replies for any operation other
 * than OPEN_PUT_FILE and leaves result unassigned for them. A reply with no mapped status, or with
 * any status but the enum's first, gives false.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.request.OpenPutFileRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.OpenPutFileResponse;

public class OpenPutFileDashV2Command extends DashV2CommandWithResponse<Boolean> {

    private static final String TAG = "OpenPutFileDashV2Command";

    public OpenPutFileDashV2Command(long parentId, long fileId, String fileName, int transferCount) throws IOException {
        super(new OpenPutFileRequest(parentId, fileId, fileName), transferCount);
    }

    @Override
    public void onCommandFinished(DashV2Message response) {
        final Operation responseOperation = response.mOperation;
        if (responseOperation != Operation.OPEN_PUT_FILE) {
            Log.w(TAG, "onCommandFinished: Unexpected result operation: " + responseOperation);
            return;
        }

        // The OPEN_PUT_FILE check just above guards this cast.
        final OpenPutFileResponse openPutFileResponse = (OpenPutFileResponse) response;
        final OpenPutFileResponse.OpStatus status = openPutFileResponse.mOpStatus;
        if (status == null) {
            Log.w(TAG, "onCommandFinished: Unknown response status: " + openPutFileResponse.mOpStatusCode);
            result = false;
        } else {
            // The first status is the only successful one
            switch (status.ordinal()) {
                // Success is matched by ordinal, so it depends on the order of constants in
                // OpStatus.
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
