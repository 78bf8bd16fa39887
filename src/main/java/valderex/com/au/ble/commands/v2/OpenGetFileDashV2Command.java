/*
 * Opens a download of a named file on the device and reports its fragment count, size and CRC32 as
 * a FileInfo. The request is an OpenGetFileRequest of type GET_FILE for the given name.
 * onCommandFinished accepts only OPEN_GET_FILE replies and maps the response status by its
 * position.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.request.OpenGetFileRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.OpenGetFileResponse;

public class OpenGetFileDashV2Command extends DashV2CommandWithResponse<FileInfo> {

    private static final String LOG_TAG = "OpenGetFileDashV2Command";

    public OpenGetFileDashV2Command(String oplFileName, int timeoutMs) throws IOException {
        super(new OpenGetFileRequest(OpenGetFileRequest.OpType.GET_FILE, oplFileName), timeoutMs);
    }

    @Override public void onCommandFinished(DashV2Message response) {
        Operation operation = response.mOperation;
        if (operation != Operation.OPEN_GET_FILE) {
            Log.w(LOG_TAG, "onCommandFinished: Unexpected result operation: " + operation);
            return;
        }

        OpenGetFileResponse res = (OpenGetFileResponse)response;

        // A null mOpStatus leaves result unset, and the raw status code is logged instead.
        OpenGetFileResponse.OpStatus status = res.mOpStatus;
        if (status == null) {
            Log.w(LOG_TAG, "onCommandFinished: Unknown response status: " + res.mOpStatusCode);
        } else {
            // mapped by position in OpenGetFileResponse.OpStatus
            switch (status.ordinal()) {
                // Position 0 is the only status that sets result. The fragment count is narrowed
                // to int by the cast, and the fourth FileInfo argument is null.
                case 0: {
                    result = new FileInfo(
                            (int)res.mTotalFragments,
                            res.mTotalDataSize,
                            res.mCrc32,
                            null
                    );
                }
                    break;
                // Positions 1 and 3 to 7 are logged as errors, and position 2 as unexpected. None
                // of these, nor any position past 7, sets result, so callers get no FileInfo.
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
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
