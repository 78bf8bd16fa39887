/*
 * Reads and writes change sets of the database tables. getChanges queries each table that the
 * model type selects for rows with seq above since and fills a Changes. putChanges saves each row
 * of a Changes back, purging the stored copy first when replace is set. Single-row kinds, such as
 * the user and the settings, keep only the newest matching row; list kinds keep every row. query
 * builds the SQL, binds since and the optional type as parameters, and closes its statement and
 * result set before returning.
 */
package com.drabetec.dash2.database;

import com.drabetec.dash2.database.android.Changes;
import com.drabetec.dash2.database.model.Activity;
import com.drabetec.dash2.database.model.AntSensor;
import com.drabetec.dash2.database.model.BleSensor;
import com.drabetec.dash2.database.model.Course;
import com.drabetec.dash2.database.model.DeviceSetting;
import com.drabetec.dash2.database.model.FileModel;
import com.drabetec.dash2.database.model.HeartRateZone;
import com.drabetec.dash2.database.model.MapSetting;
import com.drabetec.dash2.database.model.NotificationSetting;
import com.drabetec.dash2.database.model.PowerZone;
import com.drabetec.dash2.database.model.Profile;
import com.drabetec.dash2.database.model.TileSet;
import com.drabetec.dash2.database.model.UnitSetting;
import com.drabetec.dash2.database.model.User;
import com.drabetec.dash2.database.model.UserThresholdHeartRateSetting;
import com.drabetec.dash2.database.model.UserThresholdPowerSetting;
import com.drabetec.dash2.database.model.Workout;
import com.drabetec.dash2.protobuf.Model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Query and merge layer between the database models and Model.Changes. A change set read from the
 * database holds the rows saved after a sequence number; a change set put into the database is
 * merged row by row, the newer updatedAt winning (see Model.save).
 */
public class Synchronizer {

    /**
     * Maps the current row of a result set to a model. query calls it once per row, and a lambda
     * lets readers that also need the database capture it.
     */
    private interface RowReader<T> {
        T read(ResultSet resultSet) throws SQLException;
    }

    /**
     * The rows of the given kind saved after since (all rows for since -1), as a change set whose
     * lastSeq is the database's last sequence number. Deleted rows are left out unless
     * includeDeletes is set.
     */
    public static Model.Changes getChangesProtobuf(Database database, long since, Model.ModelType type, boolean includeDeletes)
            throws SQLException {
        return getChanges(database, since, type, includeDeletes).toProtobuf();
    }

    public static Changes getChanges(Database database, long since, Model.ModelType type, boolean includeDeletes)
            throws SQLException {
        // Each block below runs when type is ALL or that kind. Fields of kinds not selected stay
        // as a new Changes sets them.
        Changes changes = new Changes();
        changes.sinceSeq = since;
        changes.lastSeq = database.lastSeq;
        changes.sourceId = database.id;
        boolean all = type == Model.ModelType.ALL;

        if (all || type == Model.ModelType.USER) {
            // query orders by seq descending, so first keeps the row changed most recently. With
            // no matching row, the field becomes null.
            changes.user = first(query(database, "user", since, includeDeletes, null, User::getFromQuery));
        }
        if (all || type == Model.ModelType.USER_THRESHOLD_HEART_RATE_SETTING) {
            UserThresholdHeartRateSetting setting = first(query(database, "user_threshold_heart_rate_setting", since,
                    includeDeletes, null, UserThresholdHeartRateSetting::getFromQuery));
            // Zones are loaded by the setting's id only when a setting row matched; otherwise null
            // is stored.
            if (setting != null) {
                setting.zones = HeartRateZone.getByUserThresholdId(database, setting.id);
            }
            changes.userThresholdHeartRateSetting = setting;
        }
        if (all || type == Model.ModelType.USER_THRESHOLD_POWER_SETTING) {
            UserThresholdPowerSetting setting = first(query(database, "user_threshold_power_setting", since,
                    includeDeletes, null, UserThresholdPowerSetting::getFromQuery));
            if (setting != null) {
                setting.zones = PowerZone.getByUserThresholdId(database, setting.id);
            }
            changes.userThresholdPowerSetting = setting;
        }
        if (all || type == Model.ModelType.UNIT_SETTING) {
            changes.unitSetting = first(query(database, "unit_setting", since, includeDeletes, null, UnitSetting::getFromQuery));
        }
        if (all || type == Model.ModelType.NOTIFICATION_SETTING) {
            changes.notificationSetting = first(query(database, "notification_setting", since, includeDeletes, null,
                    NotificationSetting::getFromQuery));
        }
        if (all || type == Model.ModelType.DEVICE_SETTING) {
            changes.deviceSetting = first(query(database, "device_setting", since, includeDeletes, null, DeviceSetting::getFromQuery));
        }
        if (all || type == Model.ModelType.MAP_SETTING) {
            changes.mapSetting = first(query(database, "map_setting", since, includeDeletes, null, MapSetting::getFromQuery));
        }
        if (all || type == Model.ModelType.PROFILE) {
            // Profiles and BLE sensors need the database inside the reader, hence the lambda.
            changes.profiles = query(database, "profile", since, includeDeletes, null,
                    resultSet -> Profile.getFromQuery(database, resultSet));
            // This runs after query has returned and closed its result set, so each profile's
            // extra lookups use fresh statements.
            for (Profile profile : changes.profiles) {
                profile.addForeignMembers(database);
            }
        }
        if (all || type == Model.ModelType.ANT_SENSOR) {
            changes.antSensors = query(database, "ant_sensor", since, includeDeletes, null, AntSensor::getFromQuery);
        }
        if (all || type == Model.ModelType.BLE_SENSOR) {
            changes.bleSensors = query(database, "ble_sensor", since, includeDeletes, null,
                    resultSet -> BleSensor.getFromQuery(database, resultSet));
        }
        if (all || type == Model.ModelType.ACTIVITY) {
            // The copy gives the list the element type FileModel, which a list of Activity cannot
            // be assigned to in Java generics. The same holds for courses, workouts and tile sets.
            changes.activities = new ArrayList<FileModel>(query(database, "activity", since, includeDeletes, null,
                    Activity::getFromQuery));
        }
        if (all || type == Model.ModelType.COURSE || type == Model.ModelType.COURSE_USB
                || type == Model.ModelType.COURSE_CALENDAR || type == Model.ModelType.COURSE_FAVORITE) {
            // courseType stays null for ALL and COURSE, so no type filter applies and every course
            // row is returned. For example, COURSE_USB binds COURSE_TYPE_USB_VALUE as the second
            // parameter.
            Integer courseType = null;
            if (type == Model.ModelType.COURSE_USB) courseType = Model.CourseType.COURSE_TYPE_USB_VALUE;
            if (type == Model.ModelType.COURSE_CALENDAR) courseType = Model.CourseType.COURSE_TYPE_CALENDAR_VALUE;
            if (type == Model.ModelType.COURSE_FAVORITE) courseType = Model.CourseType.COURSE_TYPE_FAVORITE_VALUE;
            changes.courses = new ArrayList<FileModel>(query(database, "course", since, includeDeletes, courseType,
                    Course::getFromQuery));
        }
        // Workouts have no favourite or preset type, so those kinds select no rows.
        if (all || type == Model.ModelType.WORKOUT || type == Model.ModelType.WORKOUT_USB
                || type == Model.ModelType.WORKOUT_CALENDAR) {
            Integer workoutType = null;
            if (type == Model.ModelType.WORKOUT_USB) workoutType = Model.WorkoutType.WORKOUT_TYPE_USB_VALUE;
            if (type == Model.ModelType.WORKOUT_CALENDAR) workoutType = Model.WorkoutType.WORKOUT_TYPE_CALENDAR_VALUE;
            changes.workouts = new ArrayList<FileModel>(query(database, "workout", since, includeDeletes, workoutType,
                    Workout::getFromQuery));
        }
        if (all || type == Model.ModelType.TILE_SET) {
            changes.tileSets = new ArrayList<FileModel>(query(database, "tile_set", since, includeDeletes, null,
                    TileSet::getFromQuery));
        }
        return changes;
    }

    /**
     * Merges the change set into the database: each row is saved unless the stored copy is newer.
     * With replace, the stored copy is dropped first, so the row of the change set is written
     * whatever its updatedAt.
     */
    public static void putChanges(Database database, Changes changes, boolean replace) throws SQLException {
        // Single rows go first, then sensors, profiles and file models. A null single row is
        // skipped by put.
        put(database, changes.user, replace);
        put(database, changes.userThresholdHeartRateSetting, replace);
        put(database, changes.userThresholdPowerSetting, replace);
        put(database, changes.unitSetting, replace);
        put(database, changes.notificationSetting, replace);
        put(database, changes.deviceSetting, replace);
        put(database, changes.mapSetting, replace);
        // A for-each over a null list throws NullPointerException, so every list field must be
        // set, even when empty.
        for (AntSensor antSensor : changes.antSensors) {
            put(database, antSensor, replace);
        }
        for (BleSensor bleSensor : changes.bleSensors) {
            put(database, bleSensor, replace);
        }
        for (Profile profile : changes.profiles) {
            put(database, profile, replace);
        }
        for (FileModel activity : changes.activities) {
            put(database, activity, replace);
        }
        for (FileModel course : changes.courses) {
            put(database, course, replace);
        }
        for (FileModel workout : changes.workouts) {
            put(database, workout, replace);
        }
        for (FileModel tileSet : changes.tileSets) {
            put(database, tileSet, replace);
        }
    }

    private static void put(Database database, com.drabetec.dash2.database.model.Model<?> model, boolean replace)
            throws SQLException {
        if (model == null) {
            return;
        }
        if (replace) {
            // purge must run before save; in the reverse order, the row just saved would be
            // removed.
            model.purge(database);
        }
        model.save(database, false);
    }

    /**
     * Under query's newest-first order this is the row with the highest seq, or null for an empty
     * list.
     */
    private static <T> T first(ArrayList<T> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Rows of the table with seq above since, newest first; type, when given, must match the type
     * column.
     */
    private static <T> ArrayList<T> query(Database database, String table, long since, boolean includeDeletes,
                                          Integer type, RowReader<T> reader) throws SQLException {
        ArrayList<T> rows = new ArrayList<>();
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            // The table name is joined into the SQL text because JDBC parameters cannot name
            // tables; getChanges passes only literal names. For example, course with
            // includeDeletes false and a type gives SELECT * FROM course WHERE seq > ? AND deleted
            // = 0 AND type = ? ORDER BY seq DESC.
            String sql = "SELECT * FROM " + table + " WHERE seq > ?"
                    + (includeDeletes ? "" : " AND deleted = 0")
                    + (type == null ? "" : " AND type = ?")
                    + " ORDER BY seq DESC";
            statement = database.connection.prepareStatement(sql);
            statement.setLong(1, since);
            if (type != null) {
                // since is the only other parameter, so type is always index 2.
                statement.setInt(2, type);
            }
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                // The reader must copy what it needs from the row, because the result set is
                // closed in finally.
                rows.add(reader.read(resultSet));
            }
        } finally {
            if (statement != null) {
                // Each close swallows its own SQLException, so a failing close neither hides an
                // exception from the query nor stops the other close.
                try { statement.close(); } catch (SQLException ignored) {}
            }
            if (resultSet != null) {
                try { resultSet.close(); } catch (SQLException ignored) {}
            }
        }
        return rows;
    }
}
