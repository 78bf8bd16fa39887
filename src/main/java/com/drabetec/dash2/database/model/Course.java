/*
 * Maps one course record between the course table and Java objects, on top of the filename, crc32
 * and name handled by FileModel. getById selects a row and hands it to getFromQuery, which fills a
 * CourseBuilder; build() then calls the private constructor. insert writes all 14 columns with
 * INSERT OR REPLACE, and purge deletes the row by id. The course type is stored as its protobuf
 * number and mapped back through forNumber.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public class Course extends FileModel<Course> {
    /**
     * The constructor always overwrites this initializer with the builder's type.
     */
    public com.drabetec.dash2.protobuf.Model.CourseType type = com.drabetec.dash2.protobuf.Model.CourseType.COURSE_TYPE_USB;
    public boolean active;
    public int distance;
    public int ascent;
    public String timezone;
    public long scheduledAt;

    /**
     * Returns the matching row or throws DoesNotExistException when none exists. The statement and
     * result set are closed afterwards, and any close errors are swallowed.
     */
    public static Course getById(Database database, String id) throws SQLException, DoesNotExistException {
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            stmt = database.connection.prepareStatement("SELECT * from course WHERE id = ?");
            stmt.setString(1, id);
            results = stmt.executeQuery();
            if (!results.next()) {
                throw new DoesNotExistException("No " + Course.class.getSimpleName() + " for id: " + id);
            }
            return Course.getFromQuery(results);
        } finally {
            try {
                if(stmt != null) stmt.close();
            } catch (SQLException ignored) {}
            try {
                if(results != null) results.close();
            } catch (SQLException ignored) {}
        }
    }

    /**
     * Fetches a course by id regardless of this instance's own state.
     */
    @Override public Model<Course> getModelById(Database database, String id) throws SQLException, DoesNotExistException {
        return Course.getById(database, id);
    }

    /**
     * Expects the cursor to be on a row already. A type number with no matching constant makes
     * forNumber return null, which setType turns into COURSE_TYPE_SENTINEL_UNSET.
     */
    public static Course getFromQuery(ResultSet results) throws SQLException {
        return new CourseBuilder()
                .setId(results.getString("id"))
                .setFilename(results.getString("filename"))
                .setCrc32(results.getLong("crc32"))
                .setName(results.getString("name"))
                .setType(com.drabetec.dash2.protobuf.Model.CourseType.forNumber(results.getInt("type")))
                .setActive(results.getBoolean("active"))
                .setDistance(results.getInt("distance"))
                .setAscent(results.getInt("ascent"))
                .setTimezone(results.getString("timezone"))
                .setScheduledAt(results.getLong("scheduled_at"))
                .setCreatedAt(results.getLong("created_at"))
                .setUpdatedAt(results.getLong("updated_at"))
                .setDeleted(results.getBoolean("deleted"))
                .setSeq(results.getLong("seq"))
                .build();
    }

    /**
     * Unlike BleSensor, there is no version switch here: every schema is assumed to have all 14
     * columns.
     */
    @Override public void insert(Database database) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = database.connection.prepareStatement("INSERT OR REPLACE INTO course "
                    + "(id, filename, crc32, name, type, active, distance, ascent, timezone, scheduled_at, created_at, updated_at, deleted, seq) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?);");
            // Indices 1 to 14 follow the column list above one for one, so reordering either one
            // without the other would store values in the wrong columns.
            stmt.setString(1, id);
            stmt.setString(2, filename);
            stmt.setLong(3, crc32);
            stmt.setString(4, name);
            stmt.setInt(5, type.getNumber());
            stmt.setBoolean(6, active);
            stmt.setInt(7, distance);
            stmt.setInt(8, ascent);
            stmt.setString(9, timezone);
            stmt.setLong(10, scheduledAt);
            stmt.setLong(11, createdAt);
            stmt.setLong(12, updatedAt);
            stmt.setBoolean(13, deleted);
            stmt.setLong(14, seq);
            stmt.execute();
        } finally {
            try {
                if(stmt != null) stmt.close();
            } catch (SQLException ignored) {}
        }
    }

    /**
     * Deletes the row outright instead of setting the deleted flag.
     */
    @Override public void purge(Database database) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = database.connection.prepareStatement("DELETE FROM course WHERE id == ?");
            stmt.setString(1, id);
            stmt.execute();
        } finally {
            try {
                if(stmt != null) stmt.close();
            } catch (SQLException ignored) {}
        }
    }
    
    /**
     * Copies the course fields; super(builder) handles id, filename, crc32, name and the base
     * bookkeeping fields.
     */
    private Course(CourseBuilder builder) {
        super(builder);
        type = builder.type;
        active = builder.active;
        distance = builder.distance;
        ascent = builder.ascent;
        timezone = builder.timezone;
        scheduledAt = builder.scheduledAt;
    }

    /**
     * Without a setter call a course is a USB type, inactive, at distance and ascent 0, with
     * timezone UTC.
     */
    public static final class CourseBuilder extends FileModel.Builder<CourseBuilder> {
        public com.drabetec.dash2.protobuf.Model.CourseType type = com.drabetec.dash2.protobuf.Model.CourseType.COURSE_TYPE_USB;
        public boolean active;
        public int distance = 0;
        public int ascent = 0;
        public String timezone = "UTC";
        public long scheduledAt = 0;

        public CourseBuilder() {
            super(CourseBuilder.class);
        }

        public CourseBuilder setType(com.drabetec.dash2.protobuf.Model.CourseType type) {
            // Null becomes the unset sentinel, not the COURSE_TYPE_USB default.
            this.type = type != null ? type : com.drabetec.dash2.protobuf.Model.CourseType.COURSE_TYPE_SENTINEL_UNSET;
            return this;
        }

        public CourseBuilder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public CourseBuilder setDistance(int distance) {
            this.distance = distance;
            return this;
        }

        public CourseBuilder setAscent(int ascent) {
            this.ascent = ascent;
            return this;
        }

        /**
         * Stores the argument unchanged, so a SQL NULL timezone read by getFromQuery replaces the
         * UTC default with null.
         */
        public CourseBuilder setTimezone(String timezone) {
            this.timezone = timezone;
            return this;
        }

        public CourseBuilder setScheduledAt(long scheduledAt) {
            this.scheduledAt = scheduledAt;
            return this;
        }

        public Course build() {
            return new Course(this);
        }
    }

    /**
     * The inherited fields are checked first by the parent's equals; only then are the
     * course-specific fields compared.
     */
    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        Course other = (Course) obj;
        return active == other.active
                && distance == other.distance
                && ascent == other.ascent
                && type == other.type
                && timezone.equals(other.timezone)
                && scheduledAt == other.scheduledAt;
    }
    
    /**
     * Hashes filename, crc32, name and four course fields, leaving out timezone and scheduledAt.
     * Courses that differ only in those two fields get the same hash.
     */
    @Override public int hashCode() {
        return Objects.hash(filename, crc32, name, type, active, distance, ascent);
    }
}
