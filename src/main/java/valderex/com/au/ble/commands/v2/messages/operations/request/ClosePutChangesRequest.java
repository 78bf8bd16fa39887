package valderex.com.au.ble.commands.v2.messages.operations.request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

/**
 * Represent a request for the CLOSE_PUT_CHANGES API. This message is sent to the Dash, at the end of a sync, asking it to
 * seal all changes and with the end go with the consolidated changes previously sent.
 * <p>
 * <b>Octets:</b>
 * <table>
 * <caption>Payload</caption>
 * <tr><td>Opcode</td><td>OpCode</td><td>PurgeDeletes</td><td>ChangesCRC</td></tr>
 * <tr><td>1</td><td>1</td><td>1</td><td>4</td></tr>
 * </table>
 */
public class ClosePutChangesRequest extends DashV2Message implements DashV2Request
{
	/** The operation defined for this message. */
	public static final Operation MY_OPERATION = Operation.CLOSE_PUT_CHANGES;

	// ---- Protocol attributes ----
	/** An opcode that represents the action that come with the last chunck of Changes  */
	public enum OpCode
	{
		/** The changes and deletions should be saved and the new Hash digest established */
		APPLY_CHANGES(0x00),

		/** Drop the payload and respond with a Failed error  */
		DROP_CHANGES(0x01),
		/**
		 * The codes are sent as single bytes, so each must fit in 0 to 255.
		 */
		;

		/** Int representation of the enum */
		public final int mCode;

		/**
		 * Creates an instance
		 */
		OpCode(int code)
		{
			mCode = code;
		}
	}

	/** Represents the OpCode on this message */
	public final OpCode mOpCode;

	/**
	 * A Flag bool.
	 * <p>
	 * <b>true</b>: Delete any tombstone.<br>
	 * <b>false</b>: Keep any tombstone.
	 */
	public final boolean mPurgeDeletes;

	/** A number to verify the received changes */
	public final long mChangesCrc;

	// ---- Construction ----

	/**
	 * Instantiates a new request for being sent to the Dash.
	 *
	 * @param opCode
	 * 		Represents the OpCode on this message.
	 * @param purgeDeletes
	 * 		Defines if any tombstone should be deleted.
	 * @param changesCrc
	 * 		The CRC of the multi fragmented change object.
	 */
	public ClosePutChangesRequest(final OpCode opCode,
								  final boolean purgeDeletes,
								  final long changesCrc)
	{
		super(MY_OPERATION, encode(opCode, purgeDeletes, changesCrc));
		mOpCode = opCode;
		mPurgeDeletes = purgeDeletes;
		mChangesCrc = changesCrc;
	}

	/**
	 * Encodes this message for outgoing transmission.
	 *
	 * @param opCode
	 * 		Represents the OpCode on this message.
	 * @param purgeDeletes
	 * 		Defines if any tombstone should be deleted.
	 * @param changesCrc
	 * 		The CRC of the multi fragmented change object.
	 *
	 * @return The encoded byte array, ready for transmission.
	 */
	private static byte[] encode(final OpCode opCode,
								 final boolean purgeDeletes,
								 final long changesCrc)
	{
		// 7 = opcode + OpCode + PurgeDeletes + a 4-byte CRC; this must change if a field is added.
		final ByteBuffer buffer = ByteBuffer.allocate(7);
		// Little endian applies only to the CRC, since the other fields are single bytes.
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put((byte) MY_OPERATION.mCode);
		buffer.put((byte) opCode.mCode);
		// The flag goes on the wire as 1 for true and 0 for false.
		buffer.put(purgeDeletes ? (byte) 1 : (byte) 0);
		// Keeps only the low 32 bits of the CRC, so a value held as an unsigned 32-bit number
		// keeps its bit pattern.
		buffer.putInt((int) changesCrc);

		return buffer.array();
	}

	// ---- Methods ----
	@Override
	public String toString()
	{
		return "ClosePutChangesRequest{" +
				"OpCode=" + mOpCode +
				", PurgeDeletes=" + mPurgeDeletes +
				", ChangesCrc=" + mChangesCrc +
				'}';
	}
}
