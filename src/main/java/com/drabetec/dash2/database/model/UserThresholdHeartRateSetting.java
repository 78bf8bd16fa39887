/*
 * Maps one row of user_threshold_heart_rate_setting to an object holding a sport, a heart-rate
 * method, FTHR, max heart rate and the HeartRateZone rows linked to it. getById runs the query,
 * converts the row with getFromQuery and then fetches the zones in a second query. save lets the
 * base Model write the row and then replaces the stored zones with the in-memory list. The nested
 * builder supplies defaults for new settings or starts from an existing one, and its build() is
 * the only caller of the private constructor.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

public class UserThresholdHeartRateSetting extends Model<UserThresholdHeartRateSetting> {
    public com.drabetec.dash2.protobuf.Model.Sport sport;
    public com.drabetec.dash2.protobuf.Model.HeartRateMethod heartRateMethod;
    public int fthr;
    public int maxHeartRate;
    /**
     * Set by getById or the builder; getFromQuery leaves it as the builder's new empty list.
     */
    public ArrayList<HeartRateZone> zones;

    /**
     * Fields are taken by reference, so zones is the same list object the builder holds, and later
     * addZone calls on that builder change this setting too.
     */
    private UserThresholdHeartRateSetting(UserThresholdHeartRateSettingBuilder builder) {
        super(builder);
        sport = builder.sport;
        heartRateMethod = builder.heartRateMethod;
        fthr = builder.fthr;
        maxHeartRate = builder.maxHeartRate;
        zones = builder.zones;
    }

    /**
     * Converts the current row of rs without touching zones, so the result has an empty zones
     * list; callers that need zones use getById.
     */
    public static UserThresholdHeartRateSetting getFromQuery(ResultSet rs) throws SQLException {
        // populate Model attributes
        UserThresholdHeartRateSettingBuilder builder = new UserThresholdHeartRateSettingBuilder()
                .setId(rs.getString("id"));
        // populate UserThresholdHeartRateSetting attributes

        com.drabetec.dash2.protobuf.Model.Sport sport =
                com.drabetec.dash2.protobuf.Model.Sport.forNumber(rs.getInt("sport"));
        // forNumber returns null for a number the enum does not define, so such rows fall back to
        // SPORT_NONE instead of a null that insert's getNumber() call would dereference.
        builder.sport = sport != null ? sport : com.drabetec.dash2.protobuf.Model.Sport.SPORT_NONE;
        com.drabetec.dash2.protobuf.Model.HeartRateMethod heartRateMethod =
                com.drabetec.dash2.protobuf.Model.HeartRateMethod.forNumber(rs.getInt("heart_rate_method"));
        // An unknown method number becomes FTHR_SENTINEL_UNSET; a SQL NULL reads as 0 through
        // getInt and is looked up as number 0, not sent to this fallback.
        builder.heartRateMethod = heartRateMethod != null ? heartRateMethod
                : com.drabetec.dash2.protobuf.Model.HeartRateMethod.FTHR_SENTINEL_UNSET;
        builder.fthr = rs.getInt("fthr");
        builder.maxHeartRate = rs.getInt("max_heart_rate");

        // populate Model attributes

        return builder
                .setCreatedAt(rs.getLong("created_at"))
                .setUpdatedAt(rs.getLong("updated_at"))
                .setDeleted(rs.getBoolean("deleted"))
                .setSeq(rs.getLong("seq"))
                .build();
    }

    /**
     * Reads only the first row matching id, attaches its zones, and throws DoesNotExistException
     * when no row matches.
     */
    public static UserThresholdHeartRateSetting getById(Database database, String id) throws SQLException, DoesNotExistException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * from user_threshold_heart_rate_setting WHERE id = ?";
            ps = database.connection.prepareStatement(sql);
            ps.setString(1, id);

            rs = ps.executeQuery();

            if (rs.next()) {
                UserThresholdHeartRateSetting setting = getFromQuery(rs);
                setting.zones = HeartRateZone.getByUserThresholdId(database, setting.id);
                return setting;
            } else {
                throw new DoesNotExistException("No " + UserThresholdHeartRateSetting.class.getSimpleName() + " for id: " + id);
            }
        } finally {
            // Close failures are swallowed so they cannot replace the returned setting or an
            // exception thrown in the try block.
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException ex) {
                // ignore
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
                // ignore
            }
        }
    }

    /**
     * zones and seq are not compared, so two settings that differ only in their zones are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || UserThresholdHeartRateSetting.class != o.getClass()) {
            return false;
        }
        UserThresholdHeartRateSetting setting = (UserThresholdHeartRateSetting) o;
        return id.equals(setting.id)
                && createdAt == setting.createdAt
                && updatedAt == setting.updatedAt
                && deleted == setting.deleted
                && sport == setting.sport
                && fthr == setting.fthr
                && maxHeartRate == setting.maxHeartRate
                && heartRateMethod == setting.heartRateMethod;
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields equals compares, so equal settings always share a hash code;
        // settings with the same numbers and method but different ids share one as well.
        return Objects.hash(fthr, maxHeartRate, heartRateMethod);
    }

    /**
     * Sends the Model-level lookup to the static loader, so the result comes back with its zones
     * attached.
     */
    @Override
    public Model<UserThresholdHeartRateSetting> getModelById(Database database, String id) throws SQLException, DoesNotExistException {
        return UserThresholdHeartRateSetting.getById(database, id);
    }

    /**
     * INSERT OR REPLACE replaces a row whose key conflicts instead of failing; zone rows are not
     * written here but in save.
     */
    @Override
    public void insert(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO user_threshold_heart_rate_setting");
            sql.append(" (id,sport,heart_rate_method,fthr,max_heart_rate,created_at,updated_at,deleted,seq) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");

            // n advances once per bound value, so each setter must stay in the order of the column
            // list; for example sport is parameter 2 and seq parameter 9.
            int n = 1;

            ps = database.connection.prepareStatement(sql.toString());

            ps.setString(n++, id);
            // Enums are stored as their protobuf numbers, the reverse of the forNumber lookups in
            // getFromQuery.
            ps.setInt(n++, sport.getNumber());
            ps.setInt(n++, heartRateMethod.getNumber());
            ps.setInt(n++, fthr);
            ps.setInt(n++, maxHeartRate);
            ps.setLong(n++, createdAt);
            ps.setLong(n++, updatedAt);
            ps.setBoolean(n++, deleted);
            ps.setLong(n++, seq);

            ps.execute();

        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException throwables) {
                    // ignore
                }
            }
        }
    }

    /**
     * Removes only this setting's row; zone rows are not touched here.
     */
    @Override
    public void purge(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            String sql = "DELETE FROM user_threshold_heart_rate_setting WHERE id == ?";
            ps = database.connection.prepareStatement(sql);
            ps.setString(1, id);

            ps.execute();

        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException throwables) {
                    // ignore
                }
            }
        }
    }

    /**
     * Zones are rewritten only when the base save reports true: every zone found for this id is
     * purged, then the in-memory list is inserted unless the setting is deleted. With three stored
     * zones and two in the list, the table ends with those two; with deleted set it ends with
     * none.
     */
    @Override
    public boolean save(Database database, boolean bumpUpdatedAt, boolean incRev) throws SQLException {
        boolean saved = super.save(database, bumpUpdatedAt, incRev);
        if (saved) {
            // Delete Existing heart rate zones
            ArrayList<HeartRateZone> existingZones = HeartRateZone.getByUserThresholdId(database, id);
            for (HeartRateZone zone : existingZones) {
                zone.purge(database);
            }
            if (!deleted) {
                // Insert new heart rate zones
                for (HeartRateZone zone : zones) {
                    zone.insert(database);
                }
            }
        }
        return saved;
    }

    public static final class UserThresholdHeartRateSettingBuilder
            extends Model.Builder<UserThresholdHeartRateSettingBuilder> {
        public com.drabetec.dash2.protobuf.Model.Sport sport;
        public com.drabetec.dash2.protobuf.Model.HeartRateMethod heartRateMethod;
        public int fthr;
        public int maxHeartRate;
        public ArrayList<HeartRateZone> zones;

        // defaults for a new setting
        public UserThresholdHeartRateSettingBuilder() {
            // New settings start as SPORT_RIDE with FTHR_LINK_ZONES, while getFromQuery falls back
            // to SPORT_NONE for an unknown sport number.
            super(UserThresholdHeartRateSettingBuilder.class);
            sport = com.drabetec.dash2.protobuf.Model.Sport.SPORT_RIDE;
            heartRateMethod = com.drabetec.dash2.protobuf.Model.HeartRateMethod.FTHR_LINK_ZONES;
            fthr = 0;
            maxHeartRate = 0;
            zones = new ArrayList<>();
        }

        /**
         * zones is the source setting's own list, so addZone on this builder also changes that
         * setting.
         */
        public UserThresholdHeartRateSettingBuilder(UserThresholdHeartRateSetting setting) {
            super(UserThresholdHeartRateSettingBuilder.class, setting);
            sport = setting.sport;
            heartRateMethod = setting.heartRateMethod;
            fthr = setting.fthr;
            maxHeartRate = setting.maxHeartRate;
            zones = setting.zones;
        }

        public UserThresholdHeartRateSetting build() {
            return new UserThresholdHeartRateSetting(this);
        }

        public UserThresholdHeartRateSettingBuilder setSport(com.drabetec.dash2.protobuf.Model.Sport sport) {
            this.sport = sport;
            return this;
        }

        public UserThresholdHeartRateSettingBuilder setFthr(int fthr) {
            this.fthr = fthr;
            return this;
        }

        public UserThresholdHeartRateSettingBuilder setMaxHeartRate(int maxHeartRate) {
            this.maxHeartRate = maxHeartRate;
            return this;
        }

        public UserThresholdHeartRateSettingBuilder setHeartRateMethod(com.drabetec.dash2.protobuf.Model.HeartRateMethod heartRateMethod) {
            this.heartRateMethod = heartRateMethod;
            return this;
        }

        /**
         * Appends to the list shared with any setting built from this builder.
         */
        public UserThresholdHeartRateSettingBuilder addZone(HeartRateZone zone) {
            this.zones.add(zone);
            return this;
        }
    }
}
