package valderex.com.au.ble.commands.v2.messages.operations.request;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DevicePairingRequestResponse;

/**
 * This class represent a request for devices to pair as described in the V2 Dash API contract.
 * <p>
 * While this class is designed to hold data (payload) the real encoding is done on the super class.
 */
public class DevicePairingRequest extends DevicePairingRequestResponse implements DashV2Request
{
	// ---- Construction  ----
	/**
	 * Instantiates a new request for being sent to the Dash.
	 *
	 * @param opType
	 * 		The opType to be transmitted on this message's opcode.
	 * @param userID
	 * 		The userID to be transmitted on this message's opcode.
	 * @throws IOException
	 * 		If the message could not be encoded.
	 */
	public DevicePairingRequest(final DevicePairingRequestResponse.OpType opType, final String userID) throws IOException
	{
		// Encoding and validation of the opType and userID happen in DevicePairingRequestResponse.
		super(opType, userID);
	}
}
