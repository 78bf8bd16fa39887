package net.valderex.services.users.headunit;

/**
 * API-bean describing a user's headunit record in the cloud. Every field is boxed and may be null;
 * fields left null are not sent.
 */
public class VUserHeadunit {

    public Integer manufacturerId;
    public String serial;
    public String swVersion;
    /**
     * build and hwBuild are Double, so whole build numbers travel as values such as 3100.0; any
     * getter here may return null, which throws if unboxed to a primitive.
     */
    public Double build;
    public String product;
    public String model;
    public String hwVersion;
    public Double hwBuild;
    public Long lastSyncTs;
    public String name;
    /**
     * How many days worth of workouts are synced to the headunit.
     */
    public Integer workoutDays;
    /**
     * When set, describes firmware on offer for this head unit; in Dash1JobsTest, setting it on
     * the cloud's record and calling refreshDash gives the app's Dash an fwUpdate.
     */
    public VUserHeadunitFirmware fwUpdate;

    public Double getBuild() {
        return build;
    }

    public VUserHeadunitFirmware getFwUpdate() {
        return fwUpdate;
    }

    public Double getHwBuild() {
        return hwBuild;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public Long getLastSyncTs() {
        return lastSyncTs;
    }

    public Integer getManufacturerId() {
        return manufacturerId;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getProduct() {
        return product;
    }

    public String getSerial() {
        return serial;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public Integer getWorkoutDays() {
        return workoutDays;
    }

    public void setBuild(Double build) {
        this.build = build;
    }

    public void setFwUpdate(VUserHeadunitFirmware fwUpdate) {
        this.fwUpdate = fwUpdate;
    }

    public void setHwBuild(Double hwBuild) {
        this.hwBuild = hwBuild;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public void setLastSyncTs(Long lastSyncTs) {
        this.lastSyncTs = lastSyncTs;
    }

    public void setManufacturerId(Integer manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public void setWorkoutDays(Integer workoutDays) {
        this.workoutDays = workoutDays;
    }
}
