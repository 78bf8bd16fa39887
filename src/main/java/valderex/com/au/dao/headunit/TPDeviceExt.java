/*
 * TPDeviceExt holds a flat, mutable snapshot of a head unit or smart bike, copied from a library
 * Device or from a Bluetooth scan result through Factory, so the rest of the app can read and
 * change the values without touching the Device. The private constructor first copies the fields
 * every Device has. It then adds sync times, ride state and ride lists for a Dash, build numbers
 * for a Dash1, and power-meter and trainer readings for a SmartBike, each only when the runtime
 * type matches. Identity rests on the MAC address alone, and the setters assign without checks.
 */
package valderex.com.au.dao.headunit;

import android.bluetooth.le.ScanResult;

import com.drabetec.link.device.Dash;
import com.drabetec.link.device.Dash1;
import com.drabetec.link.device.Device;
import com.drabetec.link.device.DeviceState;
import com.drabetec.link.device.FirmwareUpdate;
import com.drabetec.link.device.SmartBike;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.valderex.services.users.headunit.VUserHeadunitFirmware;

public class TPDeviceExt
{

    public static final String TAG = "TPDeviceExt";

    // Members
    public final String mac;
    public String name, product, model, id, serial, hwVersion;
    /**
     * Set once by a constructor and has no setter, so the three-argument constructor leaves it
     * null for the object's whole life.
     */
    public final String fwVersion;
    public Long lastRouteSync, lastWorkoutSync, lastConfigSync, lastDeviceSync;
    public FirmwareUpdate firmwareUpdate;
    /**
     * Stays UNKNOWN unless a Dash source or setRide replaces it.
     */
    public Dash.RideState ride = Dash.RideState.UNKNOWN;
    public FirmwareUpdate powerMeterFirmwareUpdate;
    /**
     * Non-SmartBike instances keep these empty strings and zero codes, which gives readers
     * non-null values.
     */
    public String leftPowerMeterVersion = "", rightPowerMeterVersion = "";
    public Integer leftPowerMeterVersionCode = 0, rightPowerMeterVersionCode = 0;
    public VUserHeadunitFirmware fwUpdate;
    public Double build, hwBuild;
    public String[] hasFeatures;
    public DeviceState.TaskState state;
    /**
     * These stay null until the Dash or Dash1 branch, or a setter, fills them.
     */
    public Integer  workoutDays, dirtyMask, langBuild, factoryBuild;
    /**
     * -1 marks a value not yet known; the Device constructor replaces both, and the three-argument
     * constructor keeps -1.
     */
    public int manufacturerId = -1, battery = -1;
    public Long ts;
    public boolean isOnline=false;
    /**
     * Both lists start empty, but the ride-list setters replace the reference with whatever is
     * passed, including null.
     */
    public List<String> ridesOnDash = new ArrayList<>();
    public List<String> ridesOnPhone = new ArrayList<>();

    /**
     * Smart bike
     */
    public boolean inDfuMode = false;
    public Float gradient = 0.0F;
    public Integer leftPowerMeterAntId = 0;
    public Long leftPowerMeterSerialNumber = 0L;
    public Integer leftPowerMeterCalibration = 0;
    public Integer rightPowerMeterAntId = 0;
    public Long rightPowerMeterSerialNumber = 0L;
    public Integer rightPowerMeterCalibration = 0;
    /**
     * Defaults to 50, while the other trainer numbers default to zero; only the SmartBike branch
     * or direct assignment changes it.
     */
    public Integer resistance = 50;
    public Integer gradientScalingFactor = 0;
    public Long power = 0L;
    public Integer cadence = 0;
    public Integer powerDistribution = 0;
    public Integer targetPower = 0;
    public Integer crankLength = 0;
    public boolean isKnownDevice = false;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // TPDeviceExt, even with the same mac.
        if (o == null || TPDeviceExt.class != o.getClass()) return false;

        TPDeviceExt oDeviceExt = (TPDeviceExt) o;

        // Only mac counts, so two snapshots of one device reporting battery 40 and 90 are equal
        // and replace each other in sets or map keys; a null mac equals only another null mac.
        if(!Objects.equals(mac, oDeviceExt.mac)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent.
        return Objects.hash( mac);
    }


    public int getBattery() {
        return battery;
    }


    public static class Factory
    {
        public static TPDeviceExt create(Device device) {
            return new TPDeviceExt(device);
        }
        /**
         * Turns the scan result into a library Device first, so scanned devices go through the
         * same copying path as connected ones.
         */
        public static TPDeviceExt create(ScanResult scanResult) {
            Device device = Device.Companion.create(scanResult);
            return new TPDeviceExt(device);

        }
    }

    /**
     * Builds an entry without a Device, leaving every other field at its declared default: battery
     * -1, ride UNKNOWN, fwVersion null.
     */
    public TPDeviceExt(String mac, String product, String name)
    {
        this.mac        = mac;
        this.product    = product;
        this.name       = name;
        fwVersion       = null;
    }

    private TPDeviceExt(Device device)
    {
        name            = device.getName();
        mac             = device.getMac();
        product         = device.getProduct();
        model           = device.getModel();
        id              = device.getId();
        ts              = device.getTs();
        manufacturerId  = device.getManufacturerId();
        serial          = device.getSerial();
        fwVersion       = device.getFwVersion();
        build           = device.getBuild();
        hwVersion       = device.getHwVersion();
        hwBuild         = device.getHwBuild();
        // These two go through setters, whereas the other copied fields are assigned directly.
        setBattery(device.getBatteryLevel());
        setOnline(device.isConnected());

        String features[] = device.getFeatures();
        // Copies the array so later changes to the device's own array do not alter this snapshot;
        // a null array stays null.
        hasFeatures     = features==null ? null : Arrays.copyOf(features,features.length);
        isKnownDevice   = device.isKnownDevice();


        // Separate if checks rather than else-if, so a device whose type matches more than one of
        // Dash, Dash1 and SmartBike receives every matching group of fields.
        if( device instanceof  Dash)
        {
            Dash dash = (Dash)device;
            lastWorkoutSync = dash.getLastWorkoutSync();
            lastRouteSync = dash.getLastRouteSync();
            lastConfigSync = dash.getLastConfigSync();
            lastDeviceSync = dash.getLastDeviceSync();
            fwUpdate = dash.getFwUpdate();
            setRide(dash.getRideState());
            setWorkoutDays(dash.getWorkoutDays());
            setDirtyMask(dash.getDirtyMask());
            // Stores the lists returned by the Dash by reference, through the setters, without
            // copying them.
            setRidesOnDash(dash.getRidesOnDashT());
            setRidesOnPhone(dash.getRidesOnPhoneT());
        }

        if( device instanceof  Dash1)
        {
            Dash1 dash1 = (Dash1)device;
            langBuild = dash1.getLangBuild();
            factoryBuild = dash1.getLangBuild();
            factoryBuild = dash1.getFactoryBuild();

        }

        // Overwrites every trainer default from the field declarations except
        // gradientScalingFactor, which keeps zero here.
        if (device instanceof SmartBike)
        {
            SmartBike bike = (SmartBike) device;

            leftPowerMeterAntId                = bike.getLeftPowerMeterAntId();
            leftPowerMeterSerialNumber         = bike.getLeftPowerMeterSerialNumber();
            leftPowerMeterCalibration          = bike.getLeftPowerMeterCalibration();
            rightPowerMeterAntId               = bike.getRightPowerMeterAntId();
            rightPowerMeterSerialNumber        = bike.getRightPowerMeterSerialNumber();
            rightPowerMeterCalibration         = bike.getRightPowerMeterCalibration();
            resistance                         = bike.getResistance();
            power                              = bike.getPower();
            cadence                            = bike.getCadence();
            powerDistribution                  = bike.getPowerDistribution();
            // The library's grade value is stored in the field named gradient.
            gradient                           = bike.getGrade();
            targetPower                        = bike.getTargetPower();
            firmwareUpdate                     = bike.getFirmwareUpdate();
            inDfuMode                          = bike.getInDfuMode();
            powerMeterFirmwareUpdate           = bike.getPowerMeterFirmwareUpdate();
            leftPowerMeterVersion              = bike.getLeftPowerMeterVersion();
            leftPowerMeterVersionCode          = bike.getLeftPowerMeterVersionCode();
            rightPowerMeterVersion      =       bike.getRightPowerMeterVersion();
            rightPowerMeterVersionCode          = bike.getRightPowerMeterVersionCode();
            crankLength                         = bike.getCrankLength();

        }
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getSerial() {
        return serial;
    }

    public String getMac() {
        return mac;
    }

    public String getName()                { return name; }

    public void setName(String name) {
        this.name = name;
    }

    public String getProduct()             { return product; }

    public String getHwVersion()             { return hwVersion; }

    public VUserHeadunitFirmware getFwUpdate() { return fwUpdate; }

    public String getModel() {
        return model;
    }

    public Dash.RideState getRide() {
        return ride;
    }

    public Long getLastWorkoutSync() {
        return lastWorkoutSync;
    }

    public Long getLastRouteSync() {
        return lastRouteSync;
    }

    public Long getLastConfigSync() {
        return lastConfigSync;
    }

    public Long getLastDeviceSync() {
        return lastDeviceSync;
    }

    public Integer getWorkoutDays() {
        return workoutDays;
    }

    public Integer getDirtyMask() {
        return dirtyMask;
    }

    /**
     * Returns the live list, so changes made by a caller show up in this object.
     */
    public List<String> getRidesOnDash() {
        return ridesOnDash;
    }

    public List<String> getRidesOnPhone() {
        return ridesOnPhone;
    }

    public String getId() {
        return id;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }




    /**
     * Returns the stored array itself; unlike the constructor, this path makes no copy.
     */
    public String[] getHasFeatures() {
        return hasFeatures;
    }

    public Double getBuild() {
        return build;
    }

    public Double getHwBuild() {
        return hwBuild;
    }

    public DeviceState.TaskState getState() {
        return state;
    }


    public Integer getLangBuild() {
        return langBuild;
    }

    public Integer getFactoryBuild() {
        return factoryBuild;
    }

    public void setManufacturerId(int manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    /**
     * Takes any int without a range check, so -1 or any other value passes straight through.
     */
    public void setBattery(int battery) {
        this.battery = battery;
    }


    public void setFwUpdate(VUserHeadunitFirmware fwUpdate) {
        this.fwUpdate = fwUpdate;
    }

    public void setBuild(Double build) {
        this.build = build;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public void setHwBuild(Double hwBuild) {
        this.hwBuild = hwBuild;
    }

    public void setRide(Dash.RideState ride) {
        this.ride = ride;
    }

    public void setLastWorkoutSync(Long lastWorkoutSync) {
        this.lastWorkoutSync = lastWorkoutSync;
    }

    public void setLastRouteSync(Long lastRouteSync) {
        this.lastRouteSync = lastRouteSync;
    }

    public void setLastConfigSync(Long lastConfigSync) {
        this.lastConfigSync = lastConfigSync;
    }

    public void setLastDeviceSync(Long lastDeviceSync) {
        this.lastDeviceSync = lastDeviceSync;
    }

    public void setWorkoutDays(Integer workoutDays) {
        this.workoutDays = workoutDays;
    }

    public void setDirtyMask(Integer dirtyMask) {
        this.dirtyMask = dirtyMask;
    }

    /**
     * Keeps the caller's list as given, so this object and the caller then share one list.
     */
    public void setRidesOnDash(List<String> ridesOnDash) {
        this.ridesOnDash = ridesOnDash;
    }

    public void setRidesOnPhone(List<String> ridesOnPhone) {
        this.ridesOnPhone = ridesOnPhone;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stores the array as given, without the copy the constructor makes.
     */
    public void setHasFeatures(String[] hasFeatures) {
        this.hasFeatures = hasFeatures;
    }

    public void setLangBuild(Integer langBuild) {
        this.langBuild = langBuild;
    }

    public void setFactoryBuild(Integer factoryBuild) {
        this.factoryBuild = factoryBuild;
    }
    public void setState(DeviceState.TaskState state) {this.state = state;}


    public boolean isOnline() {
        return isOnline;
    }

    /**
     * The field and the getter share the name isOnline; this method assigns the field.
     */
    public void setOnline(boolean online) {
        isOnline = online;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    /**
     * Overwrites the flag copied from the Device in the constructor.
     */
    public void setKnownDevice(boolean knownDevice) {
        isKnownDevice = knownDevice;
    }

    public boolean isKnownDevice() {
        return isKnownDevice;
    }

}
