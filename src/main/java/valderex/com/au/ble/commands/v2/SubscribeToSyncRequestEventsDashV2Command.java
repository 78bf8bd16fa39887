/*
 * Subscribes to sync-request events by passing a shared, prebuilt SUBSCRIBE request to the
 * no-reply subscription base.
 */
package valderex.com.au.ble.commands.v2;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.request.SubscribeToGehDataRequest;

public class SubscribeToSyncRequestEventsDashV2Command extends SubscribeToGehDataDashV2Command {

    public SubscribeToSyncRequestEventsDashV2Command(int transferCount) throws IOException {
        super(REQUEST, transferCount);
    }

    /**
     * Built once when the class initialises, so each command instance sends this same request
     * object.
     */
    public static final SubscribeToGehDataRequest REQUEST = new SubscribeToGehDataRequest(
            GehEvent.R_event.R_event_sync_request,
            SubscribeToGehDataRequest.OpType.SUBSCRIBE);
}
