package valderex.com.au.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Ids found in JAVA_TO_ANDROID are replaced before lookup; any other id goes straight to TimeZone.
 */
public class TimezoneUtils {

    // This is a map of
    // Java timezone IDs
    // against their
    // respective Android ID.
    // This does not contain
    // all of Java's timezones
    // and should be added to
    // if those are needed.
    public static final Map<String, String> JAVA_TO_ANDROID =
        new HashMap<>();
    static {
        JAVA_TO_ANDROID.put(
            "ACT",
            "Australia/Darwin"
        );
        JAVA_TO_ANDROID.put(
            "AET",
            "Australia/Canberra"
        );
        JAVA_TO_ANDROID.put(
            "AGT",
            "America/Argentina/Buenos_Aires"
        );
        JAVA_TO_ANDROID.put(
            "ART",
            "Etc/GMT-2"
        );
        JAVA_TO_ANDROID.put(
            "AST",
            "US/Alaska"
        );
        JAVA_TO_ANDROID.put(
            "Africa/Juba",
            "Africa/Khartoum"
        );
        JAVA_TO_ANDROID.put(
            "America/Bahia_Banderas",
            "America/Mexico_City"
        );
        JAVA_TO_ANDROID.put(
            "America/Creston",
            "Etc/GMT+7"
        );
        JAVA_TO_ANDROID.put(
            "America/Kralendijk",
            "Etc/GMT+4"
        );
        JAVA_TO_ANDROID.put(
            "America/Lower_Princes",
            "Etc/GMT+4"
        );
        JAVA_TO_ANDROID.put(
            "America/Matamoros",
            "Etc/GMT+5"
        );
        JAVA_TO_ANDROID.put(
            "America/North_Dakota/Beulah",
            "Etc/GMT+6"
        );
        JAVA_TO_ANDROID.put(
            "America/Ojinaga",
            "Etc/GMT+7"
        );
        JAVA_TO_ANDROID.put(
            "America/Santa_Isabel",
            "Etc/GMT+8"
        );
        JAVA_TO_ANDROID.put(
            "America/Sitka",
            "Etc/GMT+9"
        );
        JAVA_TO_ANDROID.put(
            "Antarctica/Macquarie",
            "Etc/GMT-11"
        );
        JAVA_TO_ANDROID.put(
            "Antarctica/Troll",
            "Etc/GMT"
        );
        JAVA_TO_ANDROID.put(
            "Asia/Chita",
            "Etc/GMT-9"
        );
    }

    public static TimeZone getTimeZone(String timeZoneId) {

        if (JAVA_TO_ANDROID.containsKey(
                timeZoneId)
        ) {
            timeZoneId = JAVA_TO_ANDROID
                .get(timeZoneId);
        }

        // Ensure a value was provided
        // from the supplied name&&
        // if none exists then return
        // the default local TimeZone
        // object.
        if (timeZoneId == null) {
            return TimeZone.getDefault();
        }

        // An unknown id gives GMT here rather than null, so the null check below does not catch
        // unrecognised names.
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);

        if(timeZone == null) {
            timeZone = TimeZone.getDefault();
        }

        return timeZone;
    }

    /**
     * Dash wants the timezone string to be from a list
     * that are not standard timezone strings.
     * This map is a copy of this list.
     */
    public static final Map<String, Double> DASH_TZ_MAP;
    static {
        DASH_TZ_MAP= new HashMap<>();
        DASH_TZ_MAP.put("Greenwich Mean Time", 0.0);
        DASH_TZ_MAP.put("British Summer Time", 1.0);
        DASH_TZ_MAP.put("Irish Summer Time",1.0);
        DASH_TZ_MAP.put("Western Europe Time",0.0);
        DASH_TZ_MAP.put("West Eur Summer Time", 1.0);
        DASH_TZ_MAP.put("Central Europe Time",1.0);
        DASH_TZ_MAP.put("Cent Eur Summer Time",2.0);
        DASH_TZ_MAP.put("Eastern Europe Time",2.0);
        DASH_TZ_MAP.put("Est Eur Summer Time",3.0);
        DASH_TZ_MAP.put("Moscow Time",3.0);
        DASH_TZ_MAP.put("Moscow Summer Time",4.0);
        DASH_TZ_MAP.put("Atlantic Std Time",-4.0);
        DASH_TZ_MAP.put("Atlantic DL Time",-3.0);
        DASH_TZ_MAP.put("Eastern Std Time",-5.0);
        DASH_TZ_MAP.put("Est. Daylight Time",-4.0);
        DASH_TZ_MAP.put("Central Std Time",-6.0);
        DASH_TZ_MAP.put("Cent Daylight Time",-5.0);
        DASH_TZ_MAP.put("Mountain Std Time",-7.0);
        DASH_TZ_MAP.put("Mt Daylight Time",-6.0);
        DASH_TZ_MAP.put("Pacific Std Time",-8.0);
        DASH_TZ_MAP.put("Pac Daylight Time",-7.0);
        DASH_TZ_MAP.put("Hawaiian Std Time",-10.0);
        DASH_TZ_MAP.put("Alaska Standard Time",-9.0);
        DASH_TZ_MAP.put("Alaska Daylight Time",-8.0);
        DASH_TZ_MAP.put("Aus Eastern Time",10.0);
        DASH_TZ_MAP.put("Aus E Daylight Time",11.0);
        DASH_TZ_MAP.put("Aus Central Time",9.5);
        DASH_TZ_MAP.put("Aus C Daylight Time", 10.5);
        DASH_TZ_MAP.put("Aus Western Time",8.0);
        DASH_TZ_MAP.put("Armenia Summer Time",5.0);
        DASH_TZ_MAP.put("Bangladesh Time",6.0);
        DASH_TZ_MAP.put("West Indonesia Time",7.0);
        DASH_TZ_MAP.put("China Standard Time",8.0);
        DASH_TZ_MAP.put("Japan Standard Time",9.0);
    }

    /**
     * Attempts to find a relevant Dash timezone from an offset.
     * This method has a preference towards returning the prior used
     * Dash Timezone name
     */
    public static String toDashTimeZone(TimeZone tz, String oldValue) {
        long millis = System.currentTimeMillis();
        // Uses the offset right now, daylight saving included, so the same zone can map to a
        // different name across the year. Example: 34200000 ms is 9.5 hours.
        double hoursOffSet = tz.getOffset(millis) / 1000.0 / 60.0 / 60.0;
        String newValue = null;
        // first look for the exact offset
        for(Map.Entry<String, Double> entry : DASH_TZ_MAP.entrySet()) {
            // Double.equals needs an exact match; offsets here are whole or half hours, which are
            // exact in binary.
            if (entry.getValue().equals(hoursOffSet)) {
                if(oldValue != null && oldValue.equals(entry.getKey())) {
                    // if the old value maps back to this hour then use the old value
                    return oldValue;
                }
                // With no old value the first match in map order is returned; with one, the first
                // match is kept unless the old value matches later.
                if(oldValue == null) {
                    // if you've no preference then return this
                    return entry.getKey();
                } else if(newValue == null) {
                    // this will be a suitable candidate unless we can find the old value later
                    newValue = entry.getKey();
                }
            }
        }
        if(newValue == null) {
            // Retries at the half hour with the fractional part dropped: 5.75 is tried as 5.5,
            // while -3.5 becomes -3.0 + 0.5 = -2.5.
            hoursOffSet = (int) hoursOffSet + 0.5;
            // now look for half hours
            for(Map.Entry<String, Double> entry : DASH_TZ_MAP.entrySet()) {
                if (entry.getValue().equals(hoursOffSet)) {
                    if (oldValue != null && oldValue.equals(entry.getKey())) {
                        // if the old value maps back to this hour then use the old value
                        return oldValue;
                    }
                    if (oldValue == null) {
                        // if you've no preference then return this
                        return entry.getKey();
                    } else if (newValue == null) {
                        // this will be a suitable candidate unless we can find the old value later
                        newValue = entry.getKey();
                    }
                }
            }
        }
        if(newValue == null) {
            // Last try truncates toward zero: -2.5 becomes -2.0.
            hoursOffSet = (int) hoursOffSet;
            // now look for the truncated whole hour
            for(Map.Entry<String, Double> entry : DASH_TZ_MAP.entrySet()) {
                if (entry.getValue().equals(hoursOffSet)) {
                    if (oldValue != null && oldValue.equals(entry.getKey())) {
                        // if the old value maps back to this hour then use the old value
                        return oldValue;
                    }
                    if (oldValue == null) {
                        // if you've no preference then return this
                        return entry.getKey();
                    } else if (newValue == null) {
                        // this will be a suitable candidate unless we can find the old value later
                        newValue = entry.getKey();
                    }
                }
            }
        }
        // Null when no offset, half hour or whole hour matches.
        return newValue;
    }
}
