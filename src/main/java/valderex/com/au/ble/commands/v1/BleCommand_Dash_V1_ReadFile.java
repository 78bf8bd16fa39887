/*
 * Reads a file from the dash with op 3 and streams its contents into the given OutputStream. A
 * failing status as the first reply ends with false. Otherwise a frame starting with type byte 2
 * carries a four-byte length at offset 1. Later frames are written out and counted until a
 * one-byte frame 04 arrives after the counted bytes reach that length. When a listener is given,
 * onStart runs on the length frame, onProgress on each change of whole percent, and onFinish on
 * completion or I/O failure.
 */
package valderex.com.au.ble.commands.v1;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import valderex.com.au.services.IProgressUpdate;
import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_ReadFile extends AbstractBleCommand_Dash_V1<Boolean> {
    public final String toString;
    /**
     * Negative until the length frame arrives; the reply branches below depend on it.
     */
    public long filelength = -1;
    public final OutputStream out;
    public final IProgressUpdate progress;
    /**
     * Last percent reported, so repeats of the same percent are not sent.
     */
    public volatile int lastProgress = 0;
    /**
     * Counts every byte written to out and gates acceptance of the end frame.
     */
    public long payLoadRecd = 0;
    public List<byte[]> extras = new ArrayList<>();
    /**
     * Counts the same bytes, but only while a listener exists and the length is positive, for the
     * percent.
     */
    public final AtomicLong totalSize = new AtomicLong(0);

    public BleCommand_Dash_V1_ReadFile(final String fileName, OutputStream out, IProgressUpdate progress) {
        super(getPayload(fileName)[0], 3);
        final byte[][] bytes = getPayload(fileName);
        for (int i = 1; i < bytes.length; i++) {
            extras.add(bytes[i]);
        }
        this.out = out;
        this.progress = progress;
        toString = "read " + fileName;
        String.format("%s", toString);
    }

    public static byte[][] getPayload(String fileName) {
        byte[] textBytes = fileName.getBytes();
        byte[] data = new byte[3 + textBytes.length];
        data[0] = 0x01;
        data[1] = ArrayUtils.uint8(1 + textBytes.length);
        data[2] = 3; // read op
        for (int i = 0; i < textBytes.length; i++) {
            data[3 + i] = textBytes[i];
        }
        return frame(data);
    }

    @Override
    public List<byte[]> getDataBlobs() {
        return extras;
    }


    @Override
    public Boolean getResultWhenNoResponse() {
        return false;
    }

    @Override
    public boolean onCharacteristicChanged(Boolean accumulated, UUID charUuid, byte[] reply) {
        boolean isFinished = false;
        try {
            // The failure check only applies before the length is known.
            if (filelength < 0 && isStatusMessage(reply) && reply[4] != 0) {
                result = false;
                isFinished = true;
            } else {
                // Only the first frame starting with 2 is read as the length; later ones are
                // written as data.
                if (reply[0] == 2 && filelength < 0) {
                    filelength = ArrayUtils.uint32(reply, 1);
                    String.format("Filelength is " + filelength);
                    if (progress != null) {
                        progress.onStart();
                    }
                } else if (payLoadRecd >= filelength && reply.length == 1 && reply[0] == 4) {
                    String.format("File transfer complete");
                    try {
                        // Flushes and then closes out; exceptions from either are ignored and the
                        // read still succeeds.
                        out.flush();
                    } catch (IOException ignored) {}
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {}
                    }
                    result = true;
                    isFinished = true;
                    if (progress != null) {
                        progress.onFinish();
                    }
                } else {
                    out.write(reply);
                    payLoadRecd = payLoadRecd + reply.length;
                    if (progress != null) {
                        if (filelength > 0) {
                            // The local progress shadows the field, hence this.progress below.
                            // Example: 250 of 1000 bytes gives 25.
                            int progress = Double.valueOf(((double) totalSize.addAndGet(reply.length)) / ((double) filelength) * 100).intValue();
                            if (lastProgress != progress) {
                                this.progress.onProgress(progress);
                                lastProgress = progress;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A write failure ends the command with false and still calls onFinish.
            Log.e(BleCommand_Dash_V1_ReadFile.class.getSimpleName(), "Error in reading file", e);
            result = false;
            isFinished = true;
            if (progress != null) {
                progress.onFinish();
            }
        }
        return isFinished;
    }

    @Override
    public String toString() {
        return toString;
    }
}
