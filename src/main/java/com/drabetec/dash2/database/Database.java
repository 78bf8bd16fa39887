package com.drabetec.dash2.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Wraps a connection together with a caller-chosen id and the highest seq seen by setup. It holds
 * no locks, so calls from more than one thread share the connection and the lastSeq field without
 * any coordination.
 */
public class Database
{
    /**
     * Stored as given by the constructor and not read by any method here; no null check is made.
     */
    public String id;

    /**
     * Every statement in this class is created from this connection. It is used as it stands:
     * nothing here opens it, changes its auto-commit mode or closes it.
     */
    public Connection connection;

    /**
     * Stays 0 until setup runs. setup first resets it to 0 and then raises it to the largest seq
     * across the scanned tables. If setup throws partway through the scans, it holds only the
     * maximum of the tables read before the failure.
     */
    public long lastSeq;

    /**
     * Only stores both arguments. No SQL runs here, so a closed or null connection only shows up
     * on the first call to getVersionCode or setup.
     */
    public Database (String id, Connection connection)
    {
        this.id = id;
        this.connection = connection;
    }

    /**
     * Returns the integer from SQLite's user_version header field. A fresh database reports 0, and
     * setup never writes this value. A SQLException from preparing or running the query reaches
     * the caller after the finally block has closed whatever was opened.
     */
    public int getVersionCode () throws SQLException
    {
        PreparedStatement statement = null;
        ResultSet result = null;

        try {
            statement = connection.prepareStatement("PRAGMA user_version");
            statement.executeQuery();

            // This result set is the one that is read. It is assigned to the outer variable so the
            // finally block can close it.
            result = statement.executeQuery();

            // The row is expected to exist; the else branch still gives 0 if the driver returns no
            // row.
            if (result.next()) {
                return result.getInt(1);
            }
            else {
                // 0 is also what a database that has never set user_version reports, so callers
                // cannot tell the two cases apart.
                return 0;
            }
        }
        finally
        {
            // Close failures are ignored on purpose, so they cannot hide an exception thrown from
            // the try block. Per JDBC, closing the statement also closes its open result set, so
            // the second close has no further effect.
            if (statement != null) {
                try { statement.close(); } catch(SQLException e) {}
            }
            if (result != null) {
                try { result.close(); } catch(SQLException e) {}
            }
        }
    }

    /**
     * Creates every table this class defines if it is missing, then computes lastSeq. Because of
     * IF NOT EXISTS, calling it again on an existing database does not touch existing tables, and
     * a table that already exists keeps its current columns even where the definition here
     * differs. It creates no indexes beyond the primary keys and writes no rows. Any SQL failure
     * stops the remaining steps and is thrown to the caller, and tables created before the failure
     * remain in place.
     */
    public void setup () throws SQLException
    {
        Statement statement = null;
        ResultSet result = null;

        try
        {
            statement = connection.createStatement();
            // One row per source_id, holding a last_seq and a model_type. This table has no seq
            // column of its own, so it is left out of the lastSeq scan below.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sync (\n"+
                                    "source_id TEXT NOT NULL,"+
                                    "last_seq INTEGER NOT NULL,"+
                                    "created_at DATETIME NOT NULL,"+
                                    "updated_at DATETIME NOT NULL,"+
                                    "model_type INTEGER NOT NULL,"+
                                    "PRIMARY KEY (source_id)"+
                                    ");");
            // Each CREATE gets its own Statement, closed right after use. If executeUpdate throws,
            // this close is skipped and the outer finally closes the statement instead.
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // Most synced tables below repeat this tail: created_at, updated_at, a NOT NULL
            // deleted flag limited to 0 or 1 by a CHECK, and a NOT NULL seq that the lastSeq scan
            // reads.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS user (" +
                                    "id TEXT NOT NULL," +
                                    "name TEXT NOT NULL," +
                                    "dob DATETIME NOT NULL," +
                                    "gender INTEGER NOT NULL," +
                                    "weight float NOT NULL," +
                                    "created_at DATETIME NOT NULL," +
                                    "updated_at DATETIME NOT NULL," +
                                    "deleted BOOLEAN NOT NULL," +
                                    "seq INTEGER NOT NULL," +
                                    "PRIMARY KEY (id)," +
                                    "CHECK (deleted IN (0, 1))" +
                                    ");");
            try {
                statement.close();
            }
            catch (SQLException e) {
            }

            statement = connection.createStatement();
            // Keyed by a TEXT id. heart_rate_zone, created later in this method, points at this
            // table through its user_threshold_id column.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS user_threshold_heart_rate_setting (" +
                                    "id TEXT NOT NULL," +
                                    "sport INTEGER NOT NULL," +
                                    "heart_rate_method INTEGER NOT NULL," +
                                    "fthr INTEGER NOT NULL," +
                                    "max_heart_rate INTEGER NOT NULL," +
                                    "created_at DATETIME NOT NULL," +
                                    "updated_at DATETIME NOT NULL," +
                                    "deleted BOOLEAN NOT NULL," +
                                    "seq INTEGER NOT NULL," +
                                    "PRIMARY KEY (id)," +
                                    "CHECK (deleted IN (0, 1))" +
                                    ");");
            try {
                statement.close();
            }
            catch (SQLException e) {
            }

            statement = connection.createStatement();
            // The threshold table referenced by power_zone. Every column is NOT NULL, so inserts
            // must supply sport, ftp and power_method.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS user_threshold_power_setting (id TEXT NOT NULL,"+
                                    "sport INTEGER NOT NULL,"+
                                    "ftp INTEGER NOT NULL,"+
                                    "power_method INTEGER NOT NULL,"+
                                    "created_at DATETIME NOT NULL,"+
                                    "updated_at DATETIME NOT NULL,"+
                                    "deleted BOOLEAN NOT NULL,"+
                                    "seq INTEGER NOT NULL,"+
                                    "PRIMARY KEY (id),"+
                                    "CHECK (deleted IN (0, 1))"+
                                    ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // All of the per-notification columns and both reminder times are nullable. Only the
            // id and the shared sync tail columns are required.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS notification_setting (id TEXT NOT NULL,"+
                                    "lap_notifications INTEGER,"+
                                    "ride_detected_notifications INTEGER,"+
                                    "ride_paused_notifications INTEGER,"+
                                    "gps_notifications INTEGER,"+
                                    "sensor_notifications INTEGER,"+
                                    "key_notifications INTEGER,"+
                                    "battery_notifications INTEGER,"+
                                    "step_notifications INTEGER,"+
                                    "off_course_notifications INTEGER,"+
                                    "phone_notifications INTEGER,"+
                                    "navigation_notifications INTEGER,"+
                                    "poi_notifications INTEGER,"+
                                    "created_at DATETIME NOT NULL,"+
                                    "updated_at DATETIME NOT NULL,"+
                                    "deleted BOOLEAN NOT NULL,"+
                                    "seq INTEGER NOT NULL,"+
                                    "radar_notifications INTEGER,"+
                                    "eat_reminder_time INTEGER,"+
                                    "drink_reminder_time INTEGER,"+
                                    "PRIMARY KEY (id),"+
                                    "CHECK (deleted IN (0, 1))"+
                                    ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // The four unit columns are nullable INTEGER codes. The code here does not define what
            // their values mean.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS unit_setting (id TEXT NOT NULL,"+
                                    "units_distance INTEGER,"+
                                    "units_elevation INTEGER,"+
                                    "units_weight INTEGER,"+
                                    "units_temperature INTEGER,"+
                                    "created_at DATETIME NOT NULL,"+
                                    "updated_at DATETIME NOT NULL,"+
                                    "deleted BOOLEAN NOT NULL,"+
                                    "seq INTEGER NOT NULL,"+
                                    "PRIMARY KEY (id),"+
                                    "CHECK (deleted IN (0, 1))"+
                                    ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // Same shape as unit_setting: nullable INTEGER options followed by the required sync
            // tail.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS map_setting (id TEXT NOT NULL,"+
                                    "map_orientation INTEGER,"+
                                    "map_color INTEGER,"+
                                    "elevation_profile INTEGER,"+
                                    "breadcrumb_trail INTEGER,"+
                                    "update_rate INTEGER,"+
                                    "created_at DATETIME NOT NULL,"+
                                    "updated_at DATETIME NOT NULL,"+
                                    "deleted BOOLEAN NOT NULL,"+
                                    "seq INTEGER NOT NULL,"+
                                    "PRIMARY KEY (id),"+
                                    "CHECK (deleted IN (0, 1))"+
                                    ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // profile_id is a plain nullable TEXT column. Unlike page or profile_ant_sensor, it
            // has no FOREIGN KEY clause tying it to the profile table.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS device_setting (id TEXT NOT NULL,"+
                                    "profile_id TEXT,"+
                                    "workout_colors INTEGER,"+
                                    "step_advance INTEGER,"+
                                    "language INTEGER,"+
                                    "sleep INTEGER,"+
                                    "time_format INTEGER,"+
                                    "setup_at DATETIME,"+
                                    "created_at DATETIME NOT NULL,"+
                                    "updated_at DATETIME NOT NULL,"+
                                    "deleted BOOLEAN NOT NULL,"+
                                    "seq INTEGER NOT NULL,"+
                                    "smart_onboarding_complete BOOLEAN,"+
                                    "PRIMARY KEY (id),"+
                                    "CHECK (deleted IN (0, 1))"+
                                    ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // Here deleted is nullable, unlike the other synced tables, so its CHECK accepts 0, 1
            // or NULL. NULL passes a SQLite CHECK. The active flag is NOT NULL and must be 0 or 1.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS profile (id TEXT NOT NULL,"+
                                    "name TEXT NOT NULL,"+
                                    "active BOOLEAN NOT NULL,"+
                                    "backlight INTEGER NOT NULL,"+
                                    "backlight_level INTEGER NOT NULL,"+
                                    "recording INTEGER NOT NULL,"+
                                    "pc_zeros INTEGER NOT NULL,"+
                                    "orientation INTEGER NOT NULL,"+
                                    "cadence_preference INTEGER NOT NULL,"+
                                    "power_preference INTEGER NOT NULL,"+
                                    "screen_mode INTEGER NOT NULL,"+
                                    "zone_field_color INTEGER NOT NULL,"+
                                    "power_mode INTEGER NOT NULL,"+
                                    "created_at DATETIME NOT NULL,"+
                                    "updated_at DATETIME NOT NULL,"+
                                    "deleted BOOLEAN,"+
                                    "seq INTEGER NOT NULL,"+
                                    "movement_preference INTEGER,"+
                                    "smart INTEGER,"+
                                    "activity_type INTEGER,"+
                                    "autolap_trigger INTEGER,"+
                                    "PRIMARY KEY (id),"+
                                    "CHECK (active IN (0, 1))"+
                                    "CHECK (deleted IN (0, 1))"+
                                    ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // page uses an INTEGER id and has no deleted or seq column, so it is not part of the
            // lastSeq scan. Each page belongs to one profile through profile_id; SQLite checks
            // that reference only when foreign key enforcement is on for the connection.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS page (id INTEGER NOT NULL,"+
                                    "active BOOLEAN,"+
                                    "page_index INTEGER NOT NULL,"+
                                    "profile_id TEXT NOT NULL,"+
                                    // Primary Keys
                                    "PRIMARY KEY (id),"+
                                    // Foreign Keys
                                    "FOREIGN KEY (profile_id) REFERENCES profile(id)"+
                                    ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // The composite key means a page can hold at most one field per field_index. For
            // example, a second row with page_id 3 and field_index 0 fails with a constraint
            // error.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS field (page_id INTEGER NOT NULL,"+
                                        "field_index INTEGER NOT NULL,"+
                                        "height INTEGER NOT NULL,"+
                                        "width INTEGER NOT NULL,"+
                                        "metric INTEGER NOT NULL,"+
                                        "span INTEGER NOT NULL,"+
                                        "operation INTEGER NOT NULL,"+
                                        // Primary Keys
                                        "PRIMARY KEY (page_id, field_index),"+
                                        // Foreign Keys
                                        "FOREIGN KEY (page_id) REFERENCES page(id)"+
                                    ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // The id is TEXT, while serial_number and manufacturer_id are INTEGER here, unlike in
            // ble_sensor. Calibration and battery columns are all nullable.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS ant_sensor (id TEXT NOT NULL,"+
                                        "name TEXT,"+
                                        "active BOOLEAN,"+
                                        "type INTEGER,"+
                                        "serial_number INTEGER,"+
                                        "manufacturer_id INTEGER,"+
                                        "battery_voltage REAL,"+
                                        "battery_condition INTEGER,"+
                                        "wheel_size INTEGER,"+
                                        "arm_length INTEGER,"+
                                        "auto_zero INTEGER,"+
                                        "movement_source INTEGER,"+
                                        "last_cal INTEGER,"+
                                        "last_cal_slave INTEGER,"+
                                        "last_cal_at DATETIME,"+
                                        "last_cal_slave_at DATETIME,"+
                                        "connected INTEGER,"+
                                        "created_at DATETIME NOT NULL,"+
                                        "updated_at DATETIME NOT NULL,"+
                                        "deleted BOOLEAN NOT NULL,"+
                                        "seq INTEGER NOT NULL,"+
                                        "radar_display_mode INTEGER,"+
                                        "wheel_size_custom INTEGER,"+
                                        "light_location INTEGER,"+
                                        "light_sensor_mode INTEGER,"+
                                        "PRIMARY KEY (id),"+
                                        "CHECK (deleted IN (0, 1))"+
                                    ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // Join table between profiles and ANT sensors. The two-column key allows a sensor to
            // appear once per profile but in many profiles. sensor_type is stored on the link row
            // itself.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS profile_ant_sensor (profile_id TEXT NOT NULL,"+
                                        "ant_sensor_id TEXT NOT NULL,"+
                                        "sensor_type INTEGER NOT NULL,"+
                                        // Primary Keys
                                        "PRIMARY KEY (profile_id, ant_sensor_id),"+
                                        // Foreign Keys
                                        "FOREIGN KEY (profile_id) REFERENCES profile(id),"+
                                        "FOREIGN KEY (ant_sensor_id) REFERENCES ant_sensor(id)"+
                                    ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // serial_number is TEXT here, and battery is stored as battery_percent instead of
            // ant_sensor's voltage and condition columns.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS ble_sensor (id TEXT NOT NULL,"+
                                        "name TEXT,"+
                                        "active BOOLEAN,"+
                                        "gatt_profile INTEGER,"+
                                        "serial_number TEXT,"+
                                        "manufacturer_id INTEGER,"+
                                        "battery_percent REAL,"+
                                        "wheel_size INTEGER,"+
                                        "arm_length INTEGER,"+
                                        "movement_source INTEGER,"+
                                        "last_cal INTEGER,"+
                                        "last_cal_slave INTEGER,"+
                                        "last_cal_at DATETIME,"+
                                        "last_cal_slave_at DATETIME,"+
                                        "connected INTEGER,"+
                                        "created_at DATETIME NOT NULL,"+
                                        "updated_at DATETIME NOT NULL,"+
                                        "deleted BOOLEAN NOT NULL,"+
                                        "seq INTEGER NOT NULL,"+
                                        "manufacturer_string TEXT,"+
                                        "wheel_size_custom INTEGER,"+
                                        "PRIMARY KEY (id),"+
                                        "CHECK (deleted IN (0, 1))"+
                                        ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // Mirrors profile_ant_sensor for BLE sensors, with gatt_profile as the required
            // per-link column.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS profile_ble_sensor (profile_id TEXT NOT NULL,"+
                                        "ble_sensor_id TEXT NOT NULL,"+
                                        "gatt_profile INTEGER NOT NULL,"+
                                        // Primary Keys
                                        "PRIMARY KEY (profile_id, ble_sensor_id),"+
                                        // Foreign Keys
                                        "FOREIGN KEY (profile_id) REFERENCES profile(id),"+
                                        "FOREIGN KEY (ble_sensor_id) REFERENCES ble_sensor(id)"+
                                    ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // Adds a required collected flag, limited to 0 or 1 like deleted. filename and crc32
            // are both NOT NULL.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS activity (id TEXT NOT NULL,"+
                                        "filename TEXT NOT NULL,"+
                                        "crc32 INTEGER NOT NULL,"+
                                        "created_at DATETIME NOT NULL,"+
                                        "updated_at DATETIME NOT NULL,"+
                                        "deleted BOOLEAN NOT NULL,"+
                                        "collected BOOLEAN NOT NULL,"+
                                        "seq INTEGER NOT NULL,"+
                                        "PRIMARY KEY (id),"+
                                        "CHECK (deleted IN (0, 1))"+
                                        "CHECK (collected IN (0, 1))"+
                                        ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // Apart from filename and the sync tail, every course column is nullable, including
            // crc32. The CHECK on active accepts NULL as well as 0 and 1.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS course (id TEXT NOT NULL,"+
                                        "filename TEXT NOT NULL,"+
                                        "crc32 INTEGER,"+
                                        "name TEXT,"+
                                        "type INTEGER,"+
                                        "active INTEGER,"+
                                        "distance INTEGER,"+
                                        "ascent INTEGER,"+
                                        "timezone INTEGER,"+
                                        "scheduled_at DATETIME,"+
                                        "created_at DATETIME NOT NULL,"+
                                        "updated_at DATETIME NOT NULL,"+
                                        "deleted BOOLEAN NOT NULL,"+
                                        "seq INTEGER NOT NULL,"+
                                        "PRIMARY KEY (id),"+
                                        "CHECK (active IN (0, 1))"+
                                        "CHECK (deleted IN (0, 1))"+
                                        ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // Unlike course, every workout column is NOT NULL, so an insert must give a
            // scheduled_at, timezone and num_steps as well.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS workout (id TEXT NOT NULL,"+
                                        "filename TEXT NOT NULL,"+
                                        "crc32 INTEGER NOT NULL,"+
                                        "name TEXT NOT NULL,"+
                                        "type INTEGER NOT NULL,"+
                                        "active INTEGER NOT NULL,"+
                                        "duration INTEGER NOT NULL,"+
                                        "num_steps INTEGER NOT NULL,"+
                                        "timezone INTEGER NOT NULL, "+
                                        "scheduled_at DATETIME NOT NULL, "+
                                        "created_at DATETIME NOT NULL,"+
                                        "updated_at DATETIME NOT NULL,"+
                                        "deleted BOOLEAN NOT NULL,"+
                                        "seq INTEGER NOT NULL,"+
                                        "PRIMARY KEY (id),"+
                                        "CHECK (active IN (0, 1))"+
                                        "CHECK (deleted IN (0, 1))"+
                                        ");");
            try { statement.close(); } catch (SQLException e) {}

            statement = connection.createStatement();
            // version is TEXT and version_code is INTEGER, both nullable. crc32 and filename are
            // required.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS tile_set (id TEXT NOT NULL,"+
                                        "filename TEXT NOT NULL,"+
                                        "crc32 INTEGER NOT NULL,"+
                                        "name TEXT,"+
                                        "version TEXT,"+
                                        "version_code INTEGER,"+
                                        "created_at DATETIME NOT NULL,"+
                                        "updated_at DATETIME NOT NULL,"+
                                        "deleted BOOLEAN NOT NULL,"+
                                        "seq INTEGER NOT NULL,"+
                                        "PRIMARY KEY (id),"+
                                        "CHECK (deleted IN (0, 1))"+
                                       ");");
            try { statement.close(); } catch (SQLException e) {}

            // Zone tables come last, so the threshold tables they reference already exist when
            // they are created in this method.
            statement = connection.createStatement();
            // The primary key is user_threshold_id plus name, so a zone name can appear only once
            // per threshold setting. The referenced threshold table is
            // created earlier in this method.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS power_zone (user_threshold_id TEXT NOT NULL,"+
                                        "name TEXT NOT NULL,"+
                                        "number INTEGER,"+
                                        "lower_limit INTEGER,"+
                                        "upper_limit INTEGER,"+
                                        "color INTEGER,"+
                                        "method INTEGER,"+
                                        // Primary Keys
                                        "PRIMARY KEY (user_threshold_id, name),"+
                                        // Foreign Keys
                                        "FOREIGN KEY (user_threshold_id) REFERENCES user_threshold_power_setting(id)"+
                                       ");");
            try { statement.close(); } catch (SQLException e) {}

            // This table references user_threshold_heart_rate_setting rather than the power table.
            statement = connection.createStatement();
            // Same layout as power_zone. Here too, user_threshold_id plus name is the key, so zone
            // names are unique per threshold setting.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS heart_rate_zone (user_threshold_id TEXT NOT NULL,"+
                                    "name TEXT NOT NULL,"+
                                    "number INTEGER,"+
                                    "lower_limit INTEGER,"+
                                    "upper_limit INTEGER,"+
                                    "color INTEGER,"+
                                    "method INTEGER,"+
                                    // Primary Keys
                                    "PRIMARY KEY (user_threshold_id, name),"+
                                    // Foreign Keys
                                    "FOREIGN KEY (user_threshold_id) REFERENCES user_threshold_heart_rate_setting(id)"+
                                    ");");
            try { statement.close(); } catch (SQLException e) {}

            // Highest sequence number found across all synced tables
            lastSeq = 0;

            // lastSeq is reset before the scans. Without the reset, a second call to setup would
            // keep a maximum left over from an earlier database state.
            statement = connection.createStatement();
            // MAX over an empty table still returns one row whose value is SQL NULL. getLong maps
            // that NULL to 0, so an empty table leaves the running maximum unchanged.
            result = statement.executeQuery("SELECT MAX(seq) FROM activity");
            try {
                if (result.next()) {
                    // Keeps the running maximum. For example, an activity MAX of 12 followed by an
                    // empty ant_sensor (read as 0) and a profile MAX of 40 ends at 40.
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                // Statement and result set are closed before the next scan reuses both variables.
                // The same variables are still closed again by the outer finally, which has no
                // effect on JDBC objects that are already closed.
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // Same scan pattern as activity. Each query runs on its own Statement, so at most one
            // result set is open at a time.
            result = statement.executeQuery("SELECT MAX(seq) FROM ant_sensor");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // A NULL seq cannot occur because the column is NOT NULL, so only an empty table
            // yields the 0 described above.
            result = statement.executeQuery("SELECT MAX(seq) FROM ble_sensor");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // The tables are scanned in alphabetical order. The order has no effect on the result,
            // because max ignores ordering.
            result = statement.executeQuery("SELECT MAX(seq) FROM course");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // If this query throws, the remaining tables are not scanned and lastSeq keeps the
            // maximum of the tables already read.
            result = statement.executeQuery("SELECT MAX(seq) FROM device_setting");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // Same pattern: read one row, fold it into lastSeq with Math.max, then close.
            result = statement.executeQuery("SELECT MAX(seq) FROM map_setting");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // Same pattern applied to notification_setting.
            result = statement.executeQuery("SELECT MAX(seq) FROM notification_setting");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // profile's nullable deleted flag does not matter here; only seq is read.
            result = statement.executeQuery("SELECT MAX(seq) FROM profile");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // Same pattern applied to tile_set.
            result = statement.executeQuery("SELECT MAX(seq) FROM tile_set");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // Same pattern applied to unit_setting.
            result = statement.executeQuery("SELECT MAX(seq) FROM unit_setting");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                // Close failures are swallowed here as in the other scans, so a close error cannot
                // replace an exception from the query.
                try {
                    statement.close();
                }
                catch (SQLException e) {
                }
                try {
                    result.close();
                } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // The table name user is used unquoted in SQLite, both here and in its CREATE TABLE
            // above.
            result = statement.executeQuery("SELECT MAX(seq) FROM user");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // Both threshold tables are scanned, but their zone child tables are not, because
            // those tables have no seq column.
            result = statement.executeQuery("SELECT MAX(seq) FROM user_threshold_heart_rate_setting");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // Same pattern applied to user_threshold_power_setting.
            result = statement.executeQuery("SELECT MAX(seq) FROM user_threshold_power_setting");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }

            statement = connection.createStatement();
            // Last of the fourteen scans; after it, lastSeq holds the highest seq in any synced
            // table, or 0 when all of them are empty.
            result = statement.executeQuery("SELECT MAX(seq) FROM workout");
            try {
                if (result.next()) {
                    lastSeq = Math.max(lastSeq, result.getLong(1));
                }
            }
            finally {
                try { statement.close(); } catch (SQLException e) {}
                try { result.close(); } catch (SQLException e) {}
            }
        }
        finally
        {
            // Covers an exception thrown between creating a statement or result set and its own
            // close, such as a failing executeUpdate or executeQuery. On a normal run both objects
            // are already closed and these calls have no effect.
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) {}
            }
            if (result != null) {
                try { result.close(); } catch (SQLException e) {}
            }
        }
    }
}
