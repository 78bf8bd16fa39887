/*
 * Sends a SET user-info request whose value is the string "0", passing it and the packet size
 * limit to UserInfoDashV2Command.
 */
package valderex.com.au.ble.commands.v2;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.UserInfoRequestResponse;
import valderex.com.au.ble.commands.v2.messages.operations.request.UserInfoRequest;

public class ClearUserInfoDashV2Command extends UserInfoDashV2Command {
    public ClearUserInfoDashV2Command(final int maxPacketSize) throws IOException {
        super(new UserInfoRequest(UserInfoRequestResponse.OpType.SET, "0"), maxPacketSize);
    }
}
