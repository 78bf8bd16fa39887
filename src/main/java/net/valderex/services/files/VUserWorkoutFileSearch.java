/*
 * Carries the filter for a workout file search as public fields only, with no methods or checks;
 * any field may be left null. @Bean on the class and @API on each field are kept at runtime, so
 * the names in value can be read by reflection.
 */
package net.valderex.services.files;

import java.util.List;
import java.util.Map;

import au.com.valderex.enums.ActivityType;
import au.com.valderex.enums.UserWorkoutState;
import au.com.valderex.enums.WorkoutType;

import net.valderex.annotations.API;
import net.valderex.annotations.Bean;

/**
 * API-bean describing the filter of a search for a user's scheduled workouts.
 */
@Bean
public class VUserWorkoutFileSearch {
    @API(value = "ranges",
            descr = "Field name to a numeric range. ie ts: [floorTs,ceilTs]")
    public Map<String, List<Double>> ranges;

    @API(value = "userIds",
            descr = "User Ids to search on")
    public List<Long> userIds;

    @API(value = "state",
            descr = "Workout state to search on")
    public UserWorkoutState state;

    @API(value = "sports",
            descr = "Sports to search on")
    public List<ActivityType> sports;

    @API(value = "excludeWorkouts",
            descr = "Workout types left out of the results")
    public List<WorkoutType> excludeWorkouts;

    /**
     * isNull and isNotNull hold field names as plain strings, like the keys of ranges.
     */
    @API(value = "isNull",
            descr = "Fields that must be empty")
    public List<String> isNull;

    @API(value = "isNotNull",
            descr = "Fields that must be set")
    public List<String> isNotNull;
}
