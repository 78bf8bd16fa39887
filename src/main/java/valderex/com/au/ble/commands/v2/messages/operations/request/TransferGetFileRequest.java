/*
 * Requests a range of file fragments; TransferGetRequest does the nine-byte encoding, and this
 * class only supplies TRANSFER_GET_FILE as the operation and names the range in toString.
 */
package valderex.com.au.ble.commands.v2.messages.operations.request;

import valderex.com.au.ble.commands.v2.Operation;

public class TransferGetFileRequest extends TransferGetRequest {
    public static final Operation MY_OPERATION = Operation.TRANSFER_GET_FILE;

    public TransferGetFileRequest(long fileFragmentsRangeFrom, long fileFragmentsRangeTo) {
        super(MY_OPERATION, fileFragmentsRangeFrom, fileFragmentsRangeTo);
    }

    @Override
    public String toString() {
        return "TransferGetFileRequest{" +
                "FileFragmentsRangeFrom=" + mFragmentsRangeFrom +
                ", FileFragmentsRangeTo=" + mFragmentsRangeTo +
                '}';
    }
}
