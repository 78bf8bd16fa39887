/*
 * Maps one row of the workout table to a Workout object and back. WorkoutBuilder collects values,
 * the private constructor copies them, and getFromQuery reads a ResultSet row into a builder,
 * which getById wraps in a lookup by id. insert writes every field as an upsert and purge deletes
 * by id. When adding a field, keep column names, parameter positions and builder fields in step
 * across getFromQuery, insert and the constructor.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;
import com.drabetec.dash2.protobuf.Model.WorkoutType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class Workout extends FileModel<Workout> {

    public WorkoutType type;
    public boolean active;
    public int duration;
    public int numSteps;
    public long scheduledAt;
    public String timezone;

    /**
     * Equal when the base fields match and duration, numSteps, type, timezone and scheduledAt
     * match; active is not compared.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Workout workout = (Workout) o;
        return super.equals(o) &&
            duration == workout.duration &&
            numSteps == workout.numSteps &&
            type == workout.type &&
            timezone.equals(workout.timezone) &&
            scheduledAt == workout.scheduledAt;
    }

    /**
     * Hashes a subset of the fields equals compares; active, timezone and scheduledAt are left out.
     */
    public int hashCode() {
        return Objects.hash(
            filename,
            crc32,
            name,
            type,
            duration,
            numSteps
        );
    }

    /**
     * Base setters such as setId return this builder type, which is what lets getFromQuery chain
     * them before touching workout fields.
     */
    public static final class WorkoutBuilder extends Builder<WorkoutBuilder> {

        public WorkoutType type;
        public boolean active;
        public int duration;
        public int numSteps;
        public long scheduledAt;
        public String timezone;

        public WorkoutBuilder() {
            super(WorkoutBuilder.class);

            name = "";
            type = WorkoutType.WORKOUT_TYPE_USB;
            active = false;
            duration = 0;
            numSteps = 0;
            timezone = "UTC";
            scheduledAt = 0;
        }

        public WorkoutBuilder setType(WorkoutType type) {
            this.type = type;
            return this;
        }

        public WorkoutBuilder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public WorkoutBuilder setTimezone(String timezone) {
            this.timezone = timezone;
            return this;
        }

        public WorkoutBuilder setScheduledAt(long scheduledAt) {
            this.scheduledAt = scheduledAt;
            return this;
        }

        public Workout build() {
            return new Workout(this);
        }
    }

    /**
     * Maps only the first matching row through getFromQuery, and try-with-resources closes both
     * statement and result set even if mapping throws. With no row, control falls through to the
     * exception, so null is never returned.
     */
    public static Workout getById(Database db, String id) throws SQLException, DoesNotExistException {
        try (PreparedStatement statement = db.connection.prepareStatement("SELECT * from workout WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) { return getFromQuery(resultSet); }
            }
        }
        throw new DoesNotExistException("No " + Workout.class.getSimpleName() + " for id: " + id);
    }

    /**
     * Reads whatever row the cursor points at, so the caller must already have called next() and
     * got true; columns are read by name, so table column order does not matter.
     */
    public static Workout getFromQuery(ResultSet cursor) throws SQLException {
        WorkoutBuilder builder = new WorkoutBuilder()
            .setId(cursor.getString("id"))
            .setFilename(cursor.getString("filename"))
            .setCrc32(cursor.getLong("crc32"))
            .setName(cursor.getString("name"));
        // Unknown type numbers fall back to the unset sentinel
        builder.type = WorkoutType.forNumber(cursor.getInt("type"));
        if (builder.type == null) {
            builder.type = WorkoutType.WORKOUT_TYPE_SENTINEL_UNSET;
        }
        builder.active = cursor.getBoolean("active");
        builder.duration = cursor.getInt("duration");
        builder.numSteps = cursor.getInt("num_steps");
        builder.timezone = cursor.getString("timezone");
        builder.scheduledAt = cursor.getLong("scheduled_at");
        // Base-class fields are set last and the private constructor is called directly, which
        // gives the same result as build().
        return new Workout(builder
            .setCreatedAt(cursor.getLong("created_at"))
            .setUpdatedAt(cursor.getLong("updated_at"))
            .setDeleted(cursor.getBoolean("deleted"))
            .setSeq(cursor.getLong("seq")));
    }

    /**
     * Writes all fourteen columns with SQLite INSERT OR REPLACE, so a conflicting existing row is
     * replaced rather than raising a constraint error. Placeholder positions must match the column
     * list order, and type is stored as its protobuf number.
     */
    public void insert(Database db) throws SQLException {
        PreparedStatement sql = null;
        try {
            String rawSql = "INSERT OR REPLACE INTO workout (id,filename,crc32,name,type,active,duration,num_steps,timezone, scheduled_at, created_at,updated_at,deleted,seq) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?);";
            sql = db.connection.prepareStatement(rawSql);
            sql.setString(1, id);
            sql.setString(2, filename);
            sql.setLong(3, crc32);
            sql.setString(4, name);
            sql.setInt(5, type.getNumber());
            sql.setBoolean(6, active);
            sql.setInt(7, duration);
            sql.setInt(8, numSteps);
            sql.setString(9, timezone);
            sql.setLong(10, scheduledAt);

            sql.setLong(11, createdAt);
            sql.setLong(12, updatedAt);
            sql.setBoolean(13, deleted);
            sql.setLong(14, seq);
            sql.execute();
        } finally {
            if (sql != null) {
                // Close failures are swallowed so that an exception from execute is the one that
                // reaches the caller.
                try { sql.close(); } catch (SQLException e) {}
            }
        }
    }

    public void purge(Database db) throws SQLException {
        PreparedStatement sql = null;
        try {
            // SQLite treats == like =, and when no row has this id the delete simply affects
            // nothing.
            sql = db.connection.prepareStatement("DELETE FROM workout WHERE id == ?");
            sql.setString(1, id);
            sql.execute();
        } finally {
            if (sql != null) {
                try { sql.close(); } catch (SQLException e) {}
            }
        }
    }

    @Override
    public Model<Workout> getModelById(Database db, String id) throws SQLException, DoesNotExistException {
        return getById(db, id);
    }

    /**
     * The base constructor takes the shared fields and the workout fields are copied here.
     */
    private Workout(WorkoutBuilder builder) {
        super(builder);

        type = builder.type;
        active = builder.active;
        duration = builder.duration;
        numSteps = builder.numSteps;
        timezone = builder.timezone;
        scheduledAt = builder.scheduledAt;
    }
}
