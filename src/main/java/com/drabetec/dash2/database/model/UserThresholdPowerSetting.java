/*
 * Maps one row of user_threshold_power_setting to an object with a sport, an FTP value, a power
 * method and the PowerZone rows linked to it. getById queries the row, converts it with
 * getFromQuery and then fetches the zones in a second query. save lets the base Model write the
 * row and then replaces the stored zones with the in-memory list. The nested builder provides
 * defaults for new settings or starts from an existing one, and its build() is the only caller of
 * the private constructor.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

public class UserThresholdPowerSetting extends Model<UserThresholdPowerSetting> {
    public com.drabetec.dash2.protobuf.Model.Sport sport;
    public int ftp;
    public com.drabetec.dash2.protobuf.Model.PowerMethod powerMethod;
    /**
     * Empty after getFromQuery; filled by getById or through the builder.
     */
    public ArrayList<PowerZone> zones;

    /**
     * zones is assigned by reference, so this setting and its builder share one list.
     */
    private UserThresholdPowerSetting(UserThresholdPowerSettingBuilder builder) {
        super(builder);
        sport = builder.sport;
        ftp = builder.ftp;
        powerMethod = builder.powerMethod;
        zones = builder.zones;
    }

    /**
     * Converts the current row without loading zones; enum numbers that forNumber does not know
     * become SPORT_NONE and FTP_SENTINEL_UNSET, so insert's getNumber() calls get a non-null enum.
     */
    public static UserThresholdPowerSetting getFromQuery(ResultSet rs) throws SQLException {
        // populate Model attributes
        UserThresholdPowerSettingBuilder builder = new UserThresholdPowerSettingBuilder().setId(rs.getString("id"));

        // populate UserThresholdPowerSetting attributes
        com.drabetec.dash2.protobuf.Model.Sport sport =
                com.drabetec.dash2.protobuf.Model.Sport.forNumber(rs.getInt("sport"));
        builder.sport = sport != null ? sport : com.drabetec.dash2.protobuf.Model.Sport.SPORT_NONE;
        // getInt yields 0 for a NULL ftp, the same value the builder uses for new settings.
        builder.ftp = rs.getInt("ftp");
        com.drabetec.dash2.protobuf.Model.PowerMethod powerMethod =
                com.drabetec.dash2.protobuf.Model.PowerMethod.forNumber(rs.getInt("power_method"));
        builder.powerMethod = powerMethod != null ? powerMethod
                : com.drabetec.dash2.protobuf.Model.PowerMethod.FTP_SENTINEL_UNSET;

        // populate Model attributes
        return builder
                .setCreatedAt(rs.getLong("created_at"))
                .setUpdatedAt(rs.getLong("updated_at"))
                .setDeleted(rs.getBoolean("deleted"))
                .setSeq(rs.getLong("seq"))
                .build();
    }

    /**
     * Reads the first row for id plus its zones in a second query, or throws DoesNotExistException
     * when nothing matches.
     */
    public static UserThresholdPowerSetting getById(Database database, String id) throws SQLException, DoesNotExistException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * from user_threshold_power_setting WHERE id = ?";
            ps = database.connection.prepareStatement(sql);
            ps.setString(1, id);

            rs = ps.executeQuery();

            if (rs.next()) {
                UserThresholdPowerSetting setting = getFromQuery(rs);
                setting.zones = PowerZone.getByUserThresholdId(database, setting.id);
                return setting;
            } else {
                throw new DoesNotExistException("No " + UserThresholdPowerSetting.class.getSimpleName() + " for id: " + id);
            }
        } finally {
            // A failing close is ignored so it cannot replace the returned setting or an exception
            // from the try block.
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
     * zones and seq are left out of the comparison, so settings differing only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || UserThresholdPowerSetting.class != o.getClass()) {
            return false;
        }
        UserThresholdPowerSetting setting = (UserThresholdPowerSetting) o;
        return id.equals(setting.id)
                && createdAt == setting.createdAt
                && updatedAt == setting.updatedAt
                && deleted == setting.deleted
                && sport == setting.sport
                && ftp == setting.ftp
                && powerMethod == setting.powerMethod;
    }

    /**
     * Hashes only ftp and powerMethod, both compared in equals, so equal settings always get the
     * same hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(ftp, powerMethod);
    }

    /**
     * Routes the Model-level lookup to the static loader, so the result includes its zones.
     */
    @Override
    public Model<UserThresholdPowerSetting> getModelById(Database database, String id) throws SQLException, DoesNotExistException {
        return UserThresholdPowerSetting.getById(database, id);
    }

    /**
     * A row whose key conflicts is replaced rather than rejected; zone rows are written by save,
     * not here.
     */
    @Override
    public void insert(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO user_threshold_power_setting");
            sql.append(" (id,sport,ftp,power_method,created_at,updated_at,deleted,seq) VALUES (?, ?, ?, ?, ?, ?, ?, ?);");

            // Bind order must follow the column list: ftp is parameter 3, power_method parameter 4
            // and seq parameter 8.
            int n = 1;

            ps = database.connection.prepareStatement(sql.toString());

            ps.setString(n++, id);
            // Enums are stored as protobuf numbers and mapped back with forNumber in getFromQuery.
            ps.setInt(n++, sport.getNumber());
            ps.setInt(n++, ftp);
            ps.setInt(n++, powerMethod.getNumber());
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
     * Deletes only this setting's row; its zone rows are not touched here.
     */
    @Override
    public void purge(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            String sql = "DELETE FROM user_threshold_power_setting WHERE id == ?";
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
     * Only when the base save returns true, every zone found for this id is purged and, unless
     * deleted is set, the current list is inserted. Two stored zones and four in the list leave
     * four rows; a deleted setting leaves none.
     */
    @Override
    public boolean save(Database database, boolean bumpUpdatedAt, boolean incRev) throws SQLException {
        boolean saved = super.save(database, bumpUpdatedAt, incRev);
        if (saved) {
            // Delete existing power zones
            ArrayList<PowerZone> existingZones = PowerZone.getByUserThresholdId(database, id);
            for (PowerZone zone : existingZones) {
                zone.purge(database);
            }
            if (!deleted) {
                // Insert new power zones
                for (PowerZone zone : zones) {
                    zone.insert(database);
                }
            }
        }
        return saved;
    }

    public static final class UserThresholdPowerSettingBuilder extends Model.Builder<UserThresholdPowerSettingBuilder> {
        public com.drabetec.dash2.protobuf.Model.Sport sport;
        public int ftp;
        public com.drabetec.dash2.protobuf.Model.PowerMethod powerMethod;
        public ArrayList<PowerZone> zones;

        // defaults for a new setting
        public UserThresholdPowerSettingBuilder() {
            super(UserThresholdPowerSettingBuilder.class);
            // New power settings start as SPORT_NONE with FTP_ZONES_STAGES and an FTP of 0.
            sport = com.drabetec.dash2.protobuf.Model.Sport.SPORT_NONE;
            ftp = 0;
            powerMethod = com.drabetec.dash2.protobuf.Model.PowerMethod.FTP_ZONES_STAGES;
            zones = new ArrayList<>();
        }

        /**
         * zones is the existing setting's list itself, so adding zones here also changes that
         * setting.
         */
        public UserThresholdPowerSettingBuilder(UserThresholdPowerSetting setting) {
            super(UserThresholdPowerSettingBuilder.class, setting);
            sport = setting.sport;
            ftp = setting.ftp;
            powerMethod = setting.powerMethod;
            zones = setting.zones;
        }

        public UserThresholdPowerSetting build() {
            return new UserThresholdPowerSetting(this);
        }

        public UserThresholdPowerSettingBuilder setSport(com.drabetec.dash2.protobuf.Model.Sport sport) {
            this.sport = sport;
            return this;
        }

        public UserThresholdPowerSettingBuilder setFtp(int ftp) {
            this.ftp = ftp;
            return this;
        }

        public UserThresholdPowerSettingBuilder setPowerMethod(com.drabetec.dash2.protobuf.Model.PowerMethod powerMethod) {
            this.powerMethod = powerMethod;
            return this;
        }

        /**
         * Appends to the list that build() hands to the new setting.
         */
        public UserThresholdPowerSettingBuilder addZone(PowerZone zone) {
            this.zones.add(zone);
            return this;
        }
    }
}
