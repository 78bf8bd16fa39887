/*
 * Holds one device's display and workout preferences as a Model row in the device_setting table. A
 * DeviceSettingBuilder starts from default values, and its build hands the builder to the private
 * constructor, which copies every field. getFromQuery takes the same route to turn a result row
 * into an instance, mapping stored integers back to protobuf enums. getModelById selects a row by
 * id and passes it to getFromQuery, insert writes all columns back as enum numbers, and purge
 * deletes by id. insert picks its column list from the database version code.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;
import com.drabetec.dash2.protobuf.Model.LanguageSetting;
import com.drabetec.dash2.protobuf.Model.SleepSetting;
import com.drabetec.dash2.protobuf.Model.TimeFormat;
import com.drabetec.dash2.protobuf.Model.WorkoutColors;
import com.drabetec.dash2.protobuf.Workout.WorkoutStepAdvance;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class DeviceSetting extends Model<DeviceSetting> {

    /**
     * Passes its own class to the shared Model builder, so inherited setters such as setId return
     * a DeviceSettingBuilder and can be chained; the fields are public, so getFromQuery assigns
     * them directly.
     */
    public static final class DeviceSettingBuilder extends Builder<DeviceSettingBuilder> {
        public String profileId;
        public WorkoutColors workoutColors;
        public WorkoutStepAdvance stepAdvance;
        public LanguageSetting language;
        public SleepSetting sleep;
        public TimeFormat timeFormat;
        public long setupAt;
        public boolean smartOnboardingComplete;

        /**
         * A new setting starts with colors on, step advance off, English, five-minute sleep,
         * 24-hour time and onboarding not done. setupAt is stamped with wall-clock milliseconds
         * when the builder is created, so a builder made early and built later carries the earlier
         * time.
         */
        public DeviceSettingBuilder() {
            super(DeviceSettingBuilder.class);
            this.profileId = "";
            this.workoutColors = WorkoutColors.WORKOUT_COLORS_ON;
            this.stepAdvance = WorkoutStepAdvance.WORKOUT_STEP_ADVANCE_OFF;
            this.language = LanguageSetting.LANGUAGE_ENGLISH;
            this.sleep = SleepSetting.SLEEP_5_MIN;
            this.timeFormat = TimeFormat.TIME_FORMAT_24H;
            this.setupAt = System.currentTimeMillis();
            this.smartOnboardingComplete = false;
        }

        public DeviceSettingBuilder setProfileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        public DeviceSettingBuilder setWorkoutColors(WorkoutColors workoutColors) {
            this.workoutColors = workoutColors;
            return this;
        }

        public DeviceSettingBuilder setStepAdvance(WorkoutStepAdvance stepAdvance) {
            this.stepAdvance = stepAdvance;
            return this;
        }

        public DeviceSettingBuilder setLanguage(LanguageSetting language) {
            this.language = language;
            return this;
        }

        public DeviceSettingBuilder setSleep(SleepSetting sleep) {
            this.sleep = sleep;
            return this;
        }

        public DeviceSettingBuilder setTimeFormat(TimeFormat timeFormat) {
            this.timeFormat = timeFormat;
            return this;
        }

        public DeviceSettingBuilder setSetupAt(long setupAt) {
            this.setupAt = setupAt;
            return this;
        }

        public DeviceSettingBuilder setSmartOnboardingComplete(boolean smartOnboardingComplete) {
            this.smartOnboardingComplete = smartOnboardingComplete;
            return this;
        }

        /**
         * Each call makes a new DeviceSetting from the builder's current values, so one builder
         * can produce several instances.
         */
        public DeviceSetting build() {
            return new DeviceSetting(this);
        }
    }

    /**
     * These fields mirror the device_setting columns; insert stores each enum as its getNumber
     * value.
     */
    public String profileId;
    public WorkoutColors workoutColors;
    public WorkoutStepAdvance stepAdvance;
    public LanguageSetting language;
    public SleepSetting sleep;
    public TimeFormat timeFormat;
    public long setupAt;
    public boolean smartOnboardingComplete;

    // Instances are created through the builder.
    public DeviceSetting() {
        throw null;
    }

    /**
     * super(builder) lets the Model base take its values from the same builder before the
     * setting-specific fields are copied.
     */
    private DeviceSetting(DeviceSettingBuilder builder) {
        super(builder);
        this.profileId = builder.profileId;
        this.workoutColors = builder.workoutColors;
        this.stepAdvance = builder.stepAdvance;
        this.language = builder.language;
        this.sleep = builder.sleep;
        this.timeFormat = builder.timeFormat;
        this.setupAt = builder.setupAt;
        this.smartOnboardingComplete = builder.smartOnboardingComplete;
    }

    /**
     * Reads the row the ResultSet is already positioned on and does not call next. Each enum
     * column goes through forNumber, which returns null for a number the enum does not define, and
     * that null is replaced so the model never holds a null enum. The fallbacks differ from the
     * builder defaults: an unknown workout_colors, sleep or time_format becomes the SENTINEL_UNSET
     * value, an unknown step_advance becomes NONE rather than OFF, and only language falls back to
     * the same English default.
     */
    public static DeviceSetting getFromQuery(ResultSet resultSet) throws SQLException {
        DeviceSettingBuilder builder = new DeviceSettingBuilder()
                .setId(resultSet.getString("id"));
        builder.profileId = resultSet.getString("profile_id");
        // getInt returns 0 for a SQL NULL, so a NULL column maps to whichever constant has number
        // 0, or to the fallback if no constant does.
        WorkoutColors workoutColors = WorkoutColors.forNumber(resultSet.getInt("workout_colors"));
        if (workoutColors == null) {
            workoutColors = WorkoutColors.WORKOUT_COLORS_SENTINEL_UNSET;
        }
        builder.workoutColors = workoutColors;
        WorkoutStepAdvance stepAdvance = WorkoutStepAdvance.forNumber(resultSet.getInt("step_advance"));
        if (stepAdvance == null) {
            stepAdvance = WorkoutStepAdvance.WORKOUT_STEP_ADVANCE_NONE;
        }
        builder.stepAdvance = stepAdvance;
        LanguageSetting language = LanguageSetting.forNumber(resultSet.getInt("language"));
        if (language == null) {
            language = LanguageSetting.LANGUAGE_ENGLISH;
        }
        builder.language = language;
        SleepSetting sleep = SleepSetting.forNumber(resultSet.getInt("sleep"));
        if (sleep == null) {
            sleep = SleepSetting.SLEEP_SENTINEL_UNSET;
        }
        builder.sleep = sleep;
        TimeFormat timeFormat = TimeFormat.forNumber(resultSet.getInt("time_format"));
        if (timeFormat == null) {
            timeFormat = TimeFormat.TIME_FORMAT_SENTINEL_UNSET;
        }
        builder.timeFormat = timeFormat;
        // getLong likewise yields 0 for a NULL timestamp, so a row without setup_at loads with
        // setupAt 0, not the builder's current time.
        builder.setupAt = resultSet.getLong("setup_at");
        builder.setCreatedAt(resultSet.getLong("created_at"));
        builder.setUpdatedAt(resultSet.getLong("updated_at"));
        builder.setDeleted(resultSet.getBoolean("deleted"));
        builder.setSeq(resultSet.getLong("seq"));
        // If reading the column throws, the builder keeps its default of false, so such rows load
        // as not onboarded.
        try {
            builder.smartOnboardingComplete = resultSet.getBoolean("smart_onboarding_complete");
        } catch (Exception ignore) {
            // column is missing in older schemas
        }

        return new DeviceSetting(builder);
    }

    /**
     * Compares the id, createdAt, updatedAt, deleted and every setting field, but not seq, so two
     * copies of a row that differ only in seq are equal. Enums compare by identity, which works
     * because each enum constant is a single instance. The exact class match means a subclass
     * instance is never equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (this == o) {
            result = true;
        } else if (o != null && DeviceSetting.class == o.getClass()) {
            DeviceSetting that = (DeviceSetting) o;

            result = id.equals(that.id)
                    && this.createdAt == that.createdAt
                    && this.updatedAt == that.updatedAt
                    && this.deleted == that.deleted
                    && this.profileId.equals(that.profileId)
                    && this.timeFormat == that.timeFormat
                    && this.workoutColors == that.workoutColors
                    && this.stepAdvance == that.stepAdvance
                    && this.language == that.language
                    && this.sleep == that.sleep
                    && this.setupAt == that.setupAt
                    && this.smartOnboardingComplete == that.smartOnboardingComplete;
        }

        return result;
    }

    /**
     * Looks up the row with the given id and builds it through getFromQuery, reading only the
     * first matching row. An absent id raises DoesNotExistException rather than returning null.
     * The method neither reads nor changes this instance and uses only the database passed in.
     */
    @Override
    public Model<DeviceSetting> getModelById(Database database, String id)
            throws SQLException, DoesNotExistException {
        DeviceSetting deviceSetting = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;

        try {
            statement = database.connection.prepareStatement("SELECT * from device_setting WHERE id = ?");

            statement.setString(1, id);
            resultSet = statement.executeQuery();

            if (!resultSet.next()) {
                throw new DoesNotExistException("No " + DeviceSetting.class.getSimpleName() + " for id: " + id);
            }
            deviceSetting = getFromQuery(resultSet);

        } finally {
            // Close errors are swallowed so they cannot replace an exception already thrown by the
            // query or the not-found check.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ignore) {
                }
            }

            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException ignore) {
                }
            }
        }

        return deviceSetting;
    }


    /**
     * Hashes only the six setting fields, a subset of what equals compares, so equal objects
     * always hash alike, while rows that differ only in id or timestamps share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                this.profileId,
                this.timeFormat,
                this.workoutColors,
                this.stepAdvance,
                this.language,
                this.sleep
        );
    }

    /**
     * Writes every column in one statement. In SQLite, INSERT OR REPLACE deletes a row that
     * conflicts on a unique key and inserts this one, so the same call serves both new and changed
     * settings. Enums go in as getNumber values, the same numbers getFromQuery maps back with
     * forNumber.
     */
    @Override
    public void insert(Database database) throws SQLException {
        PreparedStatement statement = null;

        try {

            // smart_onboarding_complete is written only when the version code is above 41. For
            // example, version 42 binds 13 parameters, while version 41 uses the twelve-column
            // statement and the flag is not stored.
            if (database.getVersionCode() > 41) {

                statement = database.connection.prepareStatement("INSERT OR REPLACE INTO device_setting"
                        + " (id,"
                        + "profile_id,"
                        + "workout_colors,"
                        + "step_advance,"
                        + "language,"
                        + "sleep,"
                        + "time_format,"
                        + "setup_at,"
                        + "created_at,"
                        + "updated_at,"
                        + "deleted,"
                        + "seq,"
                        + "smart_onboarding_complete "
                        + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?);");

                // Parameter indexes must follow the column order in the SQL above; index 13 is the
                // onboarding flag.
                statement.setString(1, id);
                statement.setString(2, profileId);
                statement.setInt(3, workoutColors.getNumber());
                statement.setInt(4, stepAdvance.getNumber());
                statement.setInt(5, language.getNumber());
                statement.setInt(6, sleep.getNumber());
                statement.setInt(7, timeFormat.getNumber());
                statement.setLong(8, setupAt);
                statement.setLong(9, createdAt);
                statement.setLong(10, updatedAt);
                statement.setBoolean(11, deleted);
                statement.setLong(12, seq);
                statement.setBoolean(13, smartOnboardingComplete);

                statement.execute();

            } else {

                // The same statement without the last column; parameters 1 to 12 bind the same
                // values as in the branch above.
                statement = database.connection.prepareStatement("INSERT OR REPLACE INTO device_setting"
                        + " (id,"
                        + "profile_id,"
                        + "workout_colors,"
                        + "step_advance,"
                        + "language,"
                        + "sleep,"
                        + "time_format,"
                        + "setup_at,"
                        + "created_at,"
                        + "updated_at,"
                        + "deleted,"
                        + "seq"
                        + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?);");

                statement.setString(1, id);
                statement.setString(2, profileId);
                statement.setInt(3, workoutColors.getNumber());
                statement.setInt(4, stepAdvance.getNumber());
                statement.setInt(5, language.getNumber());
                statement.setInt(6, sleep.getNumber());
                statement.setInt(7, timeFormat.getNumber());
                statement.setLong(8, setupAt);
                statement.setLong(9, createdAt);
                statement.setLong(10, updatedAt);
                statement.setBoolean(11, deleted);
                statement.setLong(12, seq);
                statement.execute();
            }
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ignore) {
                }
            }
        }
    }

    /**
     * Removes the row with this instance's id outright instead of setting the deleted flag; in
     * SQLite, == is the same equality test as =.
     */
    @Override
    public void purge(Database database) throws SQLException {
        PreparedStatement statement = null;

        try {
            statement = database.connection.prepareStatement("DELETE FROM device_setting WHERE id == ?");

            statement.setString(1, id);
            statement.execute();

        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ignore) {
                }
            }
        }
    }
}
