package valderex.com.au.ble.commands.v2.messages.operations.request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

/**
 * Represent a request to get the remote device's setup time.
 * <p>
 * <b>Octets:</b>
 * <table>
 * <caption>Payload</caption>
 * <tr><td>Opcode</td><td>Setup Type</td></tr>
 * <tr><td>1</td><td>1</td></tr>
 * </table>
 */
public class GetSetupTimeRequest extends DashV2Message implements DashV2Request
{
	/** The operation defined for this message. */
	public static final Operation MY_OPERATION = Operation.GET_SETUP_TIME;

	// ---- Protocol attributes ----
	/** The type of setup files to be acknowledged in this operation */
	public enum Type
	{
		/** The generic list of Setup Files to be acknowledged */
		GENERIC(0x00);

		/** Int representation of the enum */
		public final int mCode;

		/**
		 * Creates an instance
		 */
		Type(int code)
		{
			// The code is sent as a single byte.
			mCode = code;
		}
	}

	/** Flags the type of setup files to be acknowledged in this operation */
	public final Type mType;

	// ---- Construction ----

	/**
	 * Instantiates a new request for being sent to the Dash.
	 *
	 * @param type
	 * 		The type of setup files to be acknowledged in this operation.
	 */
	public GetSetupTimeRequest(final Type type)
	{
		super(MY_OPERATION, encode(type));
		mType = type;
	}

	/**
	 * Encodes this message for outgoing transmission.
	 *
	 * @param type
	 * 		The type of setup files to be acknowledged in this operation.
	 *
	 * @return The encoded byte array, ready for transmission.
	 */
	private static byte[] encode(final Type type)
	{
		// 2 = opcode + setup type, both single bytes.
		final ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put((byte) MY_OPERATION.mCode);
		buffer.put((byte) type.mCode);

		return buffer.array();
	}

	// ---- Methods ----
	@Override
	public String toString()
	{
		return "GetSetupTimeRequest{" +
				", Type=" + mType +
				'}';
	}
}
