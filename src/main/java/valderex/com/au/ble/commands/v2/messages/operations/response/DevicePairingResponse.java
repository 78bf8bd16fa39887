/*
 * Gives the shared device pairing message a response type; all parsing of the bytes happens in
 * DevicePairingRequestResponse.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import valderex.com.au.ble.commands.v2.messages.operations.DevicePairingRequestResponse;

public class DevicePairingResponse extends DevicePairingRequestResponse {
    public DevicePairingResponse(byte[] bytes) {
        super(bytes);
    }
}
