package valderex.com.au.ble.commands.v2.messages.operations.request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

/**
 * Represent a request for the version of the API the Dash device supports.
 * <p>
 * <b>Octets:</b>
 * <table>
 * <caption>Payload</caption>
 * <tr><td>Opcode</td></tr>
 * <tr><td>1</td></tr>
 * </table>
 */
public class DashApiVersionRequest extends DashV2Message implements DashV2Request
{
	/** The operation defined for this message. */
	public static final Operation MY_OPERATION = Operation.DASH_API_VERSION;

	// ---- Construction ----

	/**
	 * Instantiates a new request for being sent to the Dash.
	 */
	public DashApiVersionRequest()
	{
		super(MY_OPERATION, encode());
	}

	private static byte[] encode()
	{
		// The message is only the opcode byte. The byte order has no effect on a single byte.
		final ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put((byte) MY_OPERATION.mCode);

		return buffer.array();
	}

	// ---- Methods ----
	@Override
	public String toString()
	{
		return "DashApiVersionRequest{" +
				'}';
	}
}
