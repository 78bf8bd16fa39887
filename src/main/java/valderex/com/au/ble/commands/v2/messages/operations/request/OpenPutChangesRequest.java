package valderex.com.au.ble.commands.v2.messages.operations.request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.utils.ArrayUtils;

/**
 * This message-only request is sent to the Dash This message exchange starts with a request to stablish the incoming sync
 * <p>
 * <b>Octets:</b>
 * <table>
 * <caption>Payload</caption>
 * <tr><td>Opcode</td><td>NumberOfChangeFragments</td><td>ChangesSize</td></tr>
 * <tr><td>1</td><td>4</td><td>4</td></tr>
 * </table>
 */
public class OpenPutChangesRequest extends DashV2Message implements DashV2Request
{
	/** The operation defined for this message. */
	public static final Operation MY_OPERATION = Operation.OPEN_PUT_CHANGES;

	// ---- Protocol attributes ----
	/** Defines how many fragments will be sent. */
	public final long mNumberOfChangeFragments;

	/** The total number of bytes comprising the sum of the fragments payload */
	public final long mChangesSize;

	// ---- Construction ----

	/**
	 * Instantiates a new request for being sent to the Dash.
	 *
	 * @param numberOfChangeFragments
	 * 		defines how many fragments will be sent.
	 * @param changesSize
	 * 		defines the total of fragments size combined.
	 */
	public OpenPutChangesRequest(final long numberOfChangeFragments, final long changesSize)
	{
		super(MY_OPERATION, encode(numberOfChangeFragments, changesSize));
		mNumberOfChangeFragments = numberOfChangeFragments;
		mChangesSize = changesSize;
	}

	/**
	 * Encodes this message for outgoing transmission.
	 *
	 * @param numberOfChangeFragments
	 * 		defines how many fragments will be sent.
	 * @param changesSize
	 * 		defines the total of fragments size combined.
	 *
	 * @return The encoded byte array, ready for transmission.
	 */
	private static byte[] encode(final long numberOfChangeFragments, final long changesSize)
	{
		// 9 = opcode + two 4-byte unsigned fields.
		final ByteBuffer buffer = ByteBuffer.allocate(9);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put((byte) MY_OPERATION.mCode);
		// ArrayUtils.uint32 produces the 4 bytes itself, so the buffer's little-endian setting
		// does not apply to them.
		buffer.put(ArrayUtils.uint32(numberOfChangeFragments));
		buffer.put(ArrayUtils.uint32(changesSize));

		return buffer.array();
	}

	// ---- Methods ----
	@Override
	public String toString()
	{
		return "OpenPutChangesRequest{" +
				"NumberOfChangeFragments=" + mNumberOfChangeFragments +
				", ChangesSize=" + mChangesSize +
				'}';
	}
}
