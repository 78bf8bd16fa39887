/*
 * Fetches a changes record by id, gathers the raw bytes passed to saveFileData in an in-memory
 * buffer, and parses them as a Model.Changes protobuf once the device reports that all data was
 * sent. The completion reply arrives under OPEN_GET_CHANGES rather than a transfer operation, so
 * that operation is given to the superclass and checked in onCommandFinished. saveFileData and
 * onCommandFinished share the buffer held in ML. After waiting for the data, onCommandFinished
 * copies the buffer and then resets it, so it starts empty again. Result is assigned only when
 * parsing succeeds.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.drabetec.dash2.protobuf.Model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.request.TransferGetChangesRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.OpenGetChangesResponse;

public class TransferGetChangesDashV2Command extends DashV2CommandWithFileResponse<Model.Changes> {

    private static final String TAG = "TransferGetChangesDashV2Command";

    /**
     * The end of a transfer is signalled by a reply with this operation. The constant is passed to
     * the base constructor and also matched in onCommandFinished.
     */
    public final static Operation FINISHED_OPERATION = Operation.OPEN_GET_CHANGES;

    public TransferGetChangesDashV2Command(int id, long totalSize, int transferCount) throws IOException {
        // The request's first argument is always 0 here; only the id varies.
        super(new TransferGetChangesRequest(0, id), FINISHED_OPERATION, totalSize, transferCount);
    }

    @Override public void onCommandFinished(DashV2Message response) {
        final Operation responseOperation = response.mOperation;
        if (responseOperation != FINISHED_OPERATION) {
            Log.w(TAG, "onCommandFinished: Unexpected result operation: " + responseOperation);
            return;
        }

        final OpenGetChangesResponse openGetChangesResponse = (OpenGetChangesResponse) response;
        final OpenGetChangesResponse.OpStatus status = openGetChangesResponse.mOpStatus;
        if (status == null) {
            Log.w(TAG, "onCommandFinished: Unknown response status: " + openGetChangesResponse.mOpStatusCode);
        } else {
            // Dispatches on status by name, not by ordinal. Every branch except a successful
            // ALL_SENT parse leaves result unset.
            switch (status) {
                case ALL_SENT:
                    final byte[] data;
                    // When the wait for file data fails, nothing is parsed and result stays unset.
                    if (waitForFileData()) {
                        // TODO May not be correct if two are done at the same time!
                        try {
                            ML.receivedFileStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // toByteArray returns a copy, so the reset that follows does not empty
                        // data.
                        data = ML.receivedFileStream.toByteArray();
                    } else {
                        Log.w(TAG, "onCommandFinished: File data not received");
                        // Resetting on failure as well discards partial bytes, so a later use does
                        // not append to them.
                        ML.receivedFileStream.reset();
                        break;
                    }
                    ML.receivedFileStream.reset();

                    // Check data size
                    if (data.length != openGetChangesResponse.mTotalDataSize) {
                        Log.w(TAG, String.format("onCommandFinished Invalid data size %d bytes, expected %d", data.length, openGetChangesResponse.mTotalDataSize));
                        // Still try to parse...
                    }

                    try {
                        // If parsing throws, result stays unassigned and the exception is logged.
                        result = Model.Changes.parseFrom(data);
                    } catch (InvalidProtocolBufferException e) {
                        Log.w(TAG, "onCommandFinished Not valid Changes file data", e);
                    }
                    break;

                case INTERNAL_ERROR:
                    Log.w(TAG, "onCommandFinished: Error response: " + status);
                    break;

                case READY:
                    Log.w(TAG, "onCommandFinished: Unexpected response: " + status);
                    break;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    //protect the received file data
    public final MustLock ML = new MustLock();
    /**
     * Groups the buffer with the object that writers lock on, so chunk appends go through a single
     * monitor.
     */
    public class MustLock {
        public ByteArrayOutputStream receivedFileStream = new ByteArrayOutputStream();   //receive file data is saved here
    }

    @Override
    public void saveFileData(byte[] data) {
        // Locking ML keeps concurrent chunk writes from interleaving. A failed write is only
        // printed, and the later size check logs the shortfall.
        synchronized (ML) {
            try {
                ML.receivedFileStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
