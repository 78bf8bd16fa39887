package valderex.com.au.ble.commands.v2.messages.operations.request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

/**
 * This message is sent to the Dash at the end of any file transfer in any direction.
 * <p>
 * <b>Octets:</b>
 * <table>
 * <caption>Payload</caption>
 * <tr><td>Opcode</td><td>PutCode</td><td>FileCRC</td></tr>
 * <tr><td>1</td><td>1</td><td>4</td></tr>
 * </table>
 */
public class ClosePutFileRequest extends DashV2Message implements DashV2Request
{
	/** The operation defined for this message. */
	public static final Operation MY_OPERATION = Operation.CLOSE_PUT_FILE;

	// ---- Protocol attributes ----
	/** An opcode that represents the action that comes with the end of a file transfer */
	public enum OpCode
	{
		/** The received file must be saved and indexed. Used for any persisted Ride files */
		SAVE_GENERIC(0x00),

		/** The unsolicit file or garbage file received */
		DROP_FILE(0x01),

		/** This file is meant to be used inside the app, but won't be saved permanently */
		SAVE_TEMPORARY(0x02),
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

	/** A number to verify if the file was correct transferred */
	public final long mFileCrc;

	// ---- Construction ----

	/**
	 * Instantiates a new request for being sent to the Dash.
	 *
	 * @param opCode
	 * 		Represents the OpCode on this message.
	 * @param fileCrc
	 * 		The CRC of the transferred file.
	 */
	public ClosePutFileRequest(final OpCode opCode, final long fileCrc)
	{
		super(MY_OPERATION, encode(opCode, fileCrc));
		mOpCode = opCode;
		mFileCrc = fileCrc;
	}

	/**
	 * Encodes this message for outgoing transmission.
	 *
	 * @param opCode
	 * 		Represents the OpCode on this message.
	 * @param fileCrc
	 * 		The CRC of the transferred file.
	 *
	 * @return The encoded byte array, ready for transmission.
	 */
	private static byte[] encode(final OpCode opCode, final long fileCrc)
	{
		// 6 = opcode + OpCode + a 4-byte CRC.
		final ByteBuffer buffer = ByteBuffer.allocate(6);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put((byte) MY_OPERATION.mCode);
		buffer.put((byte) opCode.mCode);
		// The CRC is written as 4 little-endian bytes made from the low 32 bits of the long.
		buffer.putInt((int) fileCrc);

		return buffer.array();
	}

	// ---- Methods ----
	@Override
	public String toString()
	{
		return "ClosePutFileRequest{" +
				"OpCode=" + mOpCode +
				", FileCrc=" + mFileCrc +
				'}';
	}
}
