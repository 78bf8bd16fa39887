package valderex.com.au.ble.commands.v2.messages.operations;

import com.android.tools.r8.GeneratedOutlineSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import valderex.com.au.utils.ArrayUtils;

/**
 * This kind of message contains the first fragment for any given message. It includes information on the total number
 * of bytes the message is once all fragmented data is reassembled (so long message exchanges know when the other side
 * has finished sending) and the all-important received operation.
 * This <b>is the only way</b> the receiver is able to determine what operation the sender is trying to support.
 * <p>
 * <b>Octets:</b>
 * <table>
 * <caption>Message</caption>
 * <tr><td>Opcode</td><td>Fragment Index</td><td>Total Bytes</td><td>Target Operation Opcode, Fragment Data</td></tr>
 * <tr><td>1</td><td>1</td><td>2</td><td>varies</td></tr>
 * </table>
 */
public class StartSerializationLongMessageFragment extends LongMessageFragment
{
	/** Total number of bytes this Long Message is when it is reassembled. */
	public final int mTotalBytes;

	/** First portion of the fragmented message. It's the first byte that actually indicates the target operation. */
	public final byte[] mFragmentData;

	/**
	 * Decodes the given data into a Long Message Fragment message.
	 *
	 * @param data
	 * 		The packed byte array which is expected to be in the pre-defined format. See {@link LongMessageFragment}
	 * 		for information on expected content.
	 */
	public StartSerializationLongMessageFragment(byte[] data)
	{
		super(data);
		// Starts after the opcode byte; the fragment index, the total and the data follow in that
		// order.
		final ByteArrayInputStream stream = new ByteArrayInputStream(data, 1, data.length);

		// Find out which fragment this is
		final int fragmentIndex = stream.read();
		// Only fragment 0 carries the total length and the target opcode, so any other index is
		// rejected here.
		if (fragmentIndex != 0x0)
		{
			throw new IllegalArgumentException(GeneratedOutlineSupport.outline16(data,
					new StringBuilder("Not the first fragment: ")));
		}

		// Next, we are expecting a 2-byte uint16, which is the total number of bytes for this Long Message exchange
		final byte[] totalBytesBytes = new byte[2];
		// Loops until both length bytes are read. If the data ends early, read returns -1 and this
		// loop never finishes.
		for (int bytesRead = 0; bytesRead < totalBytesBytes.length; )
		{
			bytesRead += stream.read(totalBytesBytes, bytesRead, (totalBytesBytes.length - bytesRead));
		}
		// The total as sent on the wire already excludes the target opcode byte, matching
		// mTotalBytes in the other constructor.
		mTotalBytes = ArrayUtils.uint16(totalBytesBytes, 0);

		// The rest of the stream should be the fragment data
		final int numberOfBytesLeft = stream.available();
		// Everything after the 4 header bytes is fragment data, so a message of exactly 4 bytes
		// gives an empty array.
		final byte[] fragmentData = new byte[numberOfBytesLeft];

		// Copy into byte arrays
		for (int bytesRead = 0; bytesRead < fragmentData.length; )
		{
			bytesRead += stream.read(fragmentData, bytesRead, (fragmentData.length - bytesRead));
		}

		// Keep the raw bytes, the target operation is not interpreted here
		mFragmentData = fragmentData;
	}

	/**
	 * The fragment data contained in this message, starting with the target operation opcode.
	 *
	 * @return
	 * 		The contained fragment data.
	 */
	@Override
	public byte[] getFragmentData()
	{
		return mFragmentData;
	}

	@Override
	public String toString()
	{
		return "StartSerializationLongMessageFragment{" +
				"TotalBytes=" + mTotalBytes +
				", TargetOperationOpcode=" + mFragmentData[0] +
				", FragmentData=" + ArrayUtils.toHexString(mFragmentData) +
				'}';
	}

	/**
	 * Constructs a Long Message that is the first in a collection. This message encodes other known values about
	 * the long message too, such as the TotalBytes and the first byte of the data, which is used to identify
	 * the target operation.
	 * <p>
	 * The target operation is also discoverable from the data provided; this constructor checks that both match.
	 *
	 * @param totalBytes
	 * 		The total number of bytes this Long Message will be when assembled, including the operation code.
	 * @param targetOperationOpcode
	 * 		The operation that this Long Message is targeted at. This is discoverable from the data provided.
	 * @param data
	 * 		The data that is part of the Long Message, contains at least 1 byte and that first byte is expected
	 * 		to represent the opcode for the targeted operation. Exactly getMaxFragmentDataSize(maxFragmentSize)
	 * 		bytes are taken from the start of it for this fragment.
	 * @param maxFragmentSize
	 * 		The maximum number of bytes the fragment can hold, including the overhead of header bytes.
	 *
	 * @throws IllegalArgumentException
	 * 		If the totalBytes is 1 or less (must contain more than the operation code).
	 */
	public StartSerializationLongMessageFragment(final int totalBytes,
												 final int targetOperationOpcode,
												 final byte[] data,
												 final int maxFragmentSize)
			throws IOException
	{
		// encodeFragment runs before the totalBytes check below. An opcode mismatch or a short
		// data array therefore fails first, and the IllegalArgumentException for an invalid total
		// is raised only after encoding has worked.
		super(encodeFragment(totalBytes, targetOperationOpcode, data, maxFragmentSize));
		// The stored total excludes 1 byte for the operation code
		final int fixedTotalBytes = (totalBytes - 1);

		// Verify
		if (fixedTotalBytes <= 0)
		{
			throw new IllegalArgumentException("Invalid total bytes " + fixedTotalBytes);
		}
		mTotalBytes = fixedTotalBytes;

		// Also keep our best limited fragment data
		mFragmentData = Arrays.copyOfRange(data, 0, getMaxFragmentDataSize(maxFragmentSize));
	}

	/**
	 * Transforms the given parameters into the encoded fragment or into exceptions as appropriate.
	 *
	 * @param totalBytes
	 * 		The total number of bytes this Long Message will be when assembled, including the operation code.
	 * @param targetOperationOpcode
	 * 		The operation that this Long Message is targeted at. This is discoverable from the data provided.
	 * @param data
	 * 		The data that is part of the Long Message, contains at least 1 byte and that first byte is expected
	 * 		to represent the opcode for the targeted operation.
	 * @param maxFragmentSize
	 * 		The maximum number of bytes the fragment can hold, including the overhead of header bytes.
	 *
	 * @return
	 * 		The raw byte array to hold the serialized form of this message.
	 *
	 * @throws IllegalArgumentException
	 * 		If the target operation opcode does not match the first byte of the data.
	 */
	private static byte[] encodeFragment(final int totalBytes,
										 final int targetOperationOpcode,
										 final byte[] data,
										 final int maxFragmentSize)
	{
		// The encoded total excludes 1 byte for the operation code
		final int fixedTotalBytes = (totalBytes - 1);

		// Wipe all but the relevant fragment data
		final int maxDataBytes = getMaxFragmentDataSize(maxFragmentSize);
		// When data is shorter than maxDataBytes, the copy is padded with zero bytes up to the
		// limit, so the fragment always has the full size.
		final byte[] fragmentData = Arrays.copyOfRange(data, 0, maxDataBytes);

		// Masking makes the first byte unsigned, so opcodes above 127 compare equal to the int
		// argument.
		final int fragmentOperation = (fragmentData[0] & 0xFF);
		if (targetOperationOpcode != fragmentOperation)
		{
			throw new IllegalArgumentException(GeneratedOutlineSupport.outline16(fragmentData,
					new StringBuilder().append("Target opcode does not match fragment data ")
							.append(targetOperationOpcode)
							.append(": ")));
		}

		final byte[] packedBytes;
		try
		{
			// The extra 4 bytes are the header: opcode, index and two length bytes.
			final ByteArrayOutputStream stream = new ByteArrayOutputStream(fragmentData.length + 4);

			stream.write(MY_OPERATION.mCode); // uint8, Opcode

			stream.write(ArrayUtils.uint8(0));// uint8, Fragment index
			// Writes the total in the order ArrayUtils.uint16 produces, which is the same layout
			// the decoding constructor reads back.
			stream.write(ArrayUtils.uint16(fixedTotalBytes));
			stream.write(fragmentData);

			// outgoing data
			packedBytes = stream.toByteArray();
		}
		catch (IOException e)
		{
			// This shouldn't happen
			throw new IllegalArgumentException(GeneratedOutlineSupport.outline16(fragmentData,
					new StringBuilder("Could not encode ")), e);
		}

		return packedBytes;
	}

	/**
	 * Calculates and returns the number of bytes that can be stored within a StartSerializationLongMessage message,
	 * taking into account all the header bytes.
	 *
	 * @param maxFragmentSize
	 * 		The maximum number of bytes that the fragmented payload can fit in, including headers.
	 *
	 * @return
	 * 		The number of bytes that the fragmented payload can fit in, excluding the required headers that
	 * 		must be present in the message.
	 */
	public static int getMaxFragmentDataSize(final int maxFragmentSize)
	{
		// Header: opcode, fragment index and two bytes of total length
		return (maxFragmentSize - 4);
	}
}
