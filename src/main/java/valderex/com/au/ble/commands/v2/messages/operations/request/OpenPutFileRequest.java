package valderex.com.au.ble.commands.v2.messages.operations.request;

import com.android.tools.r8.GeneratedOutlineSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.utils.ArrayUtils;

/**
 * This message-only request is sent to the Dash. This message exchange starts with a request to establish the incoming files transfer.
 * <p>
 * Octets:
 * <table>
 * <caption>Payload</caption>
 * <tr><td>Opcode</td><td>NumberOfFragments</td><td>FileSize</td><td>FileName</td></tr>
 * <tr><td>1</td><td>4</td><td>4</td><td>string</td></tr>
 * </table>
 */
public class OpenPutFileRequest extends DashV2Message implements DashV2Request
{
	/** The operation defined for this message. */
	public static final Operation MY_OPERATION = Operation.OPEN_PUT_FILE;

	// ---- Protocol attributes ----
	/** Defines how many fragments will be sent. */
	public final long mNumberOfFragments;

	/** The total number of bytes comprising the file */
	public final long mFileSize;

	/** The filename string*/
	public final String mFileName;

	// ---- Construction ----

	/**
	 * Instantiates a new request for being sent to the Dash.
	 *
	 * @param numberOfFragments
	 * 		defines how many fragments will be sent.
	 * @param fileSize
	 * 		defines the total of fragments size combined.
	 * @param fileName
	 * 		the name of the file being sent.
	 */
	public OpenPutFileRequest(final long numberOfFragments, final long fileSize, final String fileName) throws IOException
	{
		super(MY_OPERATION, encode(numberOfFragments, fileSize, fileName));
		mNumberOfFragments = numberOfFragments;
		mFileSize = fileSize;
		mFileName = fileName;
	}

	/**
	 * Encodes this message for outgoing transmission.
	 *
	 * @param numberOfFragments
	 * 		defines how many fragments will be sent.
	 * @param fileSize
	 * 		defines the total of fragments size combined.
	 * @param fileName
	 * 		the name of the file being sent.
	 *
	 * @return The encoded byte array, ready for transmission.
	 */
	private static byte[] encode(final long numberOfFragments, final long fileSize, final String fileName) throws IOException
	{
		// The file name is encoded with the shared STRING_ENCODING, the same as
		// OpenGetFileRequest.
		final byte[] fileNameBytes = fileName.getBytes(DashV2Message.STRING_ENCODING);
		try
		{
			final ByteArrayOutputStream stream = new ByteArrayOutputStream(
					1 /*Opcode*/
							+ 4 /*NumberOfFragments*/
							+ 4 /*FileSize*/
							+ fileNameBytes.length
							+ 1 /* null */
			);

			stream.write(MY_OPERATION.mCode);
			// Both counts are sent as uint32 through ArrayUtils, so values above 32 bits cannot be
			// sent.
			stream.write(ArrayUtils.uint32(numberOfFragments));
			stream.write(ArrayUtils.uint32(fileSize));

			// String
			stream.write(fileNameBytes);
			// The zero terminator ends the name on the wire.
			stream.write(0); // Nulls string

			// outgoing data
			return stream.toByteArray();
		}
		catch (IOException e)
		{
			// This shouldn't happen
			throw new IllegalArgumentException(GeneratedOutlineSupport.outline16(fileNameBytes,
					new StringBuilder().append("Could not encode '").append(fileName).append("': ")), e);
		}
	}

	// ---- Methods ----
	@Override
	public String toString()
	{
		return "OpenPutFileRequest{" +
				"NumberOfFragments=" + mNumberOfFragments +
				", FileSize=" + mFileSize +
				", FileName='" + mFileName + '\'' +
				'}';
	}
}
