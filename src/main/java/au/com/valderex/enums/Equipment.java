package au.com.valderex.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Equipment type.
 */
public enum Equipment {
    road,
    mtb,
    cx,
    tt,
    ss,
    commute,
    indoor,
    track,
    gravel;

    /**
     * Whether any equipment applies to the given activity type.
     */
    public static boolean hasAny(ActivityType activityType) {
        // True only for ride, brick and xtrain. A null activityType throws NullPointerException at
        // the switch.
        switch (activityType) {
            case ride:
            case brick:
            case xtrain:
                return true;
            default:
                return false;
        }
    }

    /**
     * Check activity type validity for this equipment.
     * @param activityType The given activity type
     * @return True if this is valid for the given activity type.
     */
    public boolean validFor(ActivityType activityType) {
        // Every constant is listed, so this returns true for all of them. A new constant left out
        // of this list returns false.
        switch (this) {
            case road:
            case mtb:
            case cx:
            case tt:
            case ss:
            case commute:
            case indoor:
            case track:
            case gravel:
                return true;
            default:
                return false;
        }
    }

    /**
     * For a given activity type returns the valid equipment options for the activity type.
     * @param activityType The given activity type
     * @return The equipment types valid for the given activity type.
     */
    public static List<Equipment> values(ActivityType activityType) {
        // Built fresh on each call and kept in declaration order. It holds all nine constants for
        // ride, brick or xtrain and is empty otherwise.
        var values = new ArrayList<Equipment>();
        for (Equipment e : values()) {
            if (e.validOn(activityType)) {
                values.add(e);
            }
        }
        return values;
    }

    /**
     * Checks if the given activityType is valid with this Equipment type
     * @param activityType the activity type to check
     * @return true if the Equipment type is valid with the given activity type
     */
    public boolean validOn(ActivityType activityType) {
        // The result depends only on activityType, not on this, and matches hasAny.
        switch (activityType) {
            case ride:
            case brick:
            case xtrain:
                return true;
            default:
                return false;
        }
    }
}
