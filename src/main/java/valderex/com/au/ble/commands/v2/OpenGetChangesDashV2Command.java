/*
 * Opens a transfer of changes made since a given version and describes it as a FileInfo. The
 * constructor builds an OpenGetChangesRequest from the version and the change type.
 * onCommandFinished accepts only OPEN_GET_CHANGES replies and reads the response status. Only the
 * status at position 0 fills result, with the fragment count, data size and CRC32.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.request.OpenGetChangesRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.OpenGetChangesResponse;

public class OpenGetChangesDashV2Command extends DashV2CommandWithResponse<FileInfo> {

    private static final String LOG_TAG = "OpenGetChangesDashV2Command";

    public OpenGetChangesDashV2Command(long version, ChangesType type, int timeoutMs) throws IOException {
        super(new OpenGetChangesRequest(version, type), timeoutMs);
    }

    @Override public void onCommandFinished(DashV2Message response) {
        Operation operation = response.mOperation;
        if (operation != Operation.OPEN_GET_CHANGES) {
            Log.w(LOG_TAG, "onCommandFinished: Unexpected result operation: " + operation);
            return;
        }

        OpenGetChangesResponse res = (OpenGetChangesResponse)response;

        // A null mOpStatus leaves result unset, and the raw status code is logged instead.
        OpenGetChangesResponse.OpStatus status = res.mOpStatus;
        if (status == null) {
            Log.w(LOG_TAG, "onCommandFinished: Unknown response status: " + res.mOpStatusCode);
        } else {
            // mapped by position in OpenGetChangesResponse.OpStatus
            switch (status.ordinal()) {
                // This is the only branch that sets result. The fragment count is narrowed to int
                // by the cast, and the fourth FileInfo argument is left null.
                case 0: {
                    result = new FileInfo(
                            (int)res.mTotalFragments,
                            res.mTotalDataSize,
                            res.mCrc32,
                            null
                    );
                }
                break;
                // Positions 1 and 2 are only logged, with different wording. They leave result
                // unset, as does any later position.
                case 1:
                    Log.w(LOG_TAG, "onCommandFinished: Error response: " + status);
                    break;
                case 2:
                    Log.w(LOG_TAG, "onCommandFinished: Unexpected response: " + status);
                    break;
                default:
                    break;
            }
        }
    }

}
