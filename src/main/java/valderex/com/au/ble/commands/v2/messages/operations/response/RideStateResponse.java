/*
 * Response whose parsing is wholly inherited from RideStateRequestResponse; it only forwards the
 * raw message bytes.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import valderex.com.au.ble.commands.v2.messages.operations.RideStateRequestResponse;

public class RideStateResponse extends RideStateRequestResponse {

    public RideStateResponse(byte[] message) {
        super(message);
    }
}
