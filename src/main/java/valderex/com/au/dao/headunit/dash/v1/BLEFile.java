package valderex.com.au.dao.headunit.dash.v1;

import com.drabetec.dash1.ble.commands.v1.DashIO_V1;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import valderex.com.au.utils.ArrayUtils;

/**
 * One directory entry from the head unit's file listing, possibly with a name that continues over
 * several BLE frames.
 */
public class BLEFile
{

    // Members
    public final long length;
    public final int atts;
    /**
     * Bytes of the filename still expected in later frames; addFrame counts this down to zero.
     */
    public long remainder = 0;
    public String filename;
    public long lastModified = 0;

    /**
     * Transient: processing state is kept out of Java serialisation and is false again after
     * deserialising.
     */
    public transient boolean processed = false;
    public String path = null;

    public BLEFile( String filename, long length, int atts, long lastModified) {
        this.filename = filename;
        this.length = length;
        this.atts = atts;
        this.lastModified = lastModified;

        path = DashIO_V1.getPath( filename );
    }

    /**
     * Attribute bit that marks a directory entry; bit 2 (value 2) marks a hidden entry.
     */
    public static final int DIRECTORY = 0x10;

    public int getAtts() {
        return atts;
    }

    public String getFilename() {
        return filename;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getLength() {
        return length;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return (atts&DIRECTORY)==DIRECTORY;
    }

    public boolean isFile() {
        return !isDirectory();
    }

    public boolean isHidden() {
        return (atts&2)==2;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    @Override
    public String toString() {
        return String.format("filename=%s len=%d, atts=%d",filename,length,atts);
    }

    public BLEFile( byte[] bytes, int swFwVersion )
    {
        // The attribute byte is signed in Java, so a byte with the top bit set gives a negative
        // atts; the bit tests still work.
        this.atts = bytes[3];
        this.length = ArrayUtils.uint32(bytes, 4);
        // Byte 1 holds the full name length in the header; whatever this frame did not carry is
        // left to later frames.
        remainder = bytes[1] -bytes.length +2;
        int offset = 12;



        /**
         * Older firmware (nonzero version below 2022) sends no date time
         */
        if( swFwVersion!=0 && swFwVersion<2022 )
        {
            // The name starts right after the 4-byte length when no date and time are sent.
            offset  = 8;
        }
        else
        {// Date format := day of month bits 0-4, month of year bits 5-8, year minus base year(1980) bits 9-15
            // Example: a date value of 0x5A21 decodes to day 1, month 1, year 45 + 1980 = 2025.
            int date = ArrayUtils.uint16(bytes, 8);

            // Time format := seconds divided by 2 bits 0-4, minutes bits 5-10, hours bits 11-15
            int time = ArrayUtils.uint16(bytes, 10);

            // Build calendar
            Calendar cal = new GregorianCalendar(TimeZone.getDefault());
            // Clears the fields not set below, so milliseconds are zero instead of the current
            // time.
            cal.clear();
            cal.set(Calendar.DATE,            0x1f&date);           // Day of month 5 bits 0-4
            // Calendar months count from 0, so the encoded month 1 to 12 is shifted down by one.
            cal.set(Calendar.MONTH,     ((0x01e0&date)>>5) -1);    // Month of year 4 bits 5-8 minus 1 base
            cal.set(Calendar.YEAR,      ((0xfe00&date)>>9) +1980);    // 1980 base
            cal.set(Calendar.SECOND,    (0x001f&time) *2);          // Seconds divided by 2 when encoded; 5 bits
            cal.set(Calendar.MINUTE,    (0x07e0&time) >>5);         // Minutes; 6 bits
            cal.set(Calendar.HOUR_OF_DAY,(0xf800&time) >>11);       // Hours; 5 bits

            lastModified = cal.getTimeInMillis();
        }

        byte[] bytes1 = new byte[bytes.length-offset];
        for(int i=offset; i<bytes.length; i++) {
            bytes1[i-offset] = bytes[i];
        }
        // Decodes with the platform default charset; trim drops padding spaces and control bytes
        // at both ends.
        filename = new String(bytes1).trim();
        path = DashIO_V1.getPath( filename );
    }

    /**
     * Appends the next frame of the file name; returns true once all expected bytes have arrived.
     */
    public boolean addFrame( byte[] filename ) {
        // Each frame is trimmed before being joined, so spaces at a frame boundary inside the name
        // are lost.
        this.filename +=  new String(filename).trim();
        path = DashIO_V1.getPath( this.filename );
        // Uses the untrimmed frame length; the count must land exactly on zero, and overshooting
        // gives a negative remainder and never true.
        return ( (remainder -= filename.length) ==0 );
    }
}
