/*
 * Supplies shared day and timestamp formats set to the device's default time zone, and a rough age
 * in whole years from a birth time in epoch milliseconds.
 */
package valderex.com.au.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    public static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("dd MMM yy");
    public static final SimpleDateFormat TIME_FORMAT =
        new SimpleDateFormat("dd MMM yy HH:mm:ss");

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
        TIME_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    public static Integer getAge(Long birthMills){
        long currentMills=System.currentTimeMillis();

        Integer age;
        if (birthMills != null && birthMills > 0) {
            SimpleDateFormat yearSdf = new SimpleDateFormat("yyyy");
            String dob = yearSdf.format(new Date(birthMills));
            // Only calendar years are subtracted, so a birth in December 2000 gives 1 on any day
            // of 2001; null or non-positive input yields null.
            age = Integer.valueOf(yearSdf.format(new Date(currentMills))) - Integer.valueOf(dob);

            age=Math.abs(age);

        } else
            age = null;
        return age;
    }

}
