/*
 * Maps rows of the ant_sensor table to AntSensor objects and writes them back. Reading starts with
 * getById, which positions a ResultSet on the matching row and passes it to getFromQuery.
 * getFromQuery fills an AntSensorBuilder column by column, turning stored integers into protobuf
 * enum constants, and the constructor then copies the builder's fields into the object. insert
 * chooses its column list from the database version code and binds fields in that same order,
 * while purge removes the row by id. Builder defaults cover columns that older schemas lack.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;
import com.drabetec.dash2.protobuf.Ant;
import com.drabetec.dash2.protobuf.Model.ArmLength;
import com.drabetec.dash2.protobuf.Model.AutoZero;
import com.drabetec.dash2.protobuf.Model.BatteryStatus;
import com.drabetec.dash2.protobuf.Model.LightLocation;
import com.drabetec.dash2.protobuf.Model.LightSensorMode;
import com.drabetec.dash2.protobuf.Model.MovementSource;
import com.drabetec.dash2.protobuf.Model.RadarDisplayMode;
import com.drabetec.dash2.protobuf.Model.WheelSize;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Fields are public and mutable. The id, createdAt, updatedAt, deleted and seq values used below
 * are inherited from Model and are filled from the same row.
 */
public class AntSensor extends Model<AntSensor> {
  public String name;
  public boolean active;
  /**
   * Stored in column type as the enum's protobuf number and mapped back with forNumber on read.
   */
  public Ant.AntSensorType type;
  public int serialNumber;
  public int manufacturerId;
  public float batteryVoltage;
  public BatteryStatus batteryCondition;
  public WheelSize wheelSize;
  public ArmLength armLength;
  public AutoZero autoZero;
  public MovementSource movementSource;
  public RadarDisplayMode radarDisplayMode;
  /**
   * A raw integer stored only when the schema version code is above 38; otherwise it stays at the
   * builder default of 0 on read.
   */
  public int wheelSizeCustom;
  public int lastCal;
  public int lastCalSlave;
  /**
   * Read and written with getLong and setLong, unlike the int lastCal it pairs with.
   */
  public long lastCalAt;
  public long lastCalSlaveAt;
  public boolean connected;
  public LightLocation lightLocation;
  public LightSensorMode lightSensorMode;


  /**
   * Looks up a single row by primary id and throws DoesNotExistException when nothing matches;
   * only the first row returned is used.
   */
  public static AntSensor getById(Database db, String id) throws SQLException, DoesNotExistException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = db.connection.prepareStatement("SELECT * from ant_sensor WHERE id = ?");
      stmt.setString(1, id);
      rs = stmt.executeQuery();
      // next() must move the cursor onto the row before any column is read. On an empty result the
      // exception message carries the class name and the requested id.
      if (!rs.next()) throw new DoesNotExistException("No " + AntSensor.class.getSimpleName() + " for id: " + id);

      return AntSensor.getFromQuery(rs);

    } finally {
      // Errors from close are swallowed so they cannot replace the returned value or the exception
      // already propagating. Closing the Statement also closes its ResultSet under JDBC, so the
      // later rs.close() acts on a closed object, which JDBC permits.
      if (stmt != null) try {
        stmt.close();
      } catch (SQLException e) {
      }
      if (rs != null) try {
        rs.close();
      } catch (SQLException e) {
      }
    }
  }

  /**
   * Reads the row the cursor is currently on, so the caller must already have called next(). Each
   * enum column goes through forNumber, which returns null for a number the enum does not define,
   * and every null is replaced by a fixed constant so no enum field ends up null.
   */
  public static AntSensor getFromQuery(ResultSet rs) throws SQLException {
    AntSensorBuilder bldr = new AntSensorBuilder()
        .setId(rs.getString("id"));

    bldr.name = rs.getString("name");
    bldr.active = rs.getBoolean("active");

    int typeVal = rs.getInt("type");
    // Example: a stored type of 999 that matches no AntSensorType yields null here and becomes
    // ANT_SENSOR_TYPE_UNKNOWN. A SQL NULL comes back from getInt as 0 and is mapped like any other
    // 0.
    bldr.type = Ant.AntSensorType.forNumber(typeVal);
    if (bldr.type == null) {
      bldr.type = Ant.AntSensorType.ANT_SENSOR_TYPE_UNKNOWN;
    }

    bldr.serialNumber = rs.getInt("serial_number");
    bldr.manufacturerId = rs.getInt("manufacturer_id");
    bldr.batteryVoltage = rs.getFloat("battery_voltage");
    int batteryVal = rs.getInt("battery_condition");
    bldr.batteryCondition = BatteryStatus.forNumber(batteryVal);
    if (bldr.batteryCondition == null) {
      // An unknown stored number reads as the SENTINEL_UNSET value, while a builder that was never
      // given a value holds BATTERY_STATUS_UNKNOWN. The two cases therefore stay distinguishable.
      bldr.batteryCondition = BatteryStatus.BATTERY_STATUS_SENTINEL_UNSET;
    }

    int wheelVal = rs.getInt("wheel_size");
    bldr.wheelSize = WheelSize.forNumber(wheelVal);
    if (bldr.wheelSize == null) {
      bldr.wheelSize = WheelSize.WHEEL_SIZE_SENTINEL_UNSET;
    }

    int armVal = rs.getInt("arm_length");
    bldr.armLength = ArmLength.forNumber(armVal);
    if (bldr.armLength == null) {
      bldr.armLength = ArmLength.ARM_LENGTH_SENTINEL_UNSET;
    }

    int autoZeroVal = rs.getInt("auto_zero");
    bldr.autoZero = AutoZero.forNumber(autoZeroVal);
    if (bldr.autoZero == null) {
      bldr.autoZero = AutoZero.AUTO_ZERO_SENTINEL_UNSET;
    }

    int msVal = rs.getInt("movement_source");
    bldr.movementSource = MovementSource.forNumber(msVal);
    if (bldr.movementSource == null) {
      bldr.movementSource = MovementSource.SOURCE_SENTINEL_UNSET;
    }

    bldr.lastCal = rs.getInt("last_cal");
    bldr.lastCalSlave = rs.getInt("last_cal_slave");
    bldr.lastCalAt = rs.getLong("last_cal_at");
    bldr.lastCalSlaveAt = rs.getLong("last_cal_slave_at");
    bldr.connected = rs.getBoolean("connected");

    // The base Model fields go through the chained Builder setters, whereas the sensor fields
    // above are assigned directly.
    bldr.setCreatedAt(rs.getLong("created_at"))
        .setUpdatedAt(rs.getLong("updated_at"))
        .setDeleted(rs.getBoolean("deleted"))
        .setSeq(rs.getLong("seq"));

    // Columns below only exist in newer schema versions; missing ones are skipped.
    try {
      // If the column is absent, getInt throws, the catch swallows it, and the builder default
      // RADAR_DISPLAY_LEFT_COLUMN is kept. A column that is present but holds an unknown number
      // instead gives RADAR_DISPLAY_OFF, so the two fallbacks differ.
      int displayMode = rs.getInt("radar_display_mode");
      bldr.radarDisplayMode = RadarDisplayMode.forNumber(displayMode);
      if (bldr.radarDisplayMode == null) {
        bldr.radarDisplayMode = RadarDisplayMode.RADAR_DISPLAY_OFF;
      }
    } catch (Exception ignored) {
    }

    try {
      // When the column is missing the field keeps the builder default of 0.
      bldr.wheelSizeCustom = rs.getInt("wheel_size_custom");
    } catch (Exception ignored) {
    }

    try {
      // A missing column and an unknown number both leave LIGHT_LOC_UNDEFINED, since that is also
      // the builder default.
      int lightLocationVal = rs.getInt("light_location");
      bldr.lightLocation = LightLocation.forNumber(lightLocationVal);
      if (bldr.lightLocation == null) {
        bldr.lightLocation = LightLocation.LIGHT_LOC_UNDEFINED;
      }
    } catch (Exception ignored) {
    }

    try {
      // A missing column and an unknown number both end as LIGHT_BEAM_OFF, which matches the
      // builder default.
      int lightSensorModeVal = rs.getInt("light_sensor_mode");
      bldr.lightSensorMode = LightSensorMode.forNumber(lightSensorModeVal);
      if (bldr.lightSensorMode == null) {
        bldr.lightSensorMode = LightSensorMode.LIGHT_BEAM_OFF;
      }
    } catch (Exception ignored) {
    }

    return new AntSensor(bldr);

  }

  /**
   * super(bldr) sets the inherited Model fields, and each sensor field is then copied from the
   * builder with no validation. Null enums set through the builder's setters are kept as they are.
   */
  public AntSensor(AntSensorBuilder bldr) {
    super(bldr);
    name = bldr.name;
    active = bldr.active;
    type = bldr.type;
    serialNumber = bldr.serialNumber;
    manufacturerId = bldr.manufacturerId;
    batteryVoltage = bldr.batteryVoltage;
    batteryCondition = bldr.batteryCondition;
    wheelSize = bldr.wheelSize;
    armLength = bldr.armLength;
    autoZero = bldr.autoZero;
    movementSource = bldr.movementSource;
    radarDisplayMode = bldr.radarDisplayMode;
    wheelSizeCustom = bldr.wheelSizeCustom;
    lastCal = bldr.lastCal;
    lastCalSlave = bldr.lastCalSlave;
    lastCalAt = bldr.lastCalAt;
    lastCalSlaveAt = bldr.lastCalSlaveAt;
    connected = bldr.connected;
    lightLocation = bldr.lightLocation;
    lightSensorMode = bldr.lightSensorMode;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class comparison means a subclass instance never equals an AntSensor, even when
    // every field matches.
    if (o == null || AntSensor.class != o.getClass()) return false;
    AntSensor antSensor = (AntSensor) o;
    // Compares id, createdAt, updatedAt and deleted together with every sensor field, but not seq.
    // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0. Enum fields are
    // compared by reference, which is valid because enum constants are singletons.
    return
        id.equals(antSensor.id) && updatedAt == antSensor.updatedAt && createdAt == antSensor.createdAt && deleted == antSensor.deleted && active == antSensor.active && serialNumber == antSensor.serialNumber && Float.compare(antSensor.batteryVoltage, batteryVoltage) == 0 && lastCal == antSensor.lastCal && lastCalSlave == antSensor.lastCalSlave && lastCalAt == antSensor.lastCalAt && lastCalSlaveAt == antSensor.lastCalSlaveAt && connected == antSensor.connected && Objects.equals(name, antSensor.name) && type == antSensor.type && manufacturerId == antSensor.manufacturerId && this.batteryCondition == antSensor.batteryCondition && this.wheelSize == antSensor.wheelSize && this.armLength == antSensor.armLength && this.autoZero == antSensor.autoZero && this.movementSource == antSensor.movementSource && this.wheelSizeCustom == antSensor.wheelSizeCustom && this.radarDisplayMode == antSensor.radarDisplayMode && this.lightLocation == antSensor.lightLocation && this.lightSensorMode == antSensor.lightSensorMode;
  }

  @Override
  public Model<AntSensor> getModelById(Database db, String id) throws SQLException, DoesNotExistException {
    // Lets code that only holds a Model instance reload a record of this type by id.
    return AntSensor.getById(db, id);
  }

  @Override
  public int hashCode() {
    // Hashes only the sensor fields, leaving out id, createdAt, updatedAt and deleted. Every
    // hashed field is also compared in equals, so equal objects still hash alike. Boxing
    // batteryVoltage as Float hashes by its bit pattern, which agrees with Float.compare.
    return Objects.hash(name, active, type, serialNumber, manufacturerId, batteryVoltage, batteryCondition, wheelSize, wheelSizeCustom, armLength, autoZero, movementSource, lastCal, lastCalSlave, lastCalAt, lastCalSlaveAt, connected, radarDisplayMode, lightLocation, lightSensorMode);
  }

  @Override
  public void insert(Database db) throws SQLException {
    PreparedStatement stmt = null;
    try {
      String sql;
      // The column set depends on the database schema version.
      int versionCode = db.getVersionCode();
      if (versionCode > 47) {
        // Each branch's placeholder count must equal its column count. Here 10 + 10 + 5 gives 25
        // for 25 columns, and the other branches follow the same pattern for 24, 23, 22 and 21.
        sql = "INSERT OR REPLACE INTO ant_sensor (id,name,active,type,serial_number,manufacturer_id,battery_voltage,battery_condition,wheel_size,arm_length,auto_zero,movement_source,last_cal,last_cal_slave,last_cal_at,last_cal_slave_at,connected,created_at,updated_at,deleted,seq,radar_display_mode, wheel_size_custom,light_location,light_sensor_mode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            "?, ?, ?, ?, ?);";
      } else if (versionCode > 44) {
        sql = "INSERT OR REPLACE INTO ant_sensor (id,name,active,type,serial_number,manufacturer_id,battery_voltage,battery_condition,wheel_size,arm_length,auto_zero,movement_source,last_cal,last_cal_slave,last_cal_at,last_cal_slave_at,connected,created_at,updated_at,deleted,seq,radar_display_mode, wheel_size_custom,light_location) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            "?, ?, ?, ?);";
      } else if (versionCode > 38) {
        sql = "INSERT OR REPLACE INTO ant_sensor (id,name,active,type,serial_number,manufacturer_id,battery_voltage,battery_condition,wheel_size,arm_length,auto_zero,movement_source,last_cal,last_cal_slave,last_cal_at,last_cal_slave_at,connected,created_at,updated_at,deleted,seq,radar_display_mode, wheel_size_custom) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            "?, ?, ?);";
      } else if (versionCode > 36) {
        sql = "INSERT OR REPLACE INTO ant_sensor (id,name,active,type,serial_number,manufacturer_id,battery_voltage,battery_condition,wheel_size,arm_length,auto_zero,movement_source,last_cal,last_cal_slave,last_cal_at,last_cal_slave_at,connected,created_at,updated_at,deleted,seq,radar_display_mode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            "?, ?);";
      } else {
        sql = "INSERT OR REPLACE INTO ant_sensor (id,name,active,type,serial_number,manufacturer_id,battery_voltage,battery_condition,wheel_size,arm_length,auto_zero,movement_source,last_cal,last_cal_slave,last_cal_at,last_cal_slave_at,connected,created_at,updated_at,deleted,seq) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            "?);";
      }

      // The version code read above selects both the SQL and the binding branch below, so each
      // branch must keep its column list and its binds in the same order.
      stmt = db.connection.prepareStatement(sql);
      // JDBC parameter indexes start at 1. i++ advances one slot per bind, so inserting or
      // reordering a bind shifts every later column.
      int i = 1;
      if (versionCode > 47) {
        stmt.setString(i++, id);
        stmt.setString(i++, name);
        stmt.setBoolean(i++, active);
        // Every enum field must be non-null at this point, because getNumber() is called on each
        // one to store its protobuf number.
        stmt.setInt(i++, type.getNumber());
        stmt.setInt(i++, serialNumber);
        stmt.setInt(i++, manufacturerId);
        stmt.setFloat(i++, batteryVoltage);
        stmt.setInt(i++, batteryCondition.getNumber());
        stmt.setInt(i++, wheelSize.getNumber());
        stmt.setInt(i++, armLength.getNumber());
        stmt.setInt(i++, autoZero.getNumber());
        stmt.setInt(i++, movementSource.getNumber());
        stmt.setInt(i++, lastCal);
        stmt.setInt(i++, lastCalSlave);
        stmt.setLong(i++, lastCalAt);
        stmt.setLong(i++, lastCalSlaveAt);
        stmt.setBoolean(i++, connected);
        stmt.setLong(i++, createdAt);
        stmt.setLong(i++, updatedAt);
        stmt.setBoolean(i++, deleted);
        stmt.setLong(i++, seq);
        // The trailing binds follow the order in which the columns appear in the SQL above:
        // radar_display_mode, wheel_size_custom, light_location and then light_sensor_mode.
        stmt.setInt(i++, radarDisplayMode.getNumber());
        stmt.setInt(i++, wheelSizeCustom);
        stmt.setInt(i++, lightLocation.getNumber());
        stmt.setInt(i++, lightSensorMode.getNumber());
      } else if (versionCode > 44) {
        stmt.setString(i++, id);
        stmt.setString(i++, name);
        stmt.setBoolean(i++, active);
        stmt.setInt(i++, type.getNumber());
        stmt.setInt(i++, serialNumber);
        stmt.setInt(i++, manufacturerId);
        stmt.setFloat(i++, batteryVoltage);
        stmt.setInt(i++, batteryCondition.getNumber());
        stmt.setInt(i++, wheelSize.getNumber());
        stmt.setInt(i++, armLength.getNumber());
        stmt.setInt(i++, autoZero.getNumber());
        stmt.setInt(i++, movementSource.getNumber());
        stmt.setInt(i++, lastCal);
        stmt.setInt(i++, lastCalSlave);
        stmt.setLong(i++, lastCalAt);
        stmt.setLong(i++, lastCalSlaveAt);
        stmt.setBoolean(i++, connected);
        stmt.setLong(i++, createdAt);
        stmt.setLong(i++, updatedAt);
        stmt.setBoolean(i++, deleted);
        stmt.setLong(i++, seq);
        stmt.setInt(i++, radarDisplayMode.getNumber());
        stmt.setInt(i++, wheelSizeCustom);
        stmt.setInt(i++, lightLocation.getNumber());
      } else if (versionCode > 38) {
        stmt.setString(i++, id);
        stmt.setString(i++, name);
        stmt.setBoolean(i++, active);
        stmt.setInt(i++, type.getNumber());
        stmt.setInt(i++, serialNumber);
        stmt.setInt(i++, manufacturerId);
        stmt.setFloat(i++, batteryVoltage);
        stmt.setInt(i++, batteryCondition.getNumber());
        stmt.setInt(i++, wheelSize.getNumber());
        stmt.setInt(i++, armLength.getNumber());
        stmt.setInt(i++, autoZero.getNumber());
        stmt.setInt(i++, movementSource.getNumber());
        stmt.setInt(i++, lastCal);
        stmt.setInt(i++, lastCalSlave);
        stmt.setLong(i++, lastCalAt);
        stmt.setLong(i++, lastCalSlaveAt);
        stmt.setBoolean(i++, connected);
        stmt.setLong(i++, createdAt);
        stmt.setLong(i++, updatedAt);
        stmt.setBoolean(i++, deleted);
        stmt.setLong(i++, seq);
        stmt.setInt(i++, radarDisplayMode.getNumber());
        stmt.setInt(i++, wheelSizeCustom);
      } else if (versionCode > 36) {
        stmt.setString(i++, id);
        stmt.setString(i++, name);
        stmt.setBoolean(i++, active);
        stmt.setInt(i++, type.getNumber());
        stmt.setInt(i++, serialNumber);
        stmt.setInt(i++, manufacturerId);
        stmt.setFloat(i++, batteryVoltage);
        stmt.setInt(i++, batteryCondition.getNumber());
        stmt.setInt(i++, wheelSize.getNumber());
        stmt.setInt(i++, armLength.getNumber());
        stmt.setInt(i++, autoZero.getNumber());
        stmt.setInt(i++, movementSource.getNumber());
        stmt.setInt(i++, lastCal);
        stmt.setInt(i++, lastCalSlave);
        stmt.setLong(i++, lastCalAt);
        stmt.setLong(i++, lastCalSlaveAt);
        stmt.setBoolean(i++, connected);
        stmt.setLong(i++, createdAt);
        stmt.setLong(i++, updatedAt);
        stmt.setBoolean(i++, deleted);
        stmt.setLong(i++, seq);
        stmt.setInt(i++, radarDisplayMode.getNumber());
      } else {
        stmt.setString(i++, id);
        stmt.setString(i++, name);
        stmt.setBoolean(i++, active);
        stmt.setInt(i++, type.getNumber());
        stmt.setInt(i++, serialNumber);
        stmt.setInt(i++, manufacturerId);
        stmt.setFloat(i++, batteryVoltage);
        stmt.setInt(i++, batteryCondition.getNumber());
        stmt.setInt(i++, wheelSize.getNumber());
        stmt.setInt(i++, armLength.getNumber());
        stmt.setInt(i++, autoZero.getNumber());
        stmt.setInt(i++, movementSource.getNumber());
        stmt.setInt(i++, lastCal);
        stmt.setInt(i++, lastCalSlave);
        stmt.setLong(i++, lastCalAt);
        stmt.setLong(i++, lastCalSlaveAt);
        stmt.setBoolean(i++, connected);
        stmt.setLong(i++, createdAt);
        stmt.setLong(i++, updatedAt);
        stmt.setBoolean(i++, deleted);
        stmt.setLong(i++, seq);
      }

      // With SQLite's INSERT OR REPLACE, a uniqueness conflict replaces the existing row instead
      // of failing, so the same call both creates and overwrites records.
      stmt.execute();

    } finally {
      if (stmt != null) try {
        stmt.close();
      } catch (SQLException e) {
      }
    }
  }

  @Override
  public void purge(Database db) throws SQLException {
    PreparedStatement stmt = null;
    try {
      // Physically deletes the row, unlike the deleted flag that insert stores. An id with no row
      // deletes nothing and raises no error. The == operator is SQLite's alias for equality.
      stmt = db.connection.prepareStatement("DELETE FROM ant_sensor WHERE id == ?");
      stmt.setString(1, id);
      stmt.execute();

    } finally {
      if (stmt != null) try {
        stmt.close();
      } catch (SQLException e) {
      }
    }
  }

  /**
   * Fields are public so getFromQuery can assign them directly; each setter returns this so calls
   * can be chained. The initial values below are what a sensor gets for any column its schema
   * lacks or that is never set.
   */
  public static final class AntSensorBuilder extends Model.Builder<AntSensorBuilder> {
    public String name = "";
    public boolean active = false;
    public Ant.AntSensorType type = Ant.AntSensorType.ANT_SENSOR_TYPE_UNKNOWN;
    public int manufacturerId = 0;
    public int serialNumber = 0;
    public float batteryVoltage = 0.0f;
    /**
     * Differs from the SENTINEL_UNSET fallback that getFromQuery uses for unknown stored numbers.
     */
    public BatteryStatus batteryCondition = BatteryStatus.BATTERY_STATUS_UNKNOWN;
    public WheelSize wheelSize = WheelSize.WHEEL_SIZE_UNDEFINED;
    public int wheelSizeCustom = 0;
    public ArmLength armLength = ArmLength.ARM_LENGTH_UNDEFINED;
    public AutoZero autoZero = AutoZero.AUTO_ZERO_UNDEFINED;
    public MovementSource movementSource = MovementSource.SOURCE_SENSOR;
    /**
     * Used only when the radar_display_mode column is missing; an unknown stored number maps to
     * RADAR_DISPLAY_OFF instead.
     */
    public RadarDisplayMode radarDisplayMode = RadarDisplayMode.RADAR_DISPLAY_LEFT_COLUMN;
    public LightLocation lightLocation = LightLocation.LIGHT_LOC_UNDEFINED;
    public LightSensorMode lightSensorMode = LightSensorMode.LIGHT_BEAM_OFF;
    public int lastCal = 0;
    public int lastCalSlave = 0;
    public long lastCalAt = 0L;
    public long lastCalSlaveAt = 0L;
    public boolean connected = false;

    public AntSensorBuilder() {
      super(AntSensorBuilder.class);
    }

    public AntSensorBuilder setName(String name) {
      this.name = name;
      return this;
    }

    public AntSensorBuilder setActive(boolean active) {
      this.active = active;
      return this;
    }

    public AntSensorBuilder setType(Ant.AntSensorType type) {
      this.type = type;
      return this;
    }

    public AntSensorBuilder setSerialNumber(int serialNumber) {
      this.serialNumber = serialNumber;
      return this;
    }

    public AntSensorBuilder setManufacturerId(int manufacturerId) {
      this.manufacturerId = manufacturerId;
      return this;
    }

    public AntSensorBuilder setBatteryVoltage(float batteryVoltage) {
      this.batteryVoltage = batteryVoltage;
      return this;
    }

    public AntSensorBuilder setBatteryCondition(BatteryStatus batteryCondition) {
      this.batteryCondition = batteryCondition;
      return this;
    }

    public AntSensorBuilder setWheelSize(WheelSize wheelSize) {
      this.wheelSize = wheelSize;
      return this;
    }

    public AntSensorBuilder setWheelSizeCustom(int wheelSizeCustom) {
      this.wheelSizeCustom = wheelSizeCustom;
      return this;
    }

    public AntSensorBuilder setArmLength(ArmLength armLength) {
      this.armLength = armLength;
      return this;
    }

    public AntSensorBuilder setAutoZero(AutoZero autoZero) {
      this.autoZero = autoZero;
      return this;
    }

    public AntSensorBuilder setMovementSource(MovementSource movementSource) {
      this.movementSource = movementSource;
      return this;
    }

    public AntSensorBuilder setLastCal(int lastCal) {
      this.lastCal = lastCal;
      return this;
    }

    public AntSensorBuilder setLastCalSlave(int lastCalSlave) {
      this.lastCalSlave = lastCalSlave;
      return this;
    }

    public AntSensorBuilder setLastCalAt(long lastCalAt) {
      this.lastCalAt = lastCalAt;
      return this;
    }

    public AntSensorBuilder setLastCalSlaveAt(long lastCalSlaveAt) {
      this.lastCalSlaveAt = lastCalSlaveAt;
      return this;
    }

    public AntSensorBuilder setRadarDisplayMode(RadarDisplayMode radarDisplayMode) {
      this.radarDisplayMode = radarDisplayMode;
      return this;
    }

    public AntSensorBuilder setLightLocation(LightLocation lightLocation) {
      this.lightLocation = lightLocation;
      return this;
    }

    public AntSensorBuilder setLightSensorMode(LightSensorMode lightSensorMode) {
      this.lightSensorMode = lightSensorMode;
      return this;
    }

    /**
     * Equivalent to calling the public constructor with this builder. Later changes to the builder
     * do not affect the AntSensor already built, because its fields were copied.
     */
    public AntSensor build() {
      return new AntSensor(this);
    }
  }
}
