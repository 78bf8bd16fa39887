/*
 * A pairing command that always sends one shared request: unpair and forget the phone, with an
 * empty phone address. The request is built once in the static initializer. An IOException there
 * is rethrown as ExceptionInInitializerError, so the failure shows up when the class loads.
 */
package valderex.com.au.ble.commands.v2;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DevicePairingRequestResponse;
import valderex.com.au.ble.commands.v2.messages.operations.request.DevicePairingRequest;

public class DeleteDevicePairingDashV2Command extends DevicePairingDashV2Command
{

	public static final DevicePairingRequest DELETE_PAIRING_REQUEST;
	public DeleteDevicePairingDashV2Command(final int mtu_size_bytes) throws IOException
	{
		super(DELETE_PAIRING_REQUEST, mtu_size_bytes);
		String.format( "Created: " + this );
	}

	static
	{
		// the phone address is left empty
		String phoneBleAddress = "";
		try
		{
			DELETE_PAIRING_REQUEST = new DevicePairingRequest(DevicePairingRequestResponse.OpType.PERFORM_UNPAIRING_FORGET_PHONE, phoneBleAddress);
		}
		catch (IOException e)
		{
			// should never happen
			throw new ExceptionInInitializerError(e);
		}
	}
}
