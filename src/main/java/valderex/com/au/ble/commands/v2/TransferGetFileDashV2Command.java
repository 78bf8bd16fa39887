/*
 * Downloads a file by number, writing each received chunk straight to the caller's OutputStream
 * and reporting percentage progress. Completion arrives as an OPEN_GET_FILE reply. On ALL_SENT,
 * result is true only if waiting for the data succeeds and no chunk write has failed. writeFailed
 * is the state shared between the chunk writer and the finish handler. Nothing here flushes or
 * closes the caller's stream.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.request.TransferGetFileRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.OpenGetFileResponse;
import valderex.com.au.services.IProgressUpdate;

public class TransferGetFileDashV2Command extends DashV2CommandWithFileResponse<Boolean> {

    private static final String TAG = "TransferGetFileDashV2Command";

    public final static Operation FINISHED_OPERATION = Operation.OPEN_GET_FILE;

    public TransferGetFileDashV2Command(OutputStream fileOutputStream, int fileNumber, long totalSize, int transferCount, IProgressUpdate progressUpdate) throws IOException {
        super(new TransferGetFileRequest(0, fileNumber), FINISHED_OPERATION, totalSize, transferCount);

        // The stream must not be null, because saveFileData writes to it without a check.
        ML.receivedFileStream = fileOutputStream;
        this.progressUpdate = progressUpdate;
    }

    @Override public void onCommandFinished(DashV2Message response) {
        final Operation responseOperation = response.mOperation;
        if (responseOperation != FINISHED_OPERATION) {
            Log.w(TAG, "onCommandFinished: Unexpected result operation: " + responseOperation);
            return;
        }

        final OpenGetFileResponse openGetFileResponse = (OpenGetFileResponse) response;
        final OpenGetFileResponse.OpStatus status = openGetFileResponse.mOpStatus;
        if (status == null) {
            Log.w(TAG, "onCommandFinished: Unknown response status: " + openGetFileResponse.mOpStatusCode);
        } else {
            switch (status) {
                case ALL_SENT:
                    // Wait until the file data has been received
                    result = waitForFileData();
                    // A failed chunk write overrides a successful wait, so missing data is
                    // reported as failure.
                    if (writeFailed) {
                        result = false;
                    }
                    break;

                // These errors, and any status not named in this switch, leave result unassigned.
                case ERROR_FILE_NOT_FOUND:
                case ERROR_FILE_NOT_EXISTS:
                case ERROR_PATH_IS_DIRECTORY:
                case ERROR_INVALID_STATE:
                case ERROR_FILE_TOO_LARGE:
                case ERROR_TRANSFER_ABORTED:
                    // Treat all these errors as the same...
                    Log.w(TAG, "onCommandFinished: Error response: " + status);
                    break;
            }
        }
    }

    @Override
    public void onProgress()
    {
        if( progressUpdate != null )
        {
            // Multiplying by 100L before dividing keeps precision and uses long arithmetic, so
            // large sizes do not overflow. For example, 2,500 of 10,000 bytes gives 25. A zero
            // total size would throw ArithmeticException.
            int percent = (int) ((getReceivedFileSize() * 100L) / mTotalDataSize);
            progressUpdate.onProgress(percent);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public IProgressUpdate progressUpdate = null;

    /**
     * Declared volatile so that a failure set in saveFileData is visible to onCommandFinished even
     * when the two run on different threads.
     */
    private volatile boolean writeFailed = false;

    //protect the received file data
    public final MustLock ML = new MustLock();
    /**
     * Holds the caller's stream beside the monitor that writes lock on.
     */
    public class MustLock {
        public OutputStream receivedFileStream;   //receive file data is saved here
    }

    @Override
    public void saveFileData(byte[] data) {
        synchronized (ML) {
            try {
                // A write failure is recorded, so the transfer reports failure rather than success
                // with missing data.
                ML.receivedFileStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
                writeFailed = true;
            }
        }
    }
}
