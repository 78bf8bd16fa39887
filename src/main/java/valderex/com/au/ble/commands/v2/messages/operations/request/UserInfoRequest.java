/*
 * Marks the shared user-info message as a DashV2Request; the encoding and any IOException from the
 * constructor both come from UserInfoRequestResponse.
 */
package valderex.com.au.ble.commands.v2.messages.operations.request;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.UserInfoRequestResponse;

public class UserInfoRequest extends UserInfoRequestResponse implements DashV2Request {

    public UserInfoRequest(UserInfoRequestResponse.OpType opType, String value) throws IOException {
        super(opType, value);
    }
}
