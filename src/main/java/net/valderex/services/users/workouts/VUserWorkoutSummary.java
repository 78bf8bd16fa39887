package net.valderex.services.users.workouts;

/**
 * Summary of a user's scheduled workout. Every field is boxed and may be null.
 */
public class VUserWorkoutSummary {

    public Integer durationSecs;
    /**
     * Whether the workout is a simple one; only workouts with this explicitly false have a
     * workout file to fetch.
     */
    public Boolean simple;

    public Integer getDurationSecs() {
        return durationSecs;
    }

    /**
     * Boolean.FALSE.equals(simple) matches "explicitly false", and null counts as not false.
     */
    public Boolean getSimple() {
        return simple;
    }

    public void setDurationSecs(Integer durationSecs) {
        this.durationSecs = durationSecs;
    }

    public void setSimple(Boolean simple) {
        this.simple = simple;
    }
}
