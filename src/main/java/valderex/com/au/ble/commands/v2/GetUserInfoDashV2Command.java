/*
 * Sends a user-info GET request with an empty string argument, reusing one request built when the
 * class loads. Response handling is inherited from UserInfoDashV2Command.
 */
package valderex.com.au.ble.commands.v2;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.UserInfoRequestResponse;
import valderex.com.au.ble.commands.v2.messages.operations.request.UserInfoRequest;

public class GetUserInfoDashV2Command extends UserInfoDashV2Command {

    public static final UserInfoRequest GET_USER_INFO_REQUEST;

    static {
        try {
            GET_USER_INFO_REQUEST = new UserInfoRequest(UserInfoRequestResponse.OpType.GET, "");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public GetUserInfoDashV2Command(int timeoutMs) throws IOException {
        super(GET_USER_INFO_REQUEST, timeoutMs);
    }

    // rethrows the original exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
