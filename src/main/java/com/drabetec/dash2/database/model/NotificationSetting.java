/*
 * Maps one row of the notification_setting table to a NotificationSetting object and writes it
 * back. getFromQuery reads a row into a NotificationSettingBuilder and builds the object through
 * the private constructor. Along the way it replaces stored enum numbers that have no matching
 * constant with NOTIFICATION_SETTING_SENTINEL_UNSET, and it tolerates the absence of the three
 * optional columns. getModelById looks a row up by id and hands it to getFromQuery. insert writes
 * the fields back with one of three statements chosen by the database version code, and purge
 * deletes the row by id. The shared row fields (id, createdAt, updatedAt, deleted, seq) are held
 * by the Model base class and set through the builder's inherited setters.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Thirteen notification fields hold protobuf NotificationSetting enum constants, and the two
 * reminder times are plain ints stored and read as they are.
 */
public class NotificationSetting extends Model<NotificationSetting> {

    /**
     * Any call throws a NullPointerException, because throwing null does that in Java, so
     * instances come only through the private builder constructor.
     */
    public NotificationSetting() {
        throw null;
    }

    /**
     * Reads the row rs already points at and does not call next(), so the caller must position it
     * first. The twelve notification columns and the four common columns are required, and a
     * missing one throws SQLException out of this method. Radar and the two reminder times are
     * optional.
     */
    static public NotificationSetting getFromQuery(ResultSet rs)
            throws SQLException {
        // The id goes through the inherited setter chain. The enum fields below are assigned
        // directly because the builder exposes them as public fields.
        NotificationSettingBuilder builder = new NotificationSettingBuilder().setId(rs.getString("id"));

        // forNumber returns null for a stored integer that no constant uses. Each such null is
        // replaced right after with SENTINEL_UNSET, so every required enum field leaves this
        // method non-null and insert can call getNumber on it.
        builder.lapNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("lap_notifications"));

        if (builder.lapNotifications == null) {
            builder.lapNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
        }

        builder.rideDetectedNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("ride_detected_notifications"));

        if (builder.rideDetectedNotifications == null) {
            builder.rideDetectedNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
        }

        builder.ridePausedNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("ride_paused_notifications"));

        if (builder.ridePausedNotifications == null) {
            builder.ridePausedNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
        }

        builder.gpsNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("gps_notifications"));

        if (builder.gpsNotifications == null) {
            builder.gpsNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
        }

        builder.sensorNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("sensor_notifications"));

        if (builder.sensorNotifications == null) {
            builder.sensorNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
        }

        builder.keyNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("key_notifications"));

        if (builder.keyNotifications == null) {
            builder.keyNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
        }

        builder.batteryNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("battery_notifications"));

        if (builder.batteryNotifications == null) {
            builder.batteryNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
        }

        builder.stepNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("step_notifications"));

        if (builder.stepNotifications == null) {
            builder.stepNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
        }

        builder.offCourseNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("off_course_notifications"));

        if (builder.offCourseNotifications == null) {
            builder.offCourseNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
        }

        builder.phoneNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("phone_notifications"));

        if (builder.phoneNotifications == null) {
            builder.phoneNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
        }

        builder.navigationNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("navigation_notifications"));

        if (builder.navigationNotifications == null) {
            builder.navigationNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
        }

        builder.poiNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("poi_notifications"));

        if (builder.poiNotifications == null) {
            builder.poiNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
        }

        // The inherited setters return the builder, so the chain's result is assigned back to
        // builder. These four columns sit outside the try blocks, so a missing one ends the read
        // with an exception.
        builder = builder.setCreatedAt(rs.getLong("created_at"))
                .setUpdatedAt(rs.getLong("updated_at"))
                .setDeleted(rs.getBoolean("deleted"))
                .setSeq(rs.getLong("seq"));

        // These columns may be absent in older database versions
        try {
            // If radar_notifications is missing, getInt throws and the catch leaves
            // radarNotifications at the builder default NOTIFICATION_SETTING_NONE, not
            // SENTINEL_UNSET. The SENTINEL_UNSET fallback applies only when the column exists but
            // holds an unknown number.
            builder.radarNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.forNumber(rs.getInt("radar_notifications"));

            if (builder.radarNotifications == null) {
                builder.radarNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET;
            }
        }
        catch (Exception e) {
        }

        // Each optional column has its own try block, so a missing eat_reminder_time does not skip
        // the read of drink_reminder_time. A missing column leaves its time at the builder default
        // of 0.
        try {
            builder.eatReminderTime = rs.getInt("eat_reminder_time");
        }
        catch (Exception e) {
        }

        try {
            builder.drinkReminderTime = rs.getInt("drink_reminder_time");
        }
        catch (Exception e) {
        }

        return new NotificationSetting(builder);
    }

    /**
     * Holds every field before construction. The notification fields start at
     * NOTIFICATION_SETTING_NONE and the reminder times at 0, which is what a hand-built object
     * carries for anything not set. The reminder times have no setters and are set through their
     * public fields.
     */
    static public final class NotificationSettingBuilder extends Builder<NotificationSettingBuilder> {
        public com.drabetec.dash2.protobuf.Model.NotificationSetting lapNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public com.drabetec.dash2.protobuf.Model.NotificationSetting rideDetectedNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public com.drabetec.dash2.protobuf.Model.NotificationSetting ridePausedNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public com.drabetec.dash2.protobuf.Model.NotificationSetting gpsNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public com.drabetec.dash2.protobuf.Model.NotificationSetting sensorNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public com.drabetec.dash2.protobuf.Model.NotificationSetting keyNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public com.drabetec.dash2.protobuf.Model.NotificationSetting batteryNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public com.drabetec.dash2.protobuf.Model.NotificationSetting stepNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public com.drabetec.dash2.protobuf.Model.NotificationSetting offCourseNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public com.drabetec.dash2.protobuf.Model.NotificationSetting phoneNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public com.drabetec.dash2.protobuf.Model.NotificationSetting navigationNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public com.drabetec.dash2.protobuf.Model.NotificationSetting poiNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public com.drabetec.dash2.protobuf.Model.NotificationSetting radarNotifications = com.drabetec.dash2.protobuf.Model.NotificationSetting.NOTIFICATION_SETTING_NONE;
        public int eatReminderTime = 0;
        public int drinkReminderTime = 0;
        public NotificationSettingBuilder() { super(NotificationSettingBuilder.class); }

        public NotificationSettingBuilder setLapNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting lapNotifications) {
            this.lapNotifications = lapNotifications;
            return this;
        }

        public NotificationSettingBuilder setRideDetectedNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting rideDetectedNotifications) {
            this.rideDetectedNotifications = rideDetectedNotifications;
            return this;
        }

        public NotificationSettingBuilder setRidePausedNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting ridePausedNotifications) {
            this.ridePausedNotifications = ridePausedNotifications;
            return this;
        }

        public NotificationSettingBuilder setGpsNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting gpsNotifications) {
            this.gpsNotifications = gpsNotifications;
            return this;
        }

        public NotificationSettingBuilder setSensorNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting sensorNotifications) {
            this.sensorNotifications = sensorNotifications;
            return this;
        }

        public NotificationSettingBuilder setKeyNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting keyNotifications) {
            this.keyNotifications = keyNotifications;
            return this;
        }

        public NotificationSettingBuilder setBatteryNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting batteryNotifications) {
            this.batteryNotifications = batteryNotifications;
            return this;
        }

        public NotificationSettingBuilder setStepNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting stepNotifications) {
            this.stepNotifications = stepNotifications;
            return this;
        }

        public NotificationSettingBuilder setOffCourseNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting offCourseNotifications) {
            this.offCourseNotifications = offCourseNotifications;
            return this;
        }

        public NotificationSettingBuilder setPhoneNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting phoneNotifications) {
            this.phoneNotifications = phoneNotifications;
            return this;
        }

        public NotificationSettingBuilder setNavigationNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting navigationNotifications) {
            this.navigationNotifications = navigationNotifications;
            return this;
        }

        public NotificationSettingBuilder setPoiNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting poiNotifications) {
            this.poiNotifications = poiNotifications;
            return this;
        }

        public NotificationSettingBuilder setRadarNotifications(com.drabetec.dash2.protobuf.Model.NotificationSetting radarNotifications) {
            this.radarNotifications = radarNotifications;
            return this;
        }

        /**
         * Copies the values as given, with none of the SENTINEL_UNSET fallback that getFromQuery
         * applies.
         */
        public NotificationSetting build() {
            return new NotificationSetting(this);
        }
    }

    /**
     * super(builder) must run first and receives the same builder, which carries the shared row
     * fields. The rest copies the thirteen notification fields and both reminder times.
     */
    private NotificationSetting(NotificationSettingBuilder builder) {
        super(builder);
        this.lapNotifications = builder.lapNotifications;
        this.rideDetectedNotifications = builder.rideDetectedNotifications;
        this.ridePausedNotifications = builder.ridePausedNotifications;
        this.gpsNotifications = builder.gpsNotifications;
        this.sensorNotifications = builder.sensorNotifications;
        this.keyNotifications = builder.keyNotifications;
        this.batteryNotifications = builder.batteryNotifications;
        this.stepNotifications = builder.stepNotifications;
        this.offCourseNotifications = builder.offCourseNotifications;
        this.phoneNotifications = builder.phoneNotifications;
        this.navigationNotifications = builder.navigationNotifications;
        this.poiNotifications = builder.poiNotifications;
        this.radarNotifications = builder.radarNotifications;
        this.eatReminderTime = builder.eatReminderTime;
        this.drinkReminderTime = builder.drinkReminderTime;
    }

    /**
     * Returns a new object built by getFromQuery from the row with this id, and never reads or
     * changes the receiver's own fields. When no row matches, it throws DoesNotExistException with
     * the id in the message.
     */
    @Override
    public Model<NotificationSetting> getModelById(Database database, String id)
            throws SQLException, DoesNotExistException {
        ResultSet rs = null;
        PreparedStatement statement = null;
        try {
            statement = database.connection.prepareStatement(
                    "SELECT * from notification_setting WHERE id = ?"
            );
            statement.setString(1, id);
            rs = statement.executeQuery();
            // Only the first matching row is used; any further rows with the same id are never
            // read.
            if (rs.next()) {
                return getFromQuery(rs);
            } else {
                throw new DoesNotExistException("No NotificationSetting for id: " + id);
            }
        } finally {
            // Close errors are swallowed so they cannot replace the returned value or an exception
            // already thrown from the try block.
            try { if (statement != null) statement.close(); }
            catch (SQLException ignored) {}
            try { if (rs != null) rs.close(); }
            catch (SQLException ignored) {}
        }
    }


    /**
     * Read by equals, hashCode and insert. Every enum field is non-null when the object comes from
     * getFromQuery.
     */
    public com.drabetec.dash2.protobuf.Model.NotificationSetting lapNotifications;
    public com.drabetec.dash2.protobuf.Model.NotificationSetting rideDetectedNotifications;
    public com.drabetec.dash2.protobuf.Model.NotificationSetting ridePausedNotifications;
    public com.drabetec.dash2.protobuf.Model.NotificationSetting gpsNotifications;
    public com.drabetec.dash2.protobuf.Model.NotificationSetting sensorNotifications;
    public com.drabetec.dash2.protobuf.Model.NotificationSetting keyNotifications;
    public com.drabetec.dash2.protobuf.Model.NotificationSetting batteryNotifications;
    public com.drabetec.dash2.protobuf.Model.NotificationSetting stepNotifications;
    public com.drabetec.dash2.protobuf.Model.NotificationSetting offCourseNotifications;
    public com.drabetec.dash2.protobuf.Model.NotificationSetting phoneNotifications;
    public com.drabetec.dash2.protobuf.Model.NotificationSetting navigationNotifications;
    public com.drabetec.dash2.protobuf.Model.NotificationSetting poiNotifications;
    public com.drabetec.dash2.protobuf.Model.NotificationSetting radarNotifications;
    /**
     * Reminder times as stored; 0 when the column is absent or when the builder field was never
     * set.
     */
    public int eatReminderTime;
    public int drinkReminderTime;

    /**
     * Any differing field makes the chained ORs true and the result false; otherwise it is true.
     * It compares id, createdAt, updatedAt, deleted, all thirteen notification enums and both
     * reminder times, but not seq, so two rows that differ only in seq are equal. The enums are
     * compared by identity, which for enum constants is the same as equality.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        NotificationSetting that = (NotificationSetting) object;
        return !id.equals(that.id)
                || createdAt != that.createdAt
                || updatedAt != that.updatedAt
                || deleted != that.deleted
                || lapNotifications != that.lapNotifications
                || rideDetectedNotifications != that.rideDetectedNotifications
                || ridePausedNotifications != that.ridePausedNotifications
                || gpsNotifications != that.gpsNotifications
                || sensorNotifications != that.sensorNotifications
                || keyNotifications != that.keyNotifications
                || batteryNotifications != that.batteryNotifications
                || stepNotifications != that.stepNotifications
                || offCourseNotifications != that.offCourseNotifications
                || phoneNotifications != that.phoneNotifications
                || navigationNotifications != that.navigationNotifications
                || poiNotifications != that.poiNotifications
                || radarNotifications != that.radarNotifications
                || eatReminderTime != that.eatReminderTime
                || drinkReminderTime != that.drinkReminderTime ? false : true;
    }

    /**
     * Hashes ten notification fields and the two reminder times, leaving out phone, navigation and
     * poi notifications, id and the base-class fields. Every hashed field is also compared in
     * equals, so equal objects still get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(lapNotifications,
                rideDetectedNotifications,
                ridePausedNotifications,
                gpsNotifications,
                sensorNotifications,
                keyNotifications,
                batteryNotifications,
                stepNotifications,
                offCourseNotifications,
                radarNotifications,
                eatReminderTime,
                drinkReminderTime);
    }


    /**
     * Writes the fields with SQLite's INSERT OR REPLACE, so a row that clashes on a unique key is
     * overwritten rather than raising an error. The column list depends on
     * database.getVersionCode(). Above 45 it writes twenty columns, including radar and both
     * reminder times. From 37 to 45 it writes eighteen, with radar but no reminder times. At 36 or
     * below it writes seventeen.
     */
    @Override
    public void insert(Database database) throws SQLException {
        PreparedStatement statement = null;
        try {

            final int versionCode = database.getVersionCode();
            final String sql;
            // The comparisons are strict. Version 46 is the first to store the reminder times and
            // 37 the first to store radar_notifications. For example, at version 40
            // eatReminderTime and drinkReminderTime are simply not written.
            if (versionCode > 45) {
                sql = "INSERT OR REPLACE INTO notification_setting (id,lap_notifications,ride_detected_notifications,ride_paused_notifications,gps_notifications,sensor_notifications,key_notifications,battery_notifications,step_notifications,off_course_notifications, phone_notifications, navigation_notifications, poi_notifications, created_at,updated_at,deleted,seq, radar_notifications, eat_reminder_time, drink_reminder_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            }
            else if (versionCode > 36) {
                sql = "INSERT OR REPLACE INTO notification_setting (id,lap_notifications,ride_detected_notifications,ride_paused_notifications,gps_notifications,sensor_notifications,key_notifications,battery_notifications,step_notifications,off_course_notifications, phone_notifications, navigation_notifications, poi_notifications, created_at,updated_at,deleted,seq, radar_notifications) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?);";
            } else {
                sql = "INSERT OR REPLACE INTO notification_setting (id,lap_notifications,ride_detected_notifications,ride_paused_notifications,gps_notifications,sensor_notifications,key_notifications,battery_notifications,step_notifications,off_course_notifications, phone_notifications, navigation_notifications, poi_notifications, created_at,updated_at,deleted,seq) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?);";
            }

            statement = database.connection.prepareStatement(sql);
            // The binding branches must use the same thresholds as the SQL above, and each index
            // must match its column's position. radar_notifications binds at 18, after seq at 17,
            // because the optional columns sit at the end of each longer column list.
            if (versionCode > 45) {
                statement.setString(1, id);
                // getNumber needs a non-null enum, which holds for objects read through
                // getFromQuery.
                statement.setInt(2, lapNotifications.getNumber());
                statement.setInt(3, rideDetectedNotifications.getNumber());
                statement.setInt(4, ridePausedNotifications.getNumber());
                statement.setInt(5, gpsNotifications.getNumber());
                statement.setInt(6, sensorNotifications.getNumber());
                statement.setInt(7, keyNotifications.getNumber());
                statement.setInt(8, batteryNotifications.getNumber());
                statement.setInt(9, stepNotifications.getNumber());
                statement.setInt(10, offCourseNotifications.getNumber());
                statement.setInt(11, phoneNotifications.getNumber());
                statement.setInt(12, navigationNotifications.getNumber());
                statement.setInt(13, poiNotifications.getNumber());
                statement.setLong(14, createdAt);
                statement.setLong(15, updatedAt);
                statement.setBoolean(16, deleted);
                statement.setLong(17, seq);
                statement.setInt(18, radarNotifications.getNumber());
                statement.setInt(19, eatReminderTime);
                statement.setInt(20, drinkReminderTime);
            } else if (versionCode > 36) {
                statement.setString(1, id);
                statement.setInt(2, lapNotifications.getNumber());
                statement.setInt(3, rideDetectedNotifications.getNumber());
                statement.setInt(4, ridePausedNotifications.getNumber());
                statement.setInt(5, gpsNotifications.getNumber());
                statement.setInt(6, sensorNotifications.getNumber());
                statement.setInt(7, keyNotifications.getNumber());
                statement.setInt(8, batteryNotifications.getNumber());
                statement.setInt(9, stepNotifications.getNumber());
                statement.setInt(10, offCourseNotifications.getNumber());
                statement.setInt(11, phoneNotifications.getNumber());
                statement.setInt(12, navigationNotifications.getNumber());
                statement.setInt(13, poiNotifications.getNumber());
                statement.setLong(14, createdAt);
                statement.setLong(15, updatedAt);
                statement.setBoolean(16, deleted);
                statement.setLong(17, seq);
                statement.setInt(18, radarNotifications.getNumber());
            } else {
                statement.setString(1, id);
                statement.setInt(2, lapNotifications.getNumber());
                statement.setInt(3, rideDetectedNotifications.getNumber());
                statement.setInt(4, ridePausedNotifications.getNumber());
                statement.setInt(5, gpsNotifications.getNumber());
                statement.setInt(6, sensorNotifications.getNumber());
                statement.setInt(7, keyNotifications.getNumber());
                statement.setInt(8, batteryNotifications.getNumber());
                statement.setInt(9, stepNotifications.getNumber());
                statement.setInt(10, offCourseNotifications.getNumber());
                statement.setInt(11, phoneNotifications.getNumber());
                statement.setInt(12, navigationNotifications.getNumber());
                statement.setInt(13, poiNotifications.getNumber());
                statement.setLong(14, createdAt);
                statement.setLong(15, updatedAt);
                statement.setBoolean(16, deleted);
                statement.setLong(17, seq);
            }

            statement.execute();
        } finally {
            try { if (statement != null) statement.close(); }
            catch (SQLException ignored) {
            }
        }
    }

    /**
     * Deletes the row whose id matches this object's id; if no row matches, nothing happens and no
     * error is raised. In SQLite, == is the same equality test as =.
     */
    @Override
    public void purge(Database database) throws SQLException {
        PreparedStatement statement = null;
        try {
            statement = database.connection.prepareStatement(
                    "DELETE FROM notification_setting WHERE id == ?");
            statement.setString(1, id);
            statement.execute();
        } finally {
            try { if (statement != null) statement.close(); }
            catch (SQLException ignored) {}
        }
    }
}
