package valderex.com.au.ble.commands.v2.messages.operations.request;

import com.drabetec.dash2.protobuf.Event;

import valderex.com.au.ble.commands.v2.messages.operations.RideStateRequestResponse;

/**
 * This class represent a request by the applications for the current ride State as described in the V2 Dash
 * API contract. It is always sent with the ride action Ride Start.
 * <p>
 * While this class is designed to hold data (payload) the real encoding is done on the super class.
 * <p>
 * For information about the message structure see {@link RideStateRequestResponse}.
 */
public class RideStateRequest extends RideStateRequestResponse implements DashV2Request
{
	// ---- Construction  ----

	/**
	 * Instantiates a new request for being sent to the Dash.
	 */
	public RideStateRequest()
	{
		// A request always carries RIDE_START, which the request/response class uses as the
		// request marker.
		super(Event.RideAction.RIDE_START);
	}
}
