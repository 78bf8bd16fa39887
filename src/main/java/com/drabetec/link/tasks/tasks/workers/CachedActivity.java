/*
 * Holds workout result details together with a cached file and a CRC32 of that file. The checksum
 * is computed once, in the constructor, so later changes to the file are not reflected in crc32.
 * toString serialises the details to JSON with the shared GsonManager.
 */
package com.drabetec.link.tasks.tasks.workers;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.CRC32;

import net.valderex.services.activities.VUserWorkoutResult;

import valderex.com.au.utils.GsonManager;

public class CachedActivity
{
    public final VUserWorkoutResult activityDetails;
    public final File cacheFile;
    public final long crc32;

    public CachedActivity(VUserWorkoutResult activityDetails, File cacheFile)
    {
        this.activityDetails = activityDetails;
        this.cacheFile = cacheFile;
        crc32 = calculateCrc(cacheFile);
    }

    /**
     * Returns 0 when the file is missing, is not a regular file or cannot be read. Callers cannot
     * tell these cases apart from a file whose checksum really is 0.
     */
    public static long calculateCrc(File file)
    {
        if(!file.exists())
        {
            Log.w("CachedActivity", String.format("Failed to calculate crc. File `%s` does not exist.", file.getAbsolutePath()));
            return 0;
        }

        if(!file.isFile())
        {
            Log.w("CachedActivity", String.format("Failed to calculate crc. File `%s` is a directory.", file.getAbsolutePath()));
            return 0;
        }

        FileInputStream fileInputStream = null;

        try
        {
            fileInputStream = new FileInputStream(file);

            CRC32 crc32 = new CRC32();
            // The file is read in chunks of 10000 bytes, so memory use stays fixed whatever the
            // file size. A 25000-byte file takes three reads: 10000, 10000 and 5000.
            byte[] buffer = new byte[10000];
            int bytesRead;

            // read returns -1 at end of file, which ends the loop.
            while((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) > 0)
            {
                crc32.update(buffer, 0, bytesRead);
            }

            return crc32.getValue();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed on every path, including after an exception; errors during
            // close are ignored.
            if (fileInputStream != null)
                try
                {
                    fileInputStream.close();
                }
                catch (IOException ignored)
                {
                }
        }

        return 0;
    }


    @Override
    public String toString()
    {
        return "CachedActivity{" +
                "activityDetails=" + GsonManager.getInstance(true).toJson(activityDetails) +
                ",\n cacheFile=" + cacheFile +
                ", crc32=" + crc32 +
                '}';
    }
}
