/*
 * Plain bean describing one file by name, last-modified timestamp, length and MD5 checksum. Its
 * public fields are mirrored by getters and setters, and every field is a boxed type, so any of
 * them can be null.
 */
package valderex.com.au.dao;

public class FileMetadata {

    public String filename;
    public Long lastModifiedTs;
    public Long length;
    public String md5sum;

    public String getFilename() {
        return filename;
    }

    public Long getLastModifiedTs() {
        return lastModifiedTs;
    }

    public Long getLength() {
        return length;
    }

    public String getMd5sum() {
        return md5sum;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setLastModifiedTs(Long lastModifiedTs) {
        this.lastModifiedTs = lastModifiedTs;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }
}
