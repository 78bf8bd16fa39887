/*
 * Carries a detailed user-workout record. On top of what VUserWorkoutSummary holds, it adds a
 * position as lon and lat, a UserWorkoutState, an id, a count and three zone sizes. Each field is
 * public and also has a plain getter and setter that read or write it directly, with no checks or
 * conversions.
 */
package net.valderex.services.users.workouts;

import au.com.valderex.enums.UserWorkoutState;

public class VUserWorkoutDetailed extends VUserWorkoutSummary {

    /**
     * Starts at 0, while every other field here starts as null until set; setColCount still
     * accepts null and stores it.
     */
    public Short colCount = 0;
    public Long tworkoutId;

    public Double lon;
    public Double lat;
    public UserWorkoutState state;

    public Integer zoneSize;

    public Integer zonePaceSize;

    public Integer zoneHrSize;

    public Short getColCount() {
        return colCount;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public UserWorkoutState getState() {
        return state;
    }

    public Long getTworkoutId() {
        return tworkoutId;
    }

    public Integer getZoneHrSize() {
        return zoneHrSize;
    }

    public Integer getZonePaceSize() {
        return zonePaceSize;
    }

    public Integer getZoneSize() {
        return zoneSize;
    }

    public void setColCount(Short colCount) {
        this.colCount = colCount;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public void setState(UserWorkoutState state) {
        this.state = state;
    }

    public void setTworkoutId(Long tworkoutId) {
        this.tworkoutId = tworkoutId;
    }

    public void setZoneHrSize(Integer zoneHrSize) {
        this.zoneHrSize = zoneHrSize;
    }

    public void setZonePaceSize(Integer zonePaceSize) {
        this.zonePaceSize = zonePaceSize;
    }

    public void setZoneSize(Integer zoneSize) {
        this.zoneSize = zoneSize;
    }
}
