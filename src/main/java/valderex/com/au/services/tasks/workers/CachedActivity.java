/*
 * Pairs a workout result with its local cache file and a CRC32 of the file's bytes, taken once at
 * construction. The checksum stays 0 when the file is missing, is not a regular file, or cannot be
 * fully read. A value of 0 therefore also stands for no usable checksum.
 */
package valderex.com.au.services.tasks.workers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import net.valderex.services.activities.VUserWorkoutResult;

import valderex.com.au.utils.GsonManager;

public class CachedActivity {
    public final VUserWorkoutResult activityDetails;
    public final File cacheFile;
    public final long crc32;

    public CachedActivity(VUserWorkoutResult activityDetails, File cacheFile) {
        this.activityDetails = activityDetails;
        this.cacheFile = cacheFile;
        long crc = 0;
        if (cacheFile.exists() && cacheFile.isFile()) {

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(cacheFile);
                Checksum checksum = new CRC32();
                // The file is read in 10000-byte chunks. read returns -1 at the end of the file,
                // which ends the loop.
                byte[] bytesBuffer = new byte[10000];
                int bytesWritten;
                while ((bytesWritten = fis.read(bytesBuffer, 0, bytesBuffer.length)) > 0) {
                    checksum.update(bytesBuffer, 0, bytesWritten);
                }
                // Assigned only after the whole file is read, so an error partway through leaves
                // crc at 0 rather than a partial sum.
                crc = checksum.getValue();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // A IOException here should not be a big issue
                    }
                }
            }
        }

        this.crc32 = crc;
    }

    @Override
    public String toString() {
        // The details are rendered as JSON through the shared Gson instance.
        return "CachedActivity{" +
                "activityDetails=" + GsonManager.getInstance(true).toJson(activityDetails) +
                ",\n cacheFile=" + cacheFile +
                ", crc32=" + crc32 +
                '}';
    }
}
