/*
 * MapSetting holds one row of the map_setting table: five protobuf enum map preferences, plus the
 * id, timestamps, deleted flag and seq kept by Model. Rows are read by getFromQuery, which
 * getModelById uses; written by insert; and removed by purge. Model.save calls these after
 * comparing updatedAt values. Enums are stored as their protobuf numbers, and new objects can only
 * be made through MapSettingBuilder.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;
import com.drabetec.dash2.protobuf.Model.BreadcrumbTrail;
import com.drabetec.dash2.protobuf.Model.ElevationProfile;
import com.drabetec.dash2.protobuf.Model.MapColor;
import com.drabetec.dash2.protobuf.Model.MapOrientation;
import com.drabetec.dash2.protobuf.Model.MapUpdateRate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class MapSetting extends Model<MapSetting> {
    public MapOrientation mapOrientation;
    public MapColor mapColor;
    public ElevationProfile elevationProfile;
    public BreadcrumbTrail breadcrumbTrail;
    public MapUpdateRate updateRate;

    /**
     * Always throws (throw null raises a NullPointerException), so callers must use
     * MapSettingBuilder, which reaches the private constructor.
     */
    public MapSetting() {
        throw null;
    }

    private MapSetting(MapSettingBuilder builder) {
        super(builder);
        this.mapOrientation = builder.mapOrientation;
        this.mapColor = builder.mapColor;
        this.elevationProfile = builder.elevationProfile;
        this.breadcrumbTrail = builder.breadcrumbTrail;
        this.updateRate = builder.updateRate;
    }

    /**
     * Reads the row the cursor is on now, so the caller must already have called rs.next(). Each
     * enum column goes through forNumber, and the id and Model fields are copied as they are.
     */
    public static MapSetting getFromQuery(ResultSet rs) throws SQLException {
        MapSetting.MapSettingBuilder builder = new MapSetting.MapSettingBuilder()
                .setId(rs.getString("id"));

        // forNumber returns null for a stored number with no matching constant. Putting the
        // sentinel in its place keeps every enum field non-null, which insert needs for
        // getNumber().
        builder.mapOrientation = MapOrientation.forNumber(rs.getInt("map_orientation"));
        if (builder.mapOrientation == null) {
            builder.mapOrientation = MapOrientation.MAP_ORIENTATION_SENTINEL_UNSET;
        }

        builder.mapColor = MapColor.forNumber(rs.getInt("map_color"));
        if (builder.mapColor == null) {
            builder.mapColor = MapColor.MAP_COLOR_SENTINEL_UNSET;
        }

        builder.elevationProfile = ElevationProfile.forNumber(rs.getInt("elevation_profile"));
        if (builder.elevationProfile == null) {
            builder.elevationProfile = ElevationProfile.ELEVATION_PROFILE_SENTINEL_UNSET;
        }

        builder.breadcrumbTrail = BreadcrumbTrail.forNumber(rs.getInt("breadcrumb_trail"));
        if (builder.breadcrumbTrail == null) {
            builder.breadcrumbTrail = BreadcrumbTrail.BREADCRUMB_TRAIL_SENTINEL_UNSET;
        }

        builder.updateRate = MapUpdateRate.forNumber(rs.getInt("update_rate"));
        if (builder.updateRate == null) {
            builder.updateRate = MapUpdateRate.MAP_UPDATE_SENTINEL_UNSET;
        }

        // Each Model.Builder setter returns the builder cast to MapSettingBuilder, so these calls
        // can chain after the direct field assignments above.
        builder.setCreatedAt(rs.getLong("created_at"))
                .setUpdatedAt(rs.getLong("updated_at"))
                .setDeleted(rs.getBoolean("deleted"))
                .setSeq(rs.getLong("seq"));

        return new MapSetting(builder);
    }

    /**
     * Runs a parameterised select for one id and builds the result from the first row only.
     * Closing the statement in finally also closes its ResultSet under JDBC rules.
     */
    @Override
    public Model<MapSetting> getModelById(Database database, String id) throws SQLException, DoesNotExistException {
        PreparedStatement stmt = null;
        MapSetting mapSetting;

        try {
            // statement
            stmt = database.connection.prepareStatement("SELECT * from map_setting WHERE id = ?");
            stmt.setString(1, id);

            // execute
            ResultSet rs = stmt.executeQuery();

            // Moves the cursor onto the first row. If there is none, this throws
            // DoesNotExistException, which Model.save catches and treats as "write it".
            if (!rs.next())
                throw new DoesNotExistException("No MapSetting for id: " + id);
            mapSetting = MapSetting.getFromQuery(rs);
        } finally {
            // close stmt
            if (stmt != null) {
                // A failure on close is swallowed so it cannot replace an exception from the try
                // block or lose a value already read.
                try {
                    stmt.close();
                } catch (SQLException ignored) {
                }
            }
        }

        return mapSetting;
    }

    /**
     * Hashes four of the enums, leaving out updateRate, id and the Model fields. Objects that
     * equals says are the same still get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mapOrientation, mapColor, elevationProfile, breadcrumbTrail);
    }

    /**
     * Compares id, createdAt, updatedAt, deleted and all five enums, but not seq. The enums are
     * compared with == because each constant has only one instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        MapSetting that = (MapSetting) obj;
        return id.equals(that.id) &&
                createdAt == that.createdAt &&
                updatedAt == that.updatedAt &&
                deleted == that.deleted &&
                mapOrientation == that.mapOrientation &&
                mapColor == that.mapColor &&
                elevationProfile == that.elevationProfile &&
                breadcrumbTrail == that.breadcrumbTrail &&
                updateRate == that.updateRate;
    }

    /**
     * INSERT OR REPLACE overwrites a row that clashes on a unique key instead of failing. The ten
     * parameter positions below must stay in step with the column list.
     */
    @Override
    public void insert(Database database) throws SQLException {
        PreparedStatement stmt = null;

        try {
            // statement
            stmt = database.connection.prepareStatement("INSERT OR REPLACE INTO map_setting " +
                    "(id,map_orientation,map_color,elevation_profile,breadcrumb_trail,update_rate,created_at,updated_at,deleted,seq)" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            stmt.setString(1, this.id);
            // getNumber() needs a non-null enum. Values from getFromQuery and from the builder
            // defaults meet that, but a setter given null does not.
            stmt.setInt(2, this.mapOrientation.getNumber());
            stmt.setInt(3, this.mapColor.getNumber());
            stmt.setInt(4, this.elevationProfile.getNumber());
            stmt.setInt(5, this.breadcrumbTrail.getNumber());
            stmt.setInt(6, this.updateRate.getNumber());
            stmt.setLong(7, this.createdAt);
            stmt.setLong(8, this.updatedAt);
            stmt.setBoolean(9, this.deleted);
            stmt.setLong(10, this.seq);

            // execute
            stmt.execute();
        } finally {
            // close stmt
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Deletes the row with this id. If no row matches, the statement just changes nothing.
     */
    @Override
    public void purge(Database database) throws SQLException {
        PreparedStatement stmt = null;

        try {
            // statement
            stmt = database.connection.prepareStatement("DELETE FROM map_setting WHERE id == ?");
            stmt.setString(1, this.id);

            // execute
            stmt.execute();
        } finally {
            // close stmt
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * The defaults below are used when a setter is not called. getFromQuery overwrites all five
     * from the row.
     */
    public static final class MapSettingBuilder extends Model.Builder<MapSettingBuilder> {
        public MapOrientation mapOrientation = MapOrientation.MAP_ORIENTATION_HEADING;
        public MapColor mapColor = MapColor.MAP_COLOR_DAY;
        public ElevationProfile elevationProfile = ElevationProfile.ELEVATION_PROFILE_ON;
        public BreadcrumbTrail breadcrumbTrail = BreadcrumbTrail.BREADCRUMB_TRAIL_ON;
        public MapUpdateRate updateRate = MapUpdateRate.MAP_UPDATE_VERY_FAST;

        public MapSettingBuilder() {
            // Passing its own class lets the inherited setters cast this and return
            // MapSettingBuilder.
            super(MapSettingBuilder.class);
        }

        public MapSettingBuilder setMapOrientation(MapOrientation mapOrientation) {
            this.mapOrientation = mapOrientation;
            return this;
        }

        public MapSettingBuilder setMapColor(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public MapSettingBuilder setElevationProfile(ElevationProfile elevationProfile) {
            this.elevationProfile = elevationProfile;
            return this;
        }

        public MapSettingBuilder setBreadcrumbTrail(BreadcrumbTrail breadcrumbTrail) {
            this.breadcrumbTrail = breadcrumbTrail;
            return this;
        }

        public MapSettingBuilder setUpdateRate(MapUpdateRate updateRate) {
            this.updateRate = updateRate;
            return this;
        }

        /**
         * The random id is chosen once, in the Builder constructor. For example, calling build()
         * twice gives two MapSettings with the same id, and saving both would write one row.
         */
        public MapSetting build() {
            return new MapSetting(this);
        }
    }
}
