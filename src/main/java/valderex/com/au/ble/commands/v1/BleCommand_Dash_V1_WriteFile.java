/*
 * Turns a named local file into a queue of packets. The queue holds the framed name header, a
 * length record, the file bytes in chunks of at most 20, and a closing one-byte record. The first
 * header frame goes to the superclass and the rest wait in blob. getDataBlobs hands out blob as
 * the live list and uses it to report progress and timing. onCharacteristicChanged sets the result
 * from status messages.
 */
package valderex.com.au.ble.commands.v1;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valderex.com.au.services.IProgressUpdate;
import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_WriteFile extends AbstractBleCommand_Dash_V1_Boolean {
    public final String toString;
    public final List<byte[]> blob = new ArrayList<byte[]>();

    public long start = 0;
    public long end = 0;
    public final int blobCount;
    public final long length;
    public int lastProgress = 0;
    public final IProgressUpdate progress;

    public BleCommand_Dash_V1_WriteFile(final String filename, final File file, final IProgressUpdate progress) {
        // getPayload runs here and again below because super() must be the first statement, so its
        // frames cannot be kept beforehand; only the first frame is passed up.
        super(getPayload(filename)[0], 4);

        length = file.length();
        toString = String.format("write %s (%d)", filename, file.length());
        final String s = String.format("%s", toString);

        this.progress = progress;

        final byte[][] payload = getPayload(filename);
        for (int i = 1; i < payload.length; i++) {
            this.blob.add(payload[i]);
        }

        // Length record: tag byte 2 followed by the four bytes ArrayUtils.uint32 gives for the
        // file length.
        final byte[] b = ArrayUtils.uint32(file.length());
        final byte[] md = new byte[5];
        md[0] = 2;
        for (int i = 0; i < b.length; i++) {
            md[i + 1] = b[i];
        }
        this.blob.add(md);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[20];

            for (int len = fis.read(buffer); len > 0; len = fis.read(buffer)) {
                // A short read is copied into an array of exact length, so a 45-byte file yields
                // chunks of 20, 20 and 5 bytes with no trailing padding.
                if (len < 20) {
                    final byte[] bb = new byte[len];
                    for (int i = 0; i < bb.length; i++) {
                        bb[i] = buffer[i];
                    }
                    buffer = bb;
                }
                this.blob.add(buffer);
                // A fresh buffer each pass is needed because the list still holds a reference to
                // the one just added.
                buffer = new byte[20];
            }
        } catch (final IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch(final IOException ignored) { }
            }
        }

        this.blob.add(new byte[] { 4 });
        // blobCount is fixed here as the total record count and serves as the progress
        // denominator.
        this.blobCount = this.blob.size();
        final String log = String.format("write %s (%d) (blobs=%d)", file.getName(), file.length(), this.blobCount);
    }

    static public byte[][] getPayload(final String name) {
        // The name length and the copy both use the default-charset bytes of the name.
        final byte[] nameBytes = name.getBytes();
        final byte[] payload = new byte[3 + nameBytes.length];
        payload[0] = 0x01;
        payload[1] = ArrayUtils.uint8(nameBytes.length + 1);
        payload[2] = 0x04;
        for (int i = 0; i < nameBytes.length; i++) {
            payload[3 + i] = nameBytes[i];
        }
        return AbstractBleCommand_Dash_V1.frame(payload);
    }

    /**
     * start is stamped and onStart fired on the first call only. Progress is the truncated share
     * of records gone from blob: with blobCount 50 and 20 left, (30/50)*100 gives 60. onProgress
     * fires only when that value changes. end is stamped while exactly one record remains.
     */
    public List<byte[]> getDataBlobs() {
        if(start == 0) {
            start = System.currentTimeMillis();
            if(progress != null) progress.onStart();
        }

        // Notify progress
        if(progress != null) {
            int p = 0;
            if(blobCount != 0) {
                p = Double.valueOf(((double) (blobCount - blob.size()) / (double) blobCount) * 100).intValue();
            }
            if(lastProgress != p) {
                progress.onProgress(p);
                lastProgress = p;
            }

            if(blob.size() == 0) progress.onFinish();
        }

        if(blob.size() == 1) end = System.currentTimeMillis();

        return blob;
    }

    /**
     * With end equal to start the double division gives Infinity, or NaN for an empty file,
     * instead of throwing.
     */
    public Double getTransferBytesSec()  {
        final double tt = (end - start) / 1000.0;
        return length / tt;
    }

    public Long getTransferMs()  {
        return (end - start);
    }

    public String toString() {
        return toString;
    }

    public Boolean getResultWhenNoResponse() {
        return false;
    }

    @Override
    public boolean onCharacteristicChanged(final Boolean dummyResult,
                                           final UUID uuid,
                                           final byte[] value) {
        // Once blob is empty, a status message settles the command: the result is true only when
        // its fifth byte is 0.
        if (AbstractBleCommand_Dash_V1.isStatusMessage(value) && blob.size() == 0) {
            result = value[4] == 0;
            return true;
        } else if (start == 0 &&
                AbstractBleCommand_Dash_V1.isStatusMessage(value) &&
                value[4] != 0) {
            // A nonzero status before getDataBlobs first runs ends the command early with false;
            // any other message returns false and leaves result alone.
            result = false;
            return true;
        }
        return false;
    }
}
