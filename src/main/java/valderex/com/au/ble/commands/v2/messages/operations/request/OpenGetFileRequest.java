package valderex.com.au.ble.commands.v2.messages.operations.request;

import com.android.tools.r8.GeneratedOutlineSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

/**
 * This message-only request is sent to the Dash. This message provides the filename of which the Dash
 * should proceed to send as a fragmented file or to abort current file transfer.
 * <p>
 * <b>Octets:</b>
 * <table>
 * <caption>Payload</caption>
 * <tr><td>Opcode</td><td>OpType</td><td>Filename</td></tr>
 * <tr><td>1</td><td>1</td><td>string</td></tr>
 * </table>
 */
public class OpenGetFileRequest extends DashV2Message implements DashV2Request
{
	/** The operation defined for this message. */
	public static final Operation MY_OPERATION = Operation.OPEN_GET_FILE;

	// ---- Protocol attributes ----
	/** Enum to for the OpType field of the operation */
	public enum OpType
	{
		/** Getting a file */
		GET_FILE(0x00),

		/** Aborting the current file transfer */
		ABORT_FILE_TRANSFER_AND_CLOSE(0x01),
		;

		/** Int representation of the enum */
		public final int mCode;

		/**
		 * Creates an instance
		 */
		OpType(int code)
		{
			mCode = code;
		}
	}

	/** Represents the OpCode int representation*/
	public int mOpTypeCode;

	/** Represents the OpCode */
	public OpType mOpType;

	/** The filename string of the request, it can be any name if OpType is ABORT_FILE_TRANSFER_AND_CLOSE*/
	public String mFilename;

	// ---- Construction ----

	/**
	 * Instantiates a new request for being sent to the Dash.
	 *
	 * @param opType
	 *        The opType on this request.
	 * @param filename
	 * 		The name of the file being requested.
	 */
	public OpenGetFileRequest(final OpType opType, final String filename) throws IOException
	{
		super(MY_OPERATION, encode(opType, filename));

		mOpTypeCode = opType.mCode;
		mOpType = opType;
		mFilename = filename;
	}

	/**
	 * Encodes this message for outgoing transmission.
	 *
	 * @param opType
	 *        The opType on this request.
	 * @param filename
	 * 		The name of the file being requested.
	 *
	 * @return The encoded byte array, ready for transmission.
	 */
	private static byte[] encode(final OpType opType, final String filename) throws IOException
	{
		// The name is converted with the shared STRING_ENCODING before the stream is built, so
		// that a bad charset is raised as an IOException from this method.
		final byte[] filenameBytes = filename.getBytes(DashV2Message.STRING_ENCODING);
		try
		{
			final int filenameBytesLength = filenameBytes.length;
			// The size is exact: the two header bytes, the name and one terminator.
			final ByteArrayOutputStream stream = new ByteArrayOutputStream(1 /* Opcode */ +
					1 /* OpType */ +
					filenameBytesLength /* filename */ +
					1 /* Nulls string */);

			// Opcode
			stream.write(MY_OPERATION.mCode);

			// OpType
			stream.write(opType.mCode);

			// String
			stream.write(filenameBytes);
			// The terminating zero marks where the name ends, so names must not contain a zero
			// byte.
			stream.write(0); // Nulls string

			// outgoing data
			return stream.toByteArray();
		}
		catch (IOException e)
		{
			// This shouldn't happen
			throw new IllegalArgumentException(GeneratedOutlineSupport.outline16(filenameBytes,
					new StringBuilder().append("Could not encode '").append(filename).append("': ")), e);
		}
	}

	// ---- Methods ----
	@Override
	public String toString()
	{
		return "OpenGetFileRequest{" +
				"OpType=" + mOpType+ '(' + mOpTypeCode + ')' +
				", Filename='" + mFilename + '\'' +
				'}';
	}
}
