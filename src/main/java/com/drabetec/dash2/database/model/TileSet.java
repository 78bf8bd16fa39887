/*
 * Holds an immutable tile set record: FileModel's shared id, filename, crc32, name and bookkeeping
 * fields, plus a version string and an integer version code. Instances come from TileSetBuilder,
 * either fresh or copied from an existing TileSet for editing. A row is loaded from a ResultSet by
 * getFromQuery and fetched by id through getById, to which getModelById delegates. insert upserts
 * a record and purge deletes it, and each JDBC method closes its statement in finally, discarding
 * close errors.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class TileSet extends FileModel<TileSet> {
    public static final class TileSetBuilder extends FileModel.Builder<TileSetBuilder> {
        private String version = "";
        private int versionCode = 0;

        public TileSetBuilder() {
            super(TileSetBuilder.class);
        }

        /**
         * This is a copy constructor: the superclass copies the shared fields from v and this adds
         * version and versionCode. Calling some setters and then build() yields a modified copy
         * while v, whose fields are final, stays as it was.
         */
        public TileSetBuilder(TileSet v) {
            super(TileSetBuilder.class, v);
            version = v.version;
            versionCode = v.versionCode;
        }

        public TileSet build() { return new TileSet(this); }

        public TileSetBuilder setVersion(String version) {
            this.version = version;
            return this;
        }

        public TileSetBuilder setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }
    }

    public final String version;
    public final int versionCode;

    private TileSet(TileSetBuilder builder) {
        super(builder);
        version = builder.version;
        versionCode = builder.versionCode;
    }

    /**
     * Reads the row at the ResultSet's current cursor position, so the caller must already have
     * called next(). The column names must match those written by insert.
     */
    public static TileSet getFromQuery(ResultSet rs) throws SQLException {
        TileSetBuilder builder = new TileSetBuilder()
                .setId(rs.getString("id"))
                .setFilename(rs.getString("filename"))
                .setCrc32(rs.getLong("crc32"))
                .setName(rs.getString("name"));
        // These two fields are assigned on the builder directly, between the chained FileModel
        // setters.
        builder.version = rs.getString("version");
        builder.versionCode = rs.getInt("version_code");
        return builder
                .setCreatedAt(rs.getLong("created_at"))
                .setUpdatedAt(rs.getLong("updated_at"))
                .setDeleted(rs.getBoolean("deleted"))
                .setSeq(rs.getLong("seq"))
                .build();
    }

    /**
     * Returns the first row whose id matches. If the query yields no row, it throws
     * DoesNotExistException naming the class and id. The statement and result set are both closed
     * in finally on either path.
     */
    public static TileSet getById(Database database, String id) throws SQLException, DoesNotExistException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = database.connection.prepareStatement(
                    "SELECT * from tile_set WHERE id = ?"
            );
            ps.setString(1, id);
            rs = ps.executeQuery();

            if (rs.next()) {
                return TileSet.getFromQuery(rs);
            }
            else {
                throw new DoesNotExistException("No " + TileSet.class.getSimpleName() + " for id: " + id);
            }
        }
        finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    // close failures are ignored
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    // close failures are ignored
                }
            }
        }
    }

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) {
            return true;
        }

        if (rhs == null || getClass() != rhs.getClass()) {
            return false;
        }

        final TileSet p = (TileSet) rhs;

        // The class check above ensures the cast succeeds. super.equals compares the FileModel
        // part, and version and versionCode are compared here.
        return super.equals(rhs) &&
            version.equals(p.version) &&
            versionCode == p.versionCode;
    }

    @Override
    public Model<TileSet> getModelById(Database database, String id) throws SQLException, DoesNotExistException {
        return TileSet.getById(database, id);
    }

    @Override
    public int hashCode() {
        // Hashes only filename and crc32 rather than every field that equals compares.
        return Objects.hash(filename, crc32);
    }

    public void insert(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            // There are ten placeholders in column order, and the setter indexes below follow the
            // same order. versionCode is an int bound with setLong, which widens it without loss.
            ps = database.connection.prepareStatement(
                    "INSERT OR REPLACE INTO tile_set (" +
                            "id," +
                            "filename," +
                            "crc32," +
                            "name," +
                            "version," +
                            "version_code," +
                            "created_at," +
                            "updated_at," +
                            "deleted," +
                            "seq" +
                            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
            );
            ps.setString(1, id);
            ps.setString(2, filename);
            ps.setLong(3, crc32);
            ps.setString(4, name);
            ps.setString(5, version);
            ps.setLong(6, versionCode);
            ps.setLong(7, createdAt);
            ps.setLong(8, updatedAt);
            ps.setBoolean(9, deleted);
            ps.setLong(10, seq);
            ps.execute();
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    // close failures are ignored
                }
            }
        }
    }

    @Override
    public void purge(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            // Removes the row itself by id, independent of the stored deleted flag. == is SQLite's
            // alternate spelling of the equality operator.
            ps = database.connection.prepareStatement(
                    "DELETE FROM tile_set WHERE id == ?");
            ps.setString(1, id);
            ps.execute();
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    // close failures are ignored
                }
            }
        }
    }
}
