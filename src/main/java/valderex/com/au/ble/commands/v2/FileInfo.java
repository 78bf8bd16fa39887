/*
 * An immutable value holding a file's fragment count, total size, CRC32 and path. Equality and
 * hashing use all four fields, and Objects.equals and Objects.hash allow a null path.
 */
package valderex.com.au.ble.commands.v2;

import java.util.Objects;

public class FileInfo
{
    public final int mTotalFragments;
    public final long mTotalDataSize;
    public final long mCrc32;
    public final String mFilePath;

    public FileInfo(int totalFragments, long totalDataSize, long crc32, String filePath)
    {
        mTotalFragments = totalFragments;
        mTotalDataSize = totalDataSize;
        mCrc32 = crc32;
        mFilePath = filePath;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals a plain FileInfo.
        if (o == null || FileInfo.class != o.getClass()) return false;
        FileInfo fileInfo = (FileInfo) o;
        return mTotalFragments == fileInfo.mTotalFragments && mTotalDataSize == fileInfo.mTotalDataSize && mCrc32 == fileInfo.mCrc32 && Objects.equals(mFilePath, fileInfo.mFilePath);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mTotalFragments, mTotalDataSize, mCrc32, mFilePath);
    }

    @Override
    public String toString()
    {
        return "FileInfo" + "{TotalFragments=" + mTotalFragments +
                ", TotalDataSize=" + mTotalDataSize +
                ", Crc32=" + mCrc32 +
                ", FilePath='" + mFilePath + '\'' +
                '}';
    }
}
