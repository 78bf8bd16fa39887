/*
 * Subscribes to ride-action events by sending a prebuilt SUBSCRIBE request through the no-reply
 * GEH subscription base.
 */
package valderex.com.au.ble.commands.v2;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.request.SubscribeToGehDataRequest;

public class SubscribeToRideStateEventsDashV2Command extends SubscribeToGehDataDashV2Command {

    public SubscribeToRideStateEventsDashV2Command(int transferCount) throws IOException {
        super(REQUEST, transferCount);
    }

    /**
     * A single static request is created at class initialisation and shared by every instance of
     * this command.
     */
    public static final SubscribeToGehDataRequest REQUEST = new SubscribeToGehDataRequest(
            GehEvent.R_event.R_event_ride_action,
            SubscribeToGehDataRequest.OpType.SUBSCRIBE);
}
