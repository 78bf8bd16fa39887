package net.valderex.services.utils;

import java.util.TimeZone;

/**
 * The phone's time zone as sent to the user's account: its id, its offset from UTC without
 * daylight saving and the daylight saving amount, both in milliseconds.
 */
public class VTimezoneInfo {

    public String id;
    public Integer rawOffset;
    public Integer dstSavings;

    /**
     * Leaves every field null.
     */
    public VTimezoneInfo() {
    }

    public VTimezoneInfo(TimeZone timeZone) {
        id = timeZone.getID();
        // The offset excludes daylight saving: a zone at UTC+10 gives 36000000.
        rawOffset = timeZone.getRawOffset();
        // Zero for a zone that has no daylight saving.
        dstSavings = timeZone.getDSTSavings();
    }

    public Integer getDstSavings() {
        return dstSavings;
    }

    public String getId() {
        return id;
    }

    public Integer getRawOffset() {
        return rawOffset;
    }

    public void setDstSavings(Integer dstSavings) {
        this.dstSavings = dstSavings;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRawOffset(Integer rawOffset) {
        this.rawOffset = rawOffset;
    }
}
