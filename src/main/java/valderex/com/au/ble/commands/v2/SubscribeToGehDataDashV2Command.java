/*
 * Abstract base for commands that send a GEH subscription request and expect no reply; subclasses
 * pass in a fixed request.
 */
package valderex.com.au.ble.commands.v2;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.request.SubscribeToGehDataRequest;

public abstract class SubscribeToGehDataDashV2Command extends DashV2CommandWithoutResponse {

    public SubscribeToGehDataDashV2Command(SubscribeToGehDataRequest message, int transferCount) throws IOException {
        super(message, transferCount);
    }
}
