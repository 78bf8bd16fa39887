/*
 * Abstract base for user-info commands: subclasses supply the request, and onCommandFinished turns
 * the reply into a UserInfo result. It checks that the reply is for USER_INFO, casts it, and
 * dispatches on the op type's ordinal. Only ordinal 2 produces a result, parsed from the reply's
 * composite user id. Ordinal 3 is logged as a failed request, and 0 and 1 are logged as
 * unexpected. A mismatched operation, an unmapped op type code or any other ordinal leaves result
 * unassigned.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.UserInfoRequestResponse;
import valderex.com.au.ble.commands.v2.messages.operations.request.UserInfoRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.UserInfoResponse;

public abstract class UserInfoDashV2Command extends DashV2CommandWithResponse<UserInfo> {

    private static final String TAG = "UserInfoDashV2Command";

    public UserInfoDashV2Command(UserInfoRequest request, int transferCount) throws IOException {
        super(request, transferCount);
    }

    @Override public void onCommandFinished(DashV2Message response) {

        final Operation responseOperation = response.mOperation;
        if (responseOperation != Operation.USER_INFO) {
            Log.w(TAG, "onCommandFinished: Unexpected result operation: " + responseOperation);
            return;
        }

        // The USER_INFO check above guards this cast.
        final UserInfoResponse userInfoResponse = (UserInfoResponse) response;
        final UserInfoRequestResponse.OpType opType = userInfoResponse.mOpType;
        if (opType == null) {
            Log.w(TAG, "onCommandFinished: Unknown result op type: " + userInfoResponse.mOpTypeCode);
        } else {
            // Op types are handled by their position in the enum
            switch (opType.ordinal()) {
                // The parsing constructor throws on a malformed id, for example
                // NumberFormatException for "a_b_1". That exception propagates out of this method,
                // and result stays unassigned.
                case 2:
                    final String compositeUserId = userInfoResponse.mCompositeUserId;
                    result = new UserInfo(compositeUserId);
                    break;

                case 3:
                    Log.w(TAG, "onCommandFinished: Request Failed");
                    break;

                case 0:
                case 1:
                    // The first two op types are not expected in a result
                    Log.w(TAG, "onCommandFinished: Unexpected result op type: " + opType);
                    break;

                // Ordinals above 3 are ignored without logging.
                default:
                    break;
            }
        }
    }
}
