/*
 * Maps one BLE sensor record between the ble_sensor table and Java objects. Reads start at
 * getById, which selects the row and hands the positioned ResultSet to getFromQuery; that fills a
 * BleSensorBuilder, whose build() calls the private constructor. insert writes the public fields
 * back with INSERT OR REPLACE, picking the column list from the database version code, and purge
 * deletes the row by id. Enum fields are stored as protobuf numbers and read back with forNumber;
 * the builder setters turn an unmatched number's null into a fallback constant.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;
import com.drabetec.dash2.protobuf.Ble;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public class BleSensor extends Model<BleSensor> {
    public String name;
    public boolean active;
    public Ble.GattProfile gattProfile;
    public String serialNumber;
    public int manufacturerId;
    public float batteryPercent;
    public com.drabetec.dash2.protobuf.Model.WheelSize wheelSize;
    public com.drabetec.dash2.protobuf.Model.ArmLength armLength;
    public com.drabetec.dash2.protobuf.Model.MovementSource movementSource;
    public int lastCal;
    public int lastCalSlave;
    public long lastCalAt;
    public long lastCalSlaveAt;
    public boolean connected;

    /**
     * Filled from the manufacturer_string column when that column can be read; otherwise it keeps
     * the builder default of an empty string. insert writes it only when the version code is above
     * 26.
     */
    public String manufacturerString;

    /**
     * Read from wheel_size_custom when that column exists, else 0; insert writes it only when the
     * version code is above 38.
     */
    public int wheelSizeCustom;

    /**
     * Returns the row whose id matches, or throws DoesNotExistException when the query yields no
     * row; any other database error propagates as SQLException.
     */
    public static BleSensor getById(Database database, String id) throws SQLException, DoesNotExistException {
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            stmt = database.connection.prepareStatement("SELECT * from ble_sensor WHERE id = ?");
            stmt.setString(1, id);
            results = stmt.executeQuery();
            if (!results.next()) {
                throw new DoesNotExistException("No " + BleSensor.class.getSimpleName() + " for id: " + id);
            }
            return BleSensor.getFromQuery(database, results);
        } finally {
            // The statement is closed before the result set, and close errors are swallowed so
            // they cannot replace the returned sensor or the exception thrown inside the try.
            try {
                if(stmt != null) stmt.close();
            } catch (SQLException ignored) {}
            try {
                if(results != null) results.close();
            } catch (SQLException ignored) {}
        }
    }

    /**
     * Ignores this instance's own fields and looks the id up afresh, so generic Model code can
     * load any sensor through an existing object.
     */
    @Override public Model<BleSensor> getModelById(Database database, String id) throws SQLException, DoesNotExistException {
        return BleSensor.getById(database, id);
    }

    /**
     * The caller must already have moved the cursor onto a row; this method reads only that row
     * and never advances the cursor.
     */
    public static BleSensor getFromQuery(Database database, ResultSet results) throws SQLException {
        // Protobuf forNumber gives null for a number with no matching constant, and the enum
        // setters replace that null. For example, a gatt_profile value with no constant becomes
        // GATT_PROFILE_UNKNOWN.
        BleSensorBuilder builder = new BleSensorBuilder()
                .setId(results.getString("id"))
                .setName(results.getString("name"))
                .setActive(results.getBoolean("active"))
                .setGattProfile(Ble.GattProfile.forNumber(results.getInt("gatt_profile")))
                .setSerialNumber(results.getString("serial_number"))
                .setManufacturerId(results.getInt("manufacturer_id"))
                .setBatteryPercent(results.getFloat("battery_percent"))
                .setWheelSize(com.drabetec.dash2.protobuf.Model.WheelSize.forNumber(results.getInt("wheel_size")))
                .setArmLength(com.drabetec.dash2.protobuf.Model.ArmLength.forNumber(results.getInt("arm_length")))
                .setMovementSource(com.drabetec.dash2.protobuf.Model.MovementSource.forNumber(results.getInt("movement_source")))
                .setLastCal(results.getInt("last_cal"))
                .setLastCalSlave(results.getInt("last_cal_slave"))
                .setLastCalAt(results.getLong("last_cal_at"))
                .setLastCalSlaveAt(results.getLong("last_cal_slave_at"))
                .setConnected(results.getBoolean("connected"))
                .setCreatedAt(results.getLong("created_at"))
                .setUpdatedAt(results.getLong("updated_at"))
                .setDeleted(results.getBoolean("deleted"))
                .setSeq(results.getLong("seq"));
        // These columns are missing in older database versions
        try { builder.setManufacturerString(results.getString("manufacturer_string")); } catch (Exception ignored) { }
        // If a column is absent, the getter throws, the exception is dropped and the builder
        // default stays: empty string or 0. A SQL NULL in manufacturer_string also leaves the
        // empty string, because setManufacturerString skips null.
        try { builder.setWheelSizeCustom(results.getInt("wheel_size_custom")); } catch (Exception ignored) { }
        return builder.build();
    }

    /**
     * INSERT OR REPLACE lets one call both create a row and overwrite the stored copy of an
     * existing sensor when it clashes on a unique key.
     */
    @Override public void insert(Database database) throws SQLException {
        PreparedStatement stmt = null;
        try {
            int version = database.getVersionCode();
            String statement;
            // The column list must match the schema of the open database. Version 40 writes all 21
            // columns, version 30 writes 20 (no wheel_size_custom), and version 26 or lower writes
            // the 19 base columns.
            if (version > 38) {
                statement = "INSERT OR REPLACE INTO ble_sensor "
                        + "(id,name,active,gatt_profile,serial_number,manufacturer_id,battery_percent,"
                        + "wheel_size,arm_length,movement_source,last_cal,last_cal_slave,last_cal_at,"
                        + "last_cal_slave_at,connected,created_at,updated_at,deleted,seq,manufacturer_string, wheel_size_custom) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                        + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            } else if (version > 26) {
                statement = "INSERT OR REPLACE INTO ble_sensor "
                        + "(id,name,active,gatt_profile,serial_number,manufacturer_id,battery_percent,"
                        + "wheel_size,arm_length,movement_source,last_cal,last_cal_slave,last_cal_at,"
                        + "last_cal_slave_at,connected,created_at,updated_at,deleted,seq,manufacturer_string) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                        + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            } else {
                statement = "INSERT OR REPLACE INTO ble_sensor "
                        + "(id,name,active,gatt_profile,serial_number,manufacturer_id,battery_percent,"
                        + "wheel_size,arm_length,movement_source,last_cal,last_cal_slave,last_cal_at,"
                        + "last_cal_slave_at,connected,created_at,updated_at,deleted,seq) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                        + "?, ?, ?, ?, ?, ?, ?, ?, ?);";
            }
            // Parameter indices follow the column order of every statement variant. Indices 1 to
            // 19 are shared by all three, so a new column must be appended at the end.
            stmt = database.connection.prepareStatement(statement);
            stmt.setString(1, id);
            stmt.setString(2, name);
            stmt.setBoolean(3, active);
            stmt.setInt(4, gattProfile.getNumber());
            stmt.setString(5, serialNumber);
            stmt.setInt(6, manufacturerId);
            stmt.setFloat(7, batteryPercent);
            stmt.setInt(8, wheelSize.getNumber());
            stmt.setInt(9, armLength.getNumber());
            stmt.setInt(10, movementSource.getNumber());
            stmt.setInt(11, lastCal);
            stmt.setInt(12, lastCalSlave);
            stmt.setLong(13, lastCalAt);
            stmt.setLong(14, lastCalSlaveAt);
            stmt.setBoolean(15, connected);
            stmt.setLong(16, createdAt);
            stmt.setLong(17, updatedAt);
            stmt.setBoolean(18, deleted);
            stmt.setLong(19, seq);
            // These guards repeat the version thresholds above, so the number of bound parameters
            // equals the placeholders. At version 30, parameter 20 is bound and 21 is skipped.
            if (version > 26) stmt.setString(20, manufacturerString);
            if (version > 38) stmt.setInt(21, wheelSizeCustom);
            stmt.execute();
        } finally {
            try {
                if(stmt != null) stmt.close();
            } catch (SQLException ignored) {}
        }
    }

    /**
     * Removes the row outright, which differs from setting the deleted flag that insert stores.
     * Purging an id with no row is not an error.
     */
    @Override public void purge(Database database) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = database.connection.prepareStatement("DELETE FROM ble_sensor WHERE id == ?");
            stmt.setString(1, id);
            stmt.execute();
        } finally {
            try {
                if(stmt != null) stmt.close();
            } catch (SQLException ignored) {}
        }
    }

    /**
     * super(builder) takes the fields set through the base builder (id, timestamps, deleted, seq);
     * the sensor fields are copied here one by one.
     */
    private BleSensor(BleSensorBuilder builder) {
        super(builder);
        name = builder.name;
        active = builder.active;
        gattProfile = builder.gattProfile;
        serialNumber = builder.serialNumber;
        manufacturerId = builder.manufacturerId;
        batteryPercent = builder.batteryPercent;
        wheelSize = builder.wheelSize;
        wheelSizeCustom = builder.wheelSizeCustom;
        armLength = builder.armLength;
        movementSource = builder.movementSource;
        lastCal = builder.lastCal;
        lastCalSlave = builder.lastCalSlave;
        lastCalAt = builder.lastCalAt;
        lastCalSlaveAt = builder.lastCalSlaveAt;
        connected = builder.connected;
        manufacturerString = builder.manufacturerString;
    }

    /**
     * Enum fields start from non-null defaults, and their setters never store null. Some defaults
     * differ from the null fallbacks: wheelSize starts as WHEEL_SIZE_UNDEFINED but becomes
     * WHEEL_SIZE_SENTINEL_UNSET when set to null.
     */
    public static final class BleSensorBuilder extends Model.Builder<BleSensorBuilder> {
        public String name = "";
        public boolean active = false;
        public Ble.GattProfile gattProfile = Ble.GattProfile.GATT_PROFILE_UNKNOWN;
        public String serialNumber = "";
        public int manufacturerId = 0;
        public float batteryPercent = 0f;
        public com.drabetec.dash2.protobuf.Model.WheelSize wheelSize = com.drabetec.dash2.protobuf.Model.WheelSize.WHEEL_SIZE_UNDEFINED;
        public int wheelSizeCustom = 0;
        public com.drabetec.dash2.protobuf.Model.ArmLength armLength = com.drabetec.dash2.protobuf.Model.ArmLength.ARM_LENGTH_UNDEFINED;
        /**
         * A builder that never calls setMovementSource produces SOURCE_SENSOR. Passing null yields
         * SOURCE_SENTINEL_UNSET instead.
         */
        public com.drabetec.dash2.protobuf.Model.MovementSource movementSource = com.drabetec.dash2.protobuf.Model.MovementSource.SOURCE_SENSOR;
        public int lastCal = 0;
        public int lastCalSlave = 0;
        public long lastCalAt = 0;
        public long lastCalSlaveAt = 0;
        public boolean connected = false;
        public String manufacturerString = "";

        public BleSensorBuilder() {
            super(BleSensorBuilder.class);
        }

        public BleSensorBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public BleSensorBuilder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public BleSensorBuilder setGattProfile(Ble.GattProfile gattProfile) {
            this.gattProfile = gattProfile != null ? gattProfile : Ble.GattProfile.GATT_PROFILE_UNKNOWN;
            return this;
        }

        public BleSensorBuilder setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public BleSensorBuilder setManufacturerId(int manufacturerId) {
            this.manufacturerId = manufacturerId;
            return this;
        }

        public BleSensorBuilder setBatteryPercent(float batteryPercent) {
            this.batteryPercent = batteryPercent;
            return this;
        }

        public BleSensorBuilder setWheelSize(com.drabetec.dash2.protobuf.Model.WheelSize wheelSize) {
            // A wheel_size number with no constant arrives here as null and is stored as the unset
            // sentinel, not as the UNDEFINED default.
            this.wheelSize = wheelSize != null ? wheelSize : com.drabetec.dash2.protobuf.Model.WheelSize.WHEEL_SIZE_SENTINEL_UNSET;
            return this;
        }

        public BleSensorBuilder setWheelSizeCustom(int wheelSizeCustom) {
            this.wheelSizeCustom = wheelSizeCustom;
            return this;
        }

        public BleSensorBuilder setArmLength(com.drabetec.dash2.protobuf.Model.ArmLength armLength) {
            this.armLength = armLength != null ? armLength : com.drabetec.dash2.protobuf.Model.ArmLength.ARM_LENGTH_SENTINEL_UNSET;
            return this;
        }

        public BleSensorBuilder setMovementSource(com.drabetec.dash2.protobuf.Model.MovementSource movementSource) {
            this.movementSource = movementSource != null ? movementSource : com.drabetec.dash2.protobuf.Model.MovementSource.SOURCE_SENTINEL_UNSET;
            return this;
        }

        public BleSensorBuilder setLastCal(int lastCal) {
            this.lastCal = lastCal;
            return this;
        }

        public BleSensorBuilder setLastCalSlave(int lastCalSlave) {
            this.lastCalSlave = lastCalSlave;
            return this;
        }

        public BleSensorBuilder setLastCalAt(long lastCalAt) {
            this.lastCalAt = lastCalAt;
            return this;
        }

        public BleSensorBuilder setLastCalSlaveAt(long lastCalSlaveAt) {
            this.lastCalSlaveAt = lastCalSlaveAt;
            return this;
        }

        public BleSensorBuilder setConnected(boolean connected) {
            this.connected = connected;
            return this;
        }

        public BleSensorBuilder setManufacturerString(String manufacturer) {
            // A null argument keeps the current value instead, so the field stays at least an
            // empty string.
            if (manufacturer != null) this.manufacturerString = manufacturer;
            return this;
        }

        public BleSensor build() {
            return new BleSensor(this);
        }
    }

    /**
     * Compares id, timestamps, the deleted flag and every sensor field, but not seq. Float.compare
     * makes NaN batteries equal to each other and tells 0.0 apart from -0.0.
     */
    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BleSensor other = (BleSensor) obj;
        return id.equals(other.id)
                && createdAt == other.createdAt
                && updatedAt == other.updatedAt
                && deleted == other.deleted
                && active == other.active
                && serialNumber.equals(other.serialNumber)
                && Float.compare(other.batteryPercent, batteryPercent) == 0
                && lastCal == other.lastCal
                && lastCalSlave == other.lastCalSlave
                && lastCalAt == other.lastCalAt
                && lastCalSlaveAt == other.lastCalSlaveAt
                && connected == other.connected
                && Objects.equals(name, other.name)
                && gattProfile == other.gattProfile
                && manufacturerId == other.manufacturerId
                && wheelSize == other.wheelSize
                && wheelSizeCustom == other.wheelSizeCustom
                && armLength == other.armLength
                && movementSource == other.movementSource
                && manufacturerString.equals(other.manufacturerString);
    }

    /**
     * Hashes only the sensor fields. Objects that are equal also agree on id and timestamps, so
     * leaving those fields out keeps equal objects at equal hashes.
     */
    @Override public int hashCode() {
        return Objects.hash(name, active, gattProfile, serialNumber, manufacturerId, batteryPercent, wheelSize,
                wheelSizeCustom, armLength, movementSource, lastCal, lastCalSlave, lastCalAt, lastCalSlaveAt, connected, manufacturerString);
    }

    /**
     * Lists the sensor fields first, then the inherited id, timestamps, seq and deleted flag.
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("BleSensor{");
        sb.append("name='").append(name).append('\'');
        sb.append(", active=").append(active);
        sb.append(", gattProfile=").append(gattProfile);
        sb.append(", serialNumber='").append(serialNumber).append('\'');
        sb.append(", manufacturerId=").append(manufacturerId);
        sb.append(", batteryPercent=").append(batteryPercent);
        sb.append(", wheelSize=").append(wheelSize);
        sb.append(", wheelSizeCustom=").append(wheelSizeCustom);
        sb.append(", armLength=").append(armLength);
        sb.append(", movementSource=").append(movementSource);
        sb.append(", lastCal=").append(lastCal);
        sb.append(", lastCalSlave=").append(lastCalSlave);
        sb.append(", lastCalAt=").append(lastCalAt);
        sb.append(", lastCalSlaveAt=").append(lastCalSlaveAt);
        sb.append(", connected=").append(connected);
        sb.append(", manufacturerString='").append(manufacturerString).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", createdAt=").append(createdAt);
        sb.append(", updatedAt=").append(updatedAt);
        sb.append(", seq=").append(seq);
        sb.append(", deleted=").append(deleted);
        sb.append('}');
        return sb.toString();
    }
}
