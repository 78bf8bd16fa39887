/*
 * Decodes byte 1 of a transfer reply into a numeric status and a matching OpStatus constant, after
 * the superclass has taken the whole message.
 */
package valderex.com.au.ble.commands.v2.messages.operations.response;

import java.nio.ByteBuffer;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

/**
 * Reads the operation status code from a transfer response.
 * <p>
 * Status Code table
 * 00 - TRANSFER_STARTED
 * 01 - ERROR_INVALID_RANGE
 * 02 - ERROR_INVALID_STATE
 * 03 - TRANSFER_IN_PROGRESS
 */
public abstract class TransferGetResponse extends DashV2Message {


    /**
     * Signed value of byte 1, so it ranges from -128 to 127; a byte of 0xFF reads as -1.
     */
    public final int mOpStatusCode;
    /**
     * Null when the code matches no constant, for example 5 or -1; callers must check before using
     * it.
     */
    public final TransferGetResponse.OpStatus mOpStatus;


    public TransferGetResponse(Operation operation, byte[] message) {
        super(operation, message);

        // The message needs at least two bytes, or the second get throws BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(message);
        // Skip the operation byte
        buffer.get();
        mOpStatusCode = buffer.get();
        TransferGetResponse.OpStatus status = null;
        // Linear search over the four constants; a code of 3 stops at TRANSFER_IN_PROGRESS.
        for (TransferGetResponse.OpStatus s : TransferGetResponse.OpStatus.values()) {
            if (s.mCode == mOpStatusCode) {
                status = s;
                break;
            }
        }
        mOpStatus = status;
    }

    public enum OpStatus {
        TRANSFER_STARTED(0),
        ERROR_INVALID_RANGE(1),
        ERROR_INVALID_STATE(2),
        TRANSFER_IN_PROGRESS(3);
        public final int mCode;

        OpStatus(int code) {
            mCode = code;
        }
    }

}
