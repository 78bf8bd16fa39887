/*
 * Activity is a file-backed record stored in the activity table, adding a collected flag to the
 * fields it inherits from FileModel. Objects are built only through ActivityBuilder, either by
 * hand or from a result row via getFromQuery. getModelById, insert and purge each run one
 * parameterized statement on database.connection and close their JDBC resources in finally blocks.
 * Equality compares every stored column except seq, while the hash uses only filename and crc32.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class Activity extends FileModel<Activity> {
    public boolean collected;

    /**
     * The constructor is private, so instances come from ActivityBuilder.build; super copies the
     * shared fields and collected is copied here.
     */
    private Activity(ActivityBuilder builder) {
        super(builder);
        this.collected = builder.collected;
    }

    /**
     * Returns a new Activity for the matching row rather than filling this one, and throws
     * DoesNotExistException when no row has the id.
     */
    @Override
    public Model<Activity> getModelById(Database database, String id)
            throws SQLException, DoesNotExistException {
        Activity model = null;
        PreparedStatement ps = null;
        ResultSet result = null;

        try {
            String sqlQuery = "SELECT * from activity WHERE id = ?";
            ps = database.connection.prepareStatement(sqlQuery);
            ps.setString(1, id);
            result = ps.executeQuery();

            // next() both positions the cursor on the first row and detects an empty result; any
            // further rows with the same id are not read.
            if (!result.next()) {
                throw new DoesNotExistException("No " + Activity.class.getSimpleName() + " for id: " + id);
            }
            model = Activity.getFromQuery(result);
        }
        finally {
            // Close failures are ignored so they cannot replace an exception already thrown from
            // the try block.
            try {
                if(ps != null) {
                    ps.close();
                }
            } catch (SQLException ignore) {}
            try {
                if(result != null) {
                    result.close();
                }
            } catch (SQLException ignore) {}
        }
        return model;
    }

    //region Equals/HashCode

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes keeps an Activity from equalling any other FileModel type with
        // the same field values.
        if ((o == null) || (Activity.class != o.getClass())) {
            return false;
        }

        Activity that = (Activity) o;

        // seq is left out, so two copies of a row that differ only in sequence number are equal.
        return this.id.equals(that.id)
            && this.createdAt == that.createdAt
            && this.updatedAt == that.updatedAt
            && this.deleted == that.deleted
            && this.collected == that.collected
            && this.crc32 == that.crc32
            && Objects.equals(this.filename, that.filename);
    }

    @Override
    public int hashCode() {
        // Both hashed fields are also compared in equals, so equal activities always get equal
        // hashes.
        return Objects.hash(this.filename, this.crc32);
    }

    //endregion

    //region SQL

    public static Activity getFromQuery(ResultSet result) throws SQLException {
        ActivityBuilder builder = new ActivityBuilder()
            .setId(result.getString("id"))
            .setFilename(result.getString("filename"))
            .setCrc32(result.getLong("crc32"))
            .setCreatedAt(result.getLong("created_at"))
            .setUpdatedAt(result.getLong("updated_at"))
            .setDeleted(result.getBoolean("deleted"));
        // The collected column is read as a boolean, so a SQL NULL comes back as false.
        builder.collected = result.getBoolean("collected");
        return builder
            .setSeq(result.getLong("seq"))
            .build();
    }

    /** Inserts this Model into the database, replacing any existing row with the same id.
     **/
    @Override
    public void insert(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            // The column list and the parameter indexes 1 to 8 must stay in the same order. A row
            // with the same id is replaced rather than causing a conflict error.
            String sqlQuery = "INSERT OR REPLACE INTO activity " +
                "(id,filename,crc32,created_at,updated_at,deleted,collected,seq) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
            ps = database.connection.prepareStatement(sqlQuery);
            ps.setString(1, this.id);
            ps.setString(2, this.filename);
            ps.setLong(3, this.crc32);
            ps.setLong(4, this.createdAt);
            ps.setLong(5, this.updatedAt);
            ps.setBoolean(6, this.deleted);
            ps.setBoolean(7, this.collected);
            ps.setLong(8, this.seq);
            ps.execute();
        }
        finally {
            try {
                if(ps != null) {
                    ps.close();
                }
            } catch (SQLException ignore) {}
        }
    }

    @Override
    public void purge(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            // Deletes at most the row with this id; when no row matches, the statement does
            // nothing and no exception is raised.
            String sqlQuery = "DELETE FROM activity WHERE id == ?";
            ps = database.connection.prepareStatement(sqlQuery);
            ps.setString(1, this.id);
            ps.execute();
        }
        finally {
            try {
                if(ps != null) {
                    ps.close();
                }
            } catch (SQLException ignore) {}
        }
    }

    //endregion

    //region Builder

    public static final class ActivityBuilder extends FileModel.Builder<ActivityBuilder> {
        /**
         * Defaults to false when the builder is used without setCollected.
         */
        public boolean collected = false;

        public ActivityBuilder() {
            super(ActivityBuilder.class);
        }

        public Activity build() {
            return new Activity(this);
        }

        public ActivityBuilder setCollected(boolean collected) {
            this.collected = collected;
            return this;
        }
    }

    //endregion
}
