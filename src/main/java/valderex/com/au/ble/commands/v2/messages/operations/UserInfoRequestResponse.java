package valderex.com.au.ble.commands.v2.messages.operations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valderex.com.au.ble.commands.v2.Operation;

/**
 * Represents the USER_INFO operation of DASH V2 API, which is used to request the remote device
 * to send the User Info Data, or use to send the User Info Data from the Unit to the Dash.
 * <p>
 * <b>Octets:</b>
 * <table>
 * <caption>Message</caption>
 * <tr><td>Opcode</td><td>OP Type</td><td>CompositeUserId string</td></tr>
 * <tr><td>1</td><td>1</td><td>varies</td></tr>
 * </table>
 */
public abstract class UserInfoRequestResponse extends DashV2Message
{
	/** The operation defined for this message. */
	public static final Operation MY_OPERATION = Operation.USER_INFO;

	/** The raw byte that represents the Operation Type. */
	public int mOpTypeCode;

	/** The CompositeUserInfo string. */
	public String mCompositeUserId;

	/** The operation type of this message. */
	public enum OpType
	{
		/** Request the User Info Data*/
		GET(0x00),

		/** set the User Info Data*/
		SET(0x01),

		/** Get user info successful */
		REQUEST_SUCCEEDED(0x02),

		/** Get user info failure */
		REQUEST_FAILED(0x03),

		/**
		 * The codes must stay unique, because decoding matches the first enum constant whose code
		 * equals the received byte.
		 */
		;

		/** The raw byte code to transmit as the OpType code id. */
		public final int mCode;

		/** Creates an instance with the given raw code. */
		OpType(final int rawCode)
		{
			mCode = rawCode;
		}
	}

	/** The operation type as known by the Dash. Null if not recognised.*/
	public OpType mOpType;

	/**
	 * Decodes the given data into a User Info Request Response message.
	 *
	 * @param data
	 * 		The packed byte array which is expected to be in the pre-defined format. See {@link UserInfoRequestResponse}
	 * 		for information on expected content.
	 */
	public UserInfoRequestResponse(final byte[] data)
	{
		super(MY_OPERATION, data);
		// Skips the opcode at index 0; the OpType is at index 1.
		final ByteArrayInputStream stream = new ByteArrayInputStream(data, 1, data.length);

		// OpType
		mOpTypeCode = stream.read();
		// opType stays null when no code matches, including -1 for a message that ends after the
		// opcode.
		OpType opType = null;
		for (final OpType type : OpType.values())
		{
			if (type.mCode == mOpTypeCode)
			{
				opType = type;
				break;
			}
		}
		mOpType = opType;

		// Composite User ID string
		int currentRead = 0;
		// All the bytes after the OpType form the user id. There is no terminator here, unlike the
		// file name messages.
		final byte compositeUserInfoCodeBytes[] = new byte[stream.available()];
		while (currentRead < compositeUserInfoCodeBytes.length)
		{
			currentRead += stream.read(compositeUserInfoCodeBytes, currentRead, (compositeUserInfoCodeBytes.length - currentRead));
		}

		// Parse the Composite User ID String
		mCompositeUserId = (new String(compositeUserInfoCodeBytes));
	}

	@Override
	public String toString()
	{
		return "UserInfoRequestResponse{" +
				"OpType=" + (mOpType == null ? "Unknown:" + mOpTypeCode : mOpType.toString()) +
				", CompositeUserID= " + mCompositeUserId +
				'}';
	}

	/**
	 * Creates a User Info message for the given operation type and user id.
	 *
	 * @param opType
	 * 		This OpType defined the behaviour and rules on this info
	 * @param composteUserId
	 * 		The Composite user ID.
	 */
	public UserInfoRequestResponse(final OpType opType, final String composteUserId) throws IOException
	{
		super(MY_OPERATION, encode(opType, composteUserId));
		mOpTypeCode = opType.mCode;
		mOpType = opType;
		mCompositeUserId = composteUserId;
	}

	/**
	 * Encodes this message for outgoing transmission.
	 *
	 * @return
	 * 		The encoded byte array, ready for transmission.
	 */
	private static byte[] encode(final OpType opType, final String compositeUserID)
	{
		try
		{
			// The starting size of 11 is only a hint; longer ids grow the stream.
			final ByteArrayOutputStream stream = new ByteArrayOutputStream(11);

			stream.write(MY_OPERATION.mCode); // uint8, Opcode
			stream.write(opType.mCode);
			// No null terminator is appended, so the receiver takes the id from the length of the
			// message.
			stream.write(compositeUserID.getBytes());

			return stream.toByteArray();
		}
		catch (IOException e)
		{
			// This shouldn't happen
			throw new IllegalArgumentException("Could not encode User ID =" + compositeUserID, e);
		}
	}
}
