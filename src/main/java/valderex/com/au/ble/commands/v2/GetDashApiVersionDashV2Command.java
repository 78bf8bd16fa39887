/*
 * Asks the device for its API version and turns the reply into a DashApiVersion. The constructor
 * hands a shared request and a timeout to the DashV2CommandWithResponse base. onCommandFinished
 * checks that the reply's operation is DASH_API_VERSION, casts it, and builds result from the full
 * API version and the database version string.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.request.DashApiVersionRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.DashApiVersionResponse;

public class GetDashApiVersionDashV2Command extends DashV2CommandWithResponse<DashApiVersion> {

    private static final String LOG_TAG = "GetDashApiVersionDashV2Command";

    /**
     * A single request instance shared by every command of this type.
     */
    public static final DashApiVersionRequest DASH_API_VERSION_REQUEST = new DashApiVersionRequest();

    public GetDashApiVersionDashV2Command(int timeoutMs) throws IOException {
        super(DASH_API_VERSION_REQUEST, timeoutMs);
    }

    @Override public void onCommandFinished(DashV2Message response) {
        Operation operation = response.mOperation;
        // A reply for any other operation is only logged, and result stays unset.
        if (operation != Operation.DASH_API_VERSION) {
            Log.w(LOG_TAG, "onCommandFinished: Unexpected result operation: " + operation);
            return;
        }

        DashApiVersionResponse res = (DashApiVersionResponse)response;
        result = new DashApiVersion(res.mBleFullApiVersion, res.mDbVersionString);
    }

}
