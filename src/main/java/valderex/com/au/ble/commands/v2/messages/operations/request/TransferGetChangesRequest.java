/*
 * Requests a range of changes fragments; the nine-byte encoding comes from TransferGetRequest, and
 * this class only supplies TRANSFER_GET_CHANGES as the operation and labels the range in toString.
 */
package valderex.com.au.ble.commands.v2.messages.operations.request;

import valderex.com.au.ble.commands.v2.Operation;

public class TransferGetChangesRequest extends TransferGetRequest {
    public static final Operation MY_OPERATION = Operation.TRANSFER_GET_CHANGES;

    public TransferGetChangesRequest(long changesFragmentsRangeFrom, long changesFragmentsRangeTo) {
        super(MY_OPERATION, changesFragmentsRangeFrom, changesFragmentsRangeTo);
    }

    @Override
    public String toString() {
        return "TransferGetChangesRequest{" +
                "ChangesFragmentsRangeFrom=" + mFragmentsRangeFrom +
                ", ChangesFragmentsRangeTo=" + mFragmentsRangeTo +
                '}';
    }
}
