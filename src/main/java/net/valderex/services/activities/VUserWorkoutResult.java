/*
 * Holds one workout record of a user as public fields with matching getters and setters, linking
 * it to a VUser, a VUserRoute and a VUserWorkoutDetailed, and renders itself as JSON in
 * toString(). Every field starts null and no accessor validates or copies, so an object passed to
 * a setter stays shared with the caller.
 */
package net.valderex.services.activities;

import au.com.valderex.enums.ActivityResultType;
import au.com.valderex.enums.UserWorkoutState;
import au.com.valderex.enums.WorkoutType;

import net.valderex.services.users.VUser;
import net.valderex.services.users.routes.VUserRoute;
import net.valderex.services.users.workouts.VUserWorkoutDetailed;

import valderex.com.au.utils.GsonManager;

public class VUserWorkoutResult {
	
	/**
	 * The id, activityId and workoutId fields are boxed Longs, so an unset value is null rather
	 * than zero and must be checked before unboxing.
	 */
	public Long id = null;
	public Long activityId = null;
	public String tz = null;
	public Long ts = null;
	public Long startTs = null;
	public Long workoutId = null;
	public ActivityResultType activity = null;
	public WorkoutType workout = null;
	public UserWorkoutState state = null;
	public String name = null;
	/**
	 * Boolean rather than boolean, so null, true and false are all possible; unboxing
	 * getFavorite() into a boolean throws NullPointerException while it is null.
	 */
	public Boolean favorite = null;
	public VUserWorkoutDetailed scheduled = null;
	public VUserRoute route = null;
	public Long createdTime = null;
	public Long modifedTime = null;
	public VUser user = null;
	
	// Getters
	public ActivityResultType getActivity() {
		return activity;
	}
	public Long getActivityId() {
		return activityId;
	}
	public Long getCreatedTime() {
		return createdTime;
	}
	public Boolean getFavorite() {
		return favorite;
	}
	public Long getId() {
		return id;
	}
	public Long getModifedTime() {
		return modifedTime;
	}
	public String getName() {
		return name;
	}
	public VUserRoute getRoute() {
		return route;
	}
	public VUserWorkoutDetailed getScheduled() {
		return scheduled;
	}
	public Long getStartTs() {
		return startTs;
	}
	public UserWorkoutState getState() {
		return state;
	}
	public Long getTs() {
		return ts;
	}
	public String getTz() {
		return tz;
	}
	public VUser getUser() {
		return user;
	}
	public WorkoutType getWorkout() {
		return workout;
	}
	public Long getWorkoutId() {
		return workoutId;
	}
	
	// Setters
	public void setActivity(ActivityResultType activity) {
		this.activity = activity;
	}
	public void setActivityId(Long activityId) {
		this.activityId = activityId;
	}
	public void setCreatedTime(Long createdTime) {
		this.createdTime = createdTime;
	}
	public void setFavorite(Boolean favorite) {
		this.favorite = favorite;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setModifedTime(Long modifedTime) {
		this.modifedTime = modifedTime;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setRoute(VUserRoute route) {
		this.route = route;
	}
	public void setScheduled(VUserWorkoutDetailed scheduled) {
		this.scheduled = scheduled;
	}
	public void setStartTs(Long startTs) {
		this.startTs = startTs;
	}
	public void setState(UserWorkoutState state) {
		this.state = state;
	}
	public void setTs(Long ts) {
		this.ts = ts;
	}
	public void setTz(String tz) {
		this.tz = tz;
	}
	public void setUser(VUser user) {
		this.user = user;
	}
	public void setWorkout(WorkoutType workout) {
		this.workout = workout;
	}
	public void setWorkoutId(Long workoutId) {
		this.workoutId = workoutId;
	}
	
	// Override
	@Override
	public String toString() {
		// Wraps the text from GsonManager.SINGLETON.toJson(this) in a VUserWorkoutResult{ prefix
		// and a closing brace; how the inner part is formatted, including null fields, is decided
		// by that shared instance.
		return "VUserWorkoutResult{" + GsonManager.SINGLETON.toJson(this) + '}';
	}
}
