/*
 * Wraps a GET_CRC reply without parsing it: the raw bytes go to DashV2Message along with the
 * operation, and no fields are extracted here.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

public class GetCrcResponse extends DashV2Message {
    public static final Operation MY_OPERATION = Operation.GET_CRC;
    public GetCrcResponse(byte[] bytes) {
        super(MY_OPERATION, bytes);
    }
}
