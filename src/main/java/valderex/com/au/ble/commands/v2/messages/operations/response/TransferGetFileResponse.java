/*
 * Transfer response parsed as TRANSFER_GET_FILE; status byte decoding comes entirely from
 * TransferGetResponse.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import valderex.com.au.ble.commands.v2.Operation;

public class TransferGetFileResponse extends TransferGetResponse {
    public static final Operation MY_OPERATION = Operation.TRANSFER_GET_FILE;

    public TransferGetFileResponse(byte[] message) {
        super(MY_OPERATION, message);
    }
}
