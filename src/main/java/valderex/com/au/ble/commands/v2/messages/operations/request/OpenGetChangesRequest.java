package valderex.com.au.ble.commands.v2.messages.operations.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;

import valderex.com.au.ble.commands.v2.ChangesType;
import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.utils.ArrayUtils;

/**
 * This message-only request is sent to the Dash. It includes all changes since a specific date that match an specific category.
 * Upon receiving this the Dash should respond with the matching changes.
 * <p>
 * <b>Octets:</b>
 * <table>
 * <caption>Payload</caption>
 * <tr><td>Opcode</td><td>Since</td><td>ChangesCode</td></tr>
 * <tr><td>1</td><td>8</td><td>1</td></tr>
 * </table>
 */
public class OpenGetChangesRequest extends DashV2Message implements DashV2Request
{
	/** The operation defined for this message. */
	public static final Operation MY_OPERATION = Operation.OPEN_GET_CHANGES;

	// ---- Protocol attributes ----
	/** All Changes past that unix timestamp */
	public final long mSince;

	/** Represents the type of data to be retrieved */
	public final int mChangesTypeCode;

	/** Represents the changes type that matches the code */
	public final ChangesType mChangesType;

	// ---- Construction ----

	/**
	 * Instantiates a new request for being sent to the Dash.
	 *
	 * @param since
	 * 		All Changes past that unix timestamp
	 * @param changesType
	 * 		Represents the type of data to be retrieved.
	 */
	public OpenGetChangesRequest(final long since, final ChangesType changesType) throws IOException
	{
		super(MY_OPERATION, encode(since, changesType));
		mSince = since;
		mChangesTypeCode = changesType.mCode;
		mChangesType = changesType;
	}

	/**
	 * Encodes this message for outgoing transmission.
	 *
	 * @param since
	 * 		All Changes past that unix timestamp
	 * @param changesType
	 * 		Represents the type of data to be retrieved.
	 *
	 * @return The encoded byte array, ready for transmission.
	 */
	private static byte[] encode(final long since, final ChangesType changesType)
	{
		try
		{
			// The starting size matches the fixed 10-byte layout.
			final ByteArrayOutputStream stream = new ByteArrayOutputStream(10);//1+8+1

			stream.write(MY_OPERATION.mCode);// uint8, Opcode

			// LONG_BYTE_BUFFER is a shared static buffer. Concurrent encodes could overwrite each
			// other between putLong and the copy below.
			ArrayUtils.LONG_BYTE_BUFFER.order(ByteOrder.LITTLE_ENDIAN);
			ArrayUtils.LONG_BYTE_BUFFER.putLong(0, since);
			byte[] bytes = ArrayUtils.LONG_BYTE_BUFFER.array();
			// Copies the bytes out before clear(), so later use of the shared buffer cannot change
			// this message.
			byte[] writeBuffer = Arrays.copyOf(bytes, bytes.length);
			// clear() resets only the position and limit. The bytes stay until the next putLong.
			ArrayUtils.LONG_BYTE_BUFFER.clear();

			stream.write(writeBuffer); // since
			// The changes type code is sent as the last single byte.
			stream.write(changesType.mCode); // Changes Type

			// outgoing data
			return stream.toByteArray();
		}
		catch (IOException e)
		{
			// This shouldn't happen
			throw new IllegalArgumentException("Could not encode " + since);
		}
	}

	// ---- Methods ----
	@Override
	public String toString()
	{
		return "OpenGetChangesRequest{" +
				"Since=" + mSince +
				", Type=" + mChangesType + '(' + mChangesTypeCode + ')' +
				'}';
	}
}
