/*
 * Queries the device's current ride state and reduces the reported ride action to a
 * TPDevice.RideState. The shared RideStateRequest is sent through the DashV2CommandWithResponse
 * base. onCommandFinished accepts only CURRENT_RIDE_STATE replies, reads the decoded ride action,
 * and maps it to inride or idle.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import com.drabetec.dash2.protobuf.Event;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.RideStateRequestResponse;
import valderex.com.au.ble.commands.v2.messages.operations.request.RideStateRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.RideStateResponse;
import valderex.com.au.dao.headunit.TPDevice;

public class GetRideStateDashV2Command extends DashV2CommandWithResponse<TPDevice.RideState> {

    private static final String LOG_TAG = "GetRideStateDashV2Command";

    /**
     * A single request instance reused by every command of this type.
     */
    public static final RideStateRequest GET_RIDE_STATE_REQUEST = new RideStateRequest();

    public GetRideStateDashV2Command(int timeoutMs) throws IOException {
        super(GET_RIDE_STATE_REQUEST, timeoutMs);
        String.format("Created: " + this);
    }

    @Override
    public void onCommandFinished(DashV2Message response) {
        Operation operation = response.mOperation;
        if (operation != Operation.CURRENT_RIDE_STATE) {
            Log.w(LOG_TAG, "onCommandFinished: Unexpected result operation: " + operation);
            return;
        }

        RideStateRequestResponse res = (RideStateResponse)response;
        Event.RideAction event = res.mRideEvent;
        // A null mRideEvent leaves result unset, and the raw mRideEventCode is logged in its
        // place.
        if (event == null) {
            Log.w(LOG_TAG,"onCommandFinished: Unknown result ride event: " + res.mRideEventCode);
            return;
        }

        // mapped by position in Event.RideAction
        switch (event.ordinal()) {
            // Positions 0 to 4 and 7 count as riding, and positions 5 and 6 as idle. Any other
            // position leaves result unset. Reordering the Event.RideAction constants would
            // silently change this mapping.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                result = TPDevice.RideState.inride;
                break;
            case 5:
            case 6:
                result = TPDevice.RideState.idle;
                break;
            default:
                break;
        }
    }

}
