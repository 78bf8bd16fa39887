/*
 * Requests the device's setup time with a GENERIC-type request and returns it as a Long.
 * onCommandFinished accepts only GET_SETUP_TIME replies and copies the response timestamp into
 * result.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.request.GetSetupTimeRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.GetSetupTimeResponse;

public class GetSetupTimeDashV2Command extends DashV2CommandWithResponse<Long> {

    private static final String LOG_TAG = "GetSetupTimeDashV2Command";

    /**
     * Built once with the GENERIC type and reused by every instance.
     */
    public static final GetSetupTimeRequest GET_SETUP_TIME_REQUEST = new GetSetupTimeRequest(GetSetupTimeRequest.Type.GENERIC);

    public GetSetupTimeDashV2Command(int timeoutMs) throws IOException {
        super(GET_SETUP_TIME_REQUEST, timeoutMs);
    }

    @Override
    public void onCommandFinished(DashV2Message response) {
        Operation operation = response.mOperation;
        if (operation != Operation.GET_SETUP_TIME) {
            Log.w(LOG_TAG, "onCommandFinished: Unexpected result operation: " + operation);
            return;
        }

        // The cast relies on the operation check above to guarantee the reply's type.
        GetSetupTimeResponse res = (GetSetupTimeResponse)response;
        result = res.mTimestamp;
        // A missing timestamp leaves result null, and the only other effect is a warning in the
        // log.
        if (result == null) {
            Log.w(LOG_TAG, "onCommandFinished: failed");
        }
    }

}
