package valderex.com.au.ble.commands.v2.messages.operations;

import com.drabetec.dash2.protobuf.Event;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import valderex.com.au.ble.commands.v2.Operation;

/**
 * Represents the CURRENT_RIDE_STATE operation of DASH V2 API, which is used to request the remote device
 * to send the current Ride State information, or use to send the Ride State from the Unit to the Dash.
 * <p>
 * <b>Octets:</b>
 * <table>
 * <caption>Message</caption>
 * <tr><td>Opcode</td><td>Ride Action</td></tr>
 * <tr><td>1</td><td>1</td></tr>
 * </table>
 */
public abstract class RideStateRequestResponse extends DashV2Message
{
	/** The operation defined for this message. */
	public static final Operation MY_OPERATION = Operation.CURRENT_RIDE_STATE;

	/** The raw byte that represents the ride State. */
	public int mRideEventCode;

	/** The ride state as a known event. Null if not recognised.*/
	public Event.RideAction mRideEvent;

	/**
	 * Decodes the given data into a Ride State Request Response message.
	 *
	 * @param data
	 * 		The packed byte array which is expected to be in the pre-defined format. See {@link RideStateRequestResponse}
	 * 		for information on expected content.
	 */
	public RideStateRequestResponse(byte[] data)
	{
		super(MY_OPERATION, data);
		// Skips the opcode at index 0, so the ride action is read from index 1. The length
		// argument overshoots the array, but ByteArrayInputStream clamps it to data.length.
		final ByteArrayInputStream stream = new ByteArrayInputStream(data, 1, data.length);

		// Decode the Ride Event
		mRideEventCode = stream.read();
		// forNumber returns null for unrecognised codes, and toString then prints the raw code.
		mRideEvent = Event.RideAction.forNumber(mRideEventCode);
	}

	@Override
	public String toString()
	{
		return "RideStateRequestResponse{" +
				"RideEvent=" + (mRideEvent == null ? "Unknown:" + mRideEventCode : mRideEvent.toString()) +
				'}';
	}

	/**
	 * Creates a Ride State message for the given ride action.
	 *
	 * @param rideEvent
	 * 		The ride action to transmit.
	 */
	public RideStateRequestResponse(final Event.RideAction rideEvent)
	{
		super(MY_OPERATION, encode(rideEvent));
		mRideEventCode = rideEvent.getNumber();
		mRideEvent = rideEvent;
	}

	private static byte[] encode(final Event.RideAction rideEvent)
	{
		// The capacity of 1 is only a starting size; the stream grows to fit the two bytes
		// written.
		final ByteArrayOutputStream stream = new ByteArrayOutputStream(1);

		stream.write(MY_OPERATION.mCode);// uint8, Opcode
		// Only the low 8 bits of the action number are written, so a number above 255 would be cut
		// off on the wire.
		stream.write(rideEvent.getNumber());// uint8, Events uint8_t

		return stream.toByteArray();
	}
}
