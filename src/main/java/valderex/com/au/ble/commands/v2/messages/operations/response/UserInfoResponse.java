/*
 * Response whose parsing is wholly inherited from UserInfoRequestResponse; it only forwards the
 * raw message bytes.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import valderex.com.au.ble.commands.v2.messages.operations.UserInfoRequestResponse;

public class UserInfoResponse extends UserInfoRequestResponse {

    public UserInfoResponse(byte[] message) {
        super(message);
    }
}
