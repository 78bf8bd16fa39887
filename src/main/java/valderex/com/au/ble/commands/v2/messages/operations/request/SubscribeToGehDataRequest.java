package valderex.com.au.ble.commands.v2.messages.operations.request;

import java.io.ByteArrayOutputStream;

import valderex.com.au.ble.commands.v2.GehEvent;
import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

/**
 * This message-only request is sent to the Unit. See associated OpType values for information about behaviours.
 * <p>
 * For information about the message structure see {@link DashV2Message}.
 */
public class SubscribeToGehDataRequest extends DashV2Message implements DashV2Request
{
	/** The operation defined for this message. */
	public static final Operation MY_OPERATION = Operation.SUBSCRIBE_TO_GEH_DATA;

	// ---- Protocol attributes ----
	/** The Topic this message is targeted to. */
	public GehEvent.R_event mTopic;

	/** The Operation Type this request is to be targeted to. */
	public enum OpType
	{
		/**
		 * Ask the application client to be notified about a specific event.
		 */
		SUBSCRIBE(0x00),

		/**
		 * Ask the application client to not be notified about a specific event.
		 */
		UNSUBSCRIBE(0x01),

		/**
		 * Ask the application client to ignore all events of a subscriber.
		 */
		UNSUBSCRIBE_ALL(0x02),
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

	/** The Operation Type this request is to be targeted to. */
	public OpType mOpType;

	// ---- Construction ----

	/**
	 * Instantiates a new request for being sent to the Dash.
	 *
	 * @param topic
	 * 		The Topic this message is targeted to.
	 * @param opType
	 * 		The Operation Type this request is to be targeted to.
	 */
	public SubscribeToGehDataRequest(final GehEvent.R_event topic, final OpType opType)
	{
		super(MY_OPERATION, encode(topic, opType));
		mTopic = topic;
		mOpType = opType;
	}

	private static byte[] encode(final GehEvent.R_event topic, final OpType opType)
	{
		// 3 bytes: opcode, topic, OpType. This order is the wire layout.
		final ByteArrayOutputStream stream = new ByteArrayOutputStream(1 + 1 + 1);//Opcode+Topic+OpType

		// Opcode
		stream.write(MY_OPERATION.mCode);

		// Topic
		stream.write(topic.mId);

		// OpType
		stream.write(opType.mCode);

		return stream.toByteArray();
	}

	// ---- Methods ----
	@Override
	public String toString()
	{
		return "SubscribeToGehDataRequest{" +
				"Topic=" + mTopic +
				", OpType=" + mOpType +
				'}';
	}
}
