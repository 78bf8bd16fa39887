/*
 * Groups a user's dob, gender, maxHr, thresholdBpm, thresholdWatts and weight as nullable boxed
 * public fields with plain getters and setters. VUser holds one in its atts field and prints it
 * through toString, which this class does not override.
 */
package net.valderex.services.users;

import au.com.valderex.enums.Gender;

public class VUserAttribute {
    /**
     * These values are kept apart from VUser's own dob, maxHr and weight fields; nothing here
     * copies between them.
     */
    public Long dob;
    public Gender gender;
    public Integer maxHr;
    public Integer thresholdBpm;
    public Integer thresholdWatts;
    public Double weight;

    public Long getDob() {
        return dob;
    }

    public Gender getGender() {
        return gender;
    }

    public Integer getMaxHr() {
        return maxHr;
    }

    public Integer getThresholdBpm() {
        return thresholdBpm;
    }

    public Integer getThresholdWatts() {
        return thresholdWatts;
    }

    public Double getWeight() {
        return weight;
    }

    public void setDob(Long dob) {
        this.dob = dob;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setMaxHr(Integer maxHr) {
        this.maxHr = maxHr;
    }

    public void setThresholdBpm(Integer thresholdBpm) {
        this.thresholdBpm = thresholdBpm;
    }

    public void setThresholdWatts(Integer thresholdWatts) {
        this.thresholdWatts = thresholdWatts;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }
}
