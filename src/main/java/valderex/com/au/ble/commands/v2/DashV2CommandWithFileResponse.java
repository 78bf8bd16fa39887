package valderex.com.au.ble.commands.v2;

import android.util.Log;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.IOException;
import java.util.UUID;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.LongMessageFragment;
import valderex.com.au.ble.commands.v2.messages.operations.request.DashV2Request;
import valderex.com.au.ble.commands.v2.messages.operations.response.TransferGetResponse;

public abstract class DashV2CommandWithFileResponse<T> extends DashV2CommandWithResponse<T> {
    public final Operation mStartOperation;
    public final Operation mCompleteOperation;
    public final long mTotalDataSize;

    public DashV2CommandWithFileResponse(DashV2Request request,
                                         Operation completeOperation,
                                         long totalDataSize,
                                         int maxPacketSize) throws IOException {
        super(request, maxPacketSize);
        this.mStartOperation = request.mOperation;
        this.mCompleteOperation = completeOperation;
        this.mTotalDataSize = totalDataSize;
    }

    @Override
    public void cancel() {
        // This is cleared before the base cancel so that waitForFileData stops polling.
        mReadFile = false;
        super.cancel();
    }

    /**
     * @return the size of received data (based on received packets)
     */
    public long getReceivedFileSize() {
        long result;
        synchronized (ML) {
            // Reads are done under ML because the count is updated from the receive side.
            result = ML.receivedDataCount;
        }
        return result;
    }

    /**
     * @param message the received message or message fragment.
     *
     * @return <b>true</b> if the complete operation message was received,
     * <b>false</b> otherwise.
     */
    @Override
    public boolean onCharacteristicChanged(DashV2Message message) {
        if (message.mOperation == Operation.LONG_MESSAGE_FRAGMENT) {
            // Add fragment and try to find if all fragments were assembled...
            message = addFragment((LongMessageFragment) message);
        }

        if (message != null) {
            // Result received (long message was assembled or we had simple finished message)
            if (message.mOperation == mCompleteOperation) {
                onCommandFinished(message);
                return true;
            } else if (message.mOperation == mStartOperation) {
                // The start-operation reply is assumed to be a TransferGetResponse, so subclasses
                // must use a matching request.
                TransferGetResponse response = (TransferGetResponse) message;
                if (response.mOpStatus == null) {
                    Log.w("DashV2CommndWFileRespns",
                            "onStartTransferCommandFinished: Unknown response status: " + response.mOpStatusCode);
                    cancel();
                } else {
                    switch (response.mOpStatus) {
                        case TRANSFER_STARTED:
                            // The transfer is still running, so the command is not finished yet.
                            return false;
                        default: // Error receiving file
                            cancel();
                            break;
                    }
                }
            } else {
                Log.w("DashV2CommndWFileRespns",
                        "onStartTransferCommandFinished: Unexpected result operation: " + message.mOperation);
                cancel();
            }
        }
        return false;
    }

    public class MustLock {
        public long receivedDataCount = 0;
    }
    public final MustLock ML = new MustLock();

    public volatile boolean mReadFile = true;

    /**
     * Wait until file data is read.
     *
     * @return <b>true</b> if file data was fully read. Return <b>false</b> if reading operation
     * was cancelled.
     */
    public boolean waitForFileData() {
        // This polls every 200 ms. Interrupts are swallowed, so only a cancel or enough data ends
        // the loop.
        while (mReadFile && getReceivedFileSize() < mTotalDataSize) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return mReadFile;
    }

    /**
     * Method called when file data is received.
     *
     * @param data the received file data.
     */
    public abstract void saveFileData(final byte[] data);

    @Override
    public boolean onCharacteristicChanged(T unused, UUID characteristicUuid, byte[] data) {
        return onCharacteristicChanged(CollectionUtils.decode(data));
    }
}
