/*
 * Holds the state of one head unit, combining persisted identity, firmware and sync fields with
 * transient runtime fields such as connection, battery, ride state and pending upload counts. A
 * device is built through Factory.create from a BluetoothDevice or through the constructors, which
 * fix dashVersion and choose an initial product name. dashVersion and build together decide the
 * feature list: each setBuild call recomputes hasFeatures through Features.buildDashFeatures, and
 * may fill in the product name for version 1 units. The class is marked deprecated.
 */
package valderex.com.au.dao.headunit;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.valderex.services.users.headunit.VUserHeadunitFirmware;

@Deprecated
public class TPDevice {

    // Product names of dash devices
    public static final String PRODUCT_NAME_DASH_L10 = "dash";
    /**
     * Product name given to every device whose dashVersion is 2 or higher; it differs from the L10
     * name only by case.
     */
    public static final String PRODUCT_NAME_DASH_2 = "Dash";
    /**
     * Build at or above which setBuild names a version 1 device with no product as an L10.
     */
    public static final Double NOTABLE_BUILD_L10FROM = 3043d;
    /**
     * Version 2 feature gates: buildDashFeatures adds firmware, routes and page editing each only
     * when build is at least the matching threshold.
     */
    public static final Double DASH2_FIRMWARE_FEATURE_FROM_BUILD = 1000000000d;
    public static final Double DASH2_ROUTES_FEATURE_FROM_BUILD = 5766d;
    public static final Double DASH2_PAGE_EDITING_FEATURE_FROM_BUILD = 6336d;

    public static final int DIRTY_NAME = 0;
    public static final int DIRTY_WORKOUT_DAYS = 1;

    public String name;
    public String mac;
    public String manufacturer;
    public Integer manufacturerId;
    public String model;
    public String product;
    public String serial;
    public String id;
    public Long ts;
    public Integer days;
    /**
     * Factory.create sets this to 7 for dash versions 1 and 2 and to 0 otherwise.
     */
    public Integer workoutDays;
    public Integer dirtyMask;
    public String fwVersion;
    public String hwVersion;
    /**
     * Firmware build number; assign it through setBuild so hasFeatures and product are derived
     * from it.
     */
    public Double build;
    public Double hwBuild;
    public Integer langBuild;
    public Integer factoryBuild;
    /**
     * Feature names from Features.getString, rebuilt on every setBuild call; setHasFeatures can
     * replace them directly.
     */
    public String [] hasFeatures;

    /**
     * transient keeps these runtime values out of serialized forms that honour the modifier, and
     * volatile makes each write visible to other threads.
     */
    public transient volatile boolean isConnected = false; // Not persisted UGH
    /**
     * -1 means no battery reading has been set yet.
     */
    public transient volatile int batteryLevel = -1; // Not persisted UGH
    public transient volatile boolean forget = false; // Not persisted UGH
    /**
     * Epoch milliseconds stored by markIgnorePushNotificationsUntil; 0 until then.
     */
    public transient volatile long ignorePushNotificationsUntil = 0L; // Not persisted UGH

    /**
     * Unlike the runtime fields around it, this is not transient, so it is serialized with the
     * device; Factory.create starts it false.
     */
    public boolean isKnownDevice = false;

    /**
     * Sync timestamps and sequence number, boxed so they stay null until first set.
     */
    public Long lastConfigSync;
    public Long lastRouteSync;
    public Long lastWorkoutSync;
    public Long lastDeviceSync;
    public Long lastDeviceSyncSequenceNumber;

    public Boolean manual;

    /**
     * Starts as unknown until setRideState is called.
     */
    public transient volatile RideState rideState = RideState.unknown; // Not persisted UGH

    /**
     * decPendingUploadsDash stops at zero, but incPendingUploadsDash and the plain setters put no
     * bound on these counts.
     */
    public transient volatile int pendingUploadsDash = 0; // Not persisted UGH
    public transient volatile int pendingUploadsApp = 0; // Not persisted UGH

    /**
     * Each instance gets its own list, and the getters return these same lists, so a caller's
     * changes alter this device's state.
     */
    public transient volatile List<String> ridesOnDashT = new ArrayList<>(); // Not persisted UGH
    public transient volatile List<String> ridesOnPhoneT = new ArrayList<>(); // Not persisted UGH

    public VUserHeadunitFirmware fwUpdate;

    /**
     * Fixed at construction; it drives the product name, the default workout days and the feature
     * set.
     */
    public final int dashVersion;



    public enum HeadunitType {
        DASH_D1,
        DASH_L10,
        DASH_M50,
        DASH_L50
    }

    public enum RideState {
        idle,
        inride,
        unknown
    }


    /**
     * Feature identifiers; mString is the text stored in hasFeatures.
     */
    public enum Features {
        SETTINGS("settings"),
        FIRMWARE("firmware"),
        ROUTES("routes"),
        PAGEEDITING("pageEditing");

        public final String mString;

        Features(String string) {
            mString = string;
        }

        public String getString() {
            return mString;
        }

        /**
         * Version 2 or higher always gets settings, then routes, page editing and firmware, each
         * only when build is non-null and at least its threshold, so a null build yields settings
         * alone. Example: build 6000 passes the routes gate (5766) but not page editing (6336),
         * giving [settings, routes]. Any lower version gets settings and firmware whatever the
         * build. Array order follows the add order.
         */
        public static String [] buildDashFeatures(int dashVersion, final Double build) {
            String [] ret;

            if (dashVersion >= 2) {
                ArrayList<String> hasFeatures = new ArrayList<>();
                hasFeatures.add(SETTINGS.getString());
                if (build != null && build >= TPDevice.DASH2_ROUTES_FEATURE_FROM_BUILD) {
                    hasFeatures.add(ROUTES.getString());
                }
                if (build != null && build >= TPDevice.DASH2_PAGE_EDITING_FEATURE_FROM_BUILD) {
                    hasFeatures.add(PAGEEDITING.getString());
                }
                if (build != null && build >= TPDevice.DASH2_FIRMWARE_FEATURE_FROM_BUILD) {
                    hasFeatures.add(FIRMWARE.getString());
                }

                ret = hasFeatures.toArray(new String[]{});

                return ret;
            } else {
                ArrayList<String> hasFeatures = new ArrayList<>();
                hasFeatures.add(SETTINGS.getString());
                hasFeatures.add(FIRMWARE.getString());

                ret = hasFeatures.toArray(new String[]{});

                return ret;
            }
        }
    }



    public static class Factory {
        /**
         * Copies name and address from the Bluetooth device, sets workout days to 7 for versions 1
         * and 2 and to 0 for any other version, and marks the device as not yet known; the product
         * name comes from the constructor.
         */
        public static TPDevice create(final int dashVersion, final BluetoothDevice bluetoothDevice, final int manufacturerId) {
            final TPDevice ret = new TPDevice(dashVersion);
            ret.setName(bluetoothDevice.getName());
            ret.setMac(bluetoothDevice.getAddress());
            ret.setManufacturerId(manufacturerId);
            if (dashVersion == 1 || dashVersion == 2) {
                ret.setWorkoutDays(7);
            } else {
                ret.setWorkoutDays(0);
            }
            ret.setKnownDevice(false);

            return ret;
        }
    }



    /**
     * Treats a device built without a version as version 1.
     */
    public TPDevice() {
        this(1);
    }

    /**
     * Never lets the count go below zero; a call at zero does nothing.
     */
    public void decPendingUploadsDash() {
        if (this.pendingUploadsDash > 0)
            --this.pendingUploadsDash;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public Double getBuild() {
        return build;
    }

    public int getDashVersion() {
        return dashVersion;
    }

    public Integer getDays() {
        return days;
    }

    public Integer getDirtyMask() {
        return dirtyMask;
    }

    public Integer getFactoryBuild() {
        return factoryBuild;
    }

    public VUserHeadunitFirmware getFwUpdate() {
        return fwUpdate;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String[] getHasFeatures() {
        return hasFeatures;
    }

    public Double getHwBuild() {
        return hwBuild;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public String getId() {
        return id;
    }

    public long getIgnorePushNotificationsUntil() {
        return ignorePushNotificationsUntil;
    }

    public Integer getLangBuild() {
        return langBuild;
    }

    public Long getLastConfigSync() {
        return lastConfigSync;
    }

    public Long getLastDeviceSync() {
        return lastDeviceSync;
    }

    public Long getLastDeviceSyncSequenceNumber() {
        return lastDeviceSyncSequenceNumber;
    }

    public Long getLastRouteSync() {
        return lastRouteSync;
    }

    public Long getLastWorkoutSync() {
        return lastWorkoutSync;
    }

    public String getMac() {
        return mac;
    }

    public Boolean getManual() {
        return manual;
    }

    public String getManufacturer() {
        return manufacturer;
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

    public int getPendingUploadsApp() {
        return pendingUploadsApp;
    }

    public int getPendingUploadsDash() {
        return pendingUploadsDash;
    }

    public String getProduct() {
        return product;
    }

    public RideState getRideState() {
        return rideState;
    }

    public List<String> getRidesOnDashT() {
        return ridesOnDashT;
    }

    public List<String> getRidesOnPhoneT() {
        return ridesOnPhoneT;
    }

    public String getSerial() {
        return serial;
    }

    public Long getTs() {
        return ts;
    }

    public Integer getWorkoutDays() {
        return workoutDays;
    }

    public void incPendingUploadsDash() {
        this.pendingUploadsDash += 1;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isForget() {
        return forget;
    }

    public boolean isKnownDevice() {
        return isKnownDevice;
    }

    /**
     * Opens a one-minute window of now plus 60,000 ms; for example, a call at 1,000,000 ms stores
     * 1,060,000.
     */
    public void markIgnorePushNotificationsUntil() {
        this.ignorePushNotificationsUntil = System.currentTimeMillis() + (1000 * 60 * 1);
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * Takes a primitive, so build is never null after this call. The field is stored first, then
     * hasFeatures is rebuilt from it, and then a version 1 device with no product and a build of
     * at least 3043 is named as an L10. Example: version 1, product null and build 3100 give
     * product "dash" and features [settings, firmware]. An existing product is never overwritten.
     */
    public void setBuild(double build) {
        this.build = build;
        this.hasFeatures = Features.buildDashFeatures(this.getDashVersion(), this.build);
        if (this.dashVersion < 2 && this.product == null && this.build >= TPDevice.NOTABLE_BUILD_L10FROM) {
            this.setProduct(TPDevice.PRODUCT_NAME_DASH_L10);
        }
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public void setDays(Integer days) {
        this.days = days;
    }

    public void setDirtyMask(Integer dirtyMask) {
        this.dirtyMask = dirtyMask;
    }

    public void setFactoryBuild(Integer factoryBuild) {
        this.factoryBuild = factoryBuild;
    }

    public void setForget(boolean forget) {
        this.forget = forget;
    }

    public void setFwUpdate(VUserHeadunitFirmware fwUpdate) {
        this.fwUpdate = fwUpdate;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    /**
     * Replaces the features computed by setBuild until the next setBuild call.
     */
    public void setHasFeatures(String[] hasFeatures) {
        this.hasFeatures = hasFeatures;
    }

    public void setHwBuild(Double hwBuild) {
        this.hwBuild = hwBuild;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIgnorePushNotificationsUntil(long ignorePushNotificationsUntil) {
        this.ignorePushNotificationsUntil = ignorePushNotificationsUntil;
    }

    public void setKnownDevice(boolean knownDevice) {
        isKnownDevice = knownDevice;
    }

    public void setLangBuild(Integer langBuild) {
        this.langBuild = langBuild;
    }

    public void setLastConfigSync(Long lastConfigSync) {
        this.lastConfigSync = lastConfigSync;
    }

    public void setLastDeviceSync(Long lastDeviceSync) {
        this.lastDeviceSync = lastDeviceSync;
    }

    public void setLastDeviceSyncSequenceNumber(Long lastDeviceSyncSequenceNumber) {
        this.lastDeviceSyncSequenceNumber = lastDeviceSyncSequenceNumber;
    }

    public void setLastRouteSync(Long lastRouteSync) {
        this.lastRouteSync = lastRouteSync;
    }

    public void setLastWorkoutSync(Long lastWorkoutSync) {
        this.lastWorkoutSync = lastWorkoutSync;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setManual(Boolean manual) {
        this.manual = manual;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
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

    public void setPendingUploadsApp(int pendingUploadsApp) {
        this.pendingUploadsApp = pendingUploadsApp;
    }

    public void setPendingUploadsDash(int pendingUploadsDash) {
        this.pendingUploadsDash = pendingUploadsDash;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setRideState(RideState rideState) {
        this.rideState = rideState;
    }

    public void setRidesOnDashT(List<String> ridesOnDashT) {
        this.ridesOnDashT = ridesOnDashT;
    }

    public void setRidesOnPhoneT(List<String> ridesOnPhoneT) {
        this.ridesOnPhoneT = ridesOnPhoneT;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public void setWorkoutDays(Integer workoutDays) {
        this.workoutDays = workoutDays;
    }

    @Override
    public String toString() {
        // Locale.US keeps a decimal point in the %f build value whatever the device locale; a null
        // build prints as null.
        return String.format(Locale.US, "TPDevice {%s (%s, %s, %s) connected=%s, serial=%s, firmware=%s(%f)}", this.name, this.mac, this.product, this.model, this.isConnected, this.serial, this.fwVersion, this.build);
    }







    /**
     * Fixes dashVersion and picks the initial product name, which is "Dash" for version 2 or
     * higher. For lower versions, the L10 name is assigned once setBuild sees a qualifying build.
     * Factory.create and the no-argument constructor both go through here.
     */
    public TPDevice(int dashVersion) {
        this.dashVersion = dashVersion;

        final String productName;

        if (dashVersion >= 2) {
            productName = TPDevice.PRODUCT_NAME_DASH_2;
        } else if (this.build != null && this.build >= TPDevice.NOTABLE_BUILD_L10FROM) {
            productName = TPDevice.PRODUCT_NAME_DASH_L10;
        } else {
            productName = null;
        }

        this.setProduct(productName);
    }


}
