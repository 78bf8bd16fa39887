/*
 * Builds a user-info SET request from the composite ID of the given UserInfo. Reply handling is
 * inherited, and a successful reply becomes a UserInfo result.
 */
package valderex.com.au.ble.commands.v2;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.UserInfoRequestResponse;
import valderex.com.au.ble.commands.v2.messages.operations.request.UserInfoRequest;

public class SetUserInfoDashV2Command extends UserInfoDashV2Command {

    public SetUserInfoDashV2Command(UserInfo userInfo, int transferCount) throws IOException {
        super(new UserInfoRequest(UserInfoRequestResponse.OpType.SET, userInfo.mCompositeId), transferCount);
    }
}
