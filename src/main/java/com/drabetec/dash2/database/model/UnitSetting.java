/*
 * Holds an immutable choice of measurement units for distance, elevation, weight and temperature.
 * These are stored as protobuf enum numbers in the unit_setting table, next to Model's id,
 * timestamps, deleted flag and seq. UnitSettingBuilder starts every units field at UNITS_METRIC.
 * getFromQuery rebuilds an instance from a row, getModelById looks one up by id, insert upserts it
 * and purge deletes it. Each JDBC method closes its statement in finally and discards close
 * errors, so an exception from the query itself is the one the caller sees.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;
import com.drabetec.dash2.protobuf.Model.LanguageSetting;
import com.drabetec.dash2.protobuf.Model.UnitsSetting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class UnitSetting extends Model<UnitSetting> {
    /**
     * A builder created without calling any units setter produces an all-metric setting.
     */
    public static final class UnitSettingBuilder extends Model.Builder<UnitSettingBuilder> {
        private UnitsSetting unitsDistance = UnitsSetting.UNITS_METRIC;
        private UnitsSetting unitsElevation = UnitsSetting.UNITS_METRIC;
        private UnitsSetting unitsWeight = UnitsSetting.UNITS_METRIC;
        private UnitsSetting unitsTemperature = UnitsSetting.UNITS_METRIC;
        private LanguageSetting language = LanguageSetting.LANGUAGE_ENGLISH;

        public UnitSettingBuilder() {
            super(UnitSettingBuilder.class);
        }

        public UnitSetting build() { return new UnitSetting(this); }

        public UnitSettingBuilder setUnitsDistance(UnitsSetting unitsDistance) {
            this.unitsDistance = unitsDistance;
            return this;
        }

        public UnitSettingBuilder setUnitsElevation(UnitsSetting unitsElevation) {
            this.unitsElevation = unitsElevation;
            return this;
        }

        public UnitSettingBuilder setUnitsWeight(UnitsSetting unitsWeight) {
            this.unitsWeight = unitsWeight;
            return this;
        }

        public UnitSettingBuilder setUnitsTemperature(UnitsSetting unitsTemperature) {
            this.unitsTemperature = unitsTemperature;
            return this;
        }
    }

    public final UnitsSetting unitsDistance;
    public final UnitsSetting unitsElevation;
    public final UnitsSetting unitsWeight;
    public final UnitsSetting unitsTemperature;

    private UnitSetting(UnitSettingBuilder builder) {
        super(builder);
        unitsDistance = builder.unitsDistance;
        unitsElevation = builder.unitsElevation;
        unitsWeight = builder.unitsWeight;
        unitsTemperature = builder.unitsTemperature;
    }

    public static UnitSetting getFromQuery(ResultSet rs) throws SQLException {
        // Converts the row at the cursor's current position into an object. The caller must
        // already have called next(). Each enum column is stored as a number and converted back to
        // UnitsSetting here.
        UnitSettingBuilder builder = new UnitSettingBuilder().setId(rs.getString("id"));

        // On read, an unrecognized number maps to UNITS_SENTINEL_UNSET, not to the builder's
        // metric default. forNumber returns null when no constant matches the stored value, and
        // getInt yields 0 for SQL NULL. The same decision repeats in each of the four blocks
        // below.
        final UnitsSetting unitsDistance = UnitsSetting.forNumber(rs.getInt("units_distance"));
        if (unitsDistance == null) {
            builder.unitsDistance = UnitsSetting.UNITS_SENTINEL_UNSET;
        } else {
            builder.unitsDistance = unitsDistance;
        }

        // Elevation follows the same null-to-UNITS_SENTINEL_UNSET rule as distance.
        final UnitsSetting unitsElevation = UnitsSetting.forNumber(rs.getInt("units_elevation"));
        if (unitsElevation == null) {
            builder.unitsElevation = UnitsSetting.UNITS_SENTINEL_UNSET;
        } else {
            builder.unitsElevation = unitsElevation;
        }

        // Weight also falls back to UNITS_SENTINEL_UNSET when its number matches no constant.
        final UnitsSetting unitsWeight = UnitsSetting.forNumber(rs.getInt("units_weight"));
        if (unitsWeight == null) {
            builder.unitsWeight = UnitsSetting.UNITS_SENTINEL_UNSET;
        } else {
            builder.unitsWeight = unitsWeight;
        }

        // Temperature is the last units column and uses the same fallback.
        final UnitsSetting unitsTemperature = UnitsSetting.forNumber(rs.getInt("units_temperature"));
        if (unitsTemperature == null) {
            builder.unitsTemperature = UnitsSetting.UNITS_SENTINEL_UNSET;
        } else {
            builder.unitsTemperature = unitsTemperature;
        }

        // The shared Model columns are read through the builder's chained setters, which return
        // the builder so build() can follow directly.
        return builder
                .setCreatedAt(rs.getLong("created_at"))
                .setUpdatedAt(rs.getLong("updated_at"))
                .setDeleted(rs.getBoolean("deleted"))
                .setSeq(rs.getLong("seq"))
                .build();
    }

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) {
            return true;
        }

        if (rhs == null || getClass() != rhs.getClass()) {
            return false;
        }

        final UnitSetting p = (UnitSetting) rhs;

        // Compares id, both timestamps, the deleted flag and the four units. seq is not part of
        // the comparison, so two settings that differ only in seq are equal.
        return id.equals(p.id) &&
                createdAt == p.createdAt &&
                updatedAt == p.updatedAt &&
                deleted == p.deleted &&
                unitsDistance == p.unitsDistance &&
                unitsElevation == p.unitsElevation &&
                unitsWeight == p.unitsWeight &&
                unitsTemperature == p.unitsTemperature;
    }

    @Override
    public Model<UnitSetting> getModelById(Database database, String id) throws SQLException, DoesNotExistException {
        // Queries by the given id, not by this instance's own id. It returns a newly built
        // UnitSetting, or throws DoesNotExistException when no row matches. Both resources are
        // closed in finally whatever the outcome.
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = database.connection.prepareStatement("SELECT * from unit_setting WHERE id = ?");
            ps.setString(1, id);
            rs = ps.executeQuery();

            if (rs.next()) {
                return UnitSetting.getFromQuery(rs);
            }
            else {
                throw new DoesNotExistException("No UnitSetting for id: " + id);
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
    public int hashCode() {
        // Hashes only the four units fields, all of which equals also compares, so equal objects
        // always produce equal hashes.
        return Objects.hash(
            unitsDistance,
            unitsElevation,
            unitsWeight,
            unitsTemperature);
    }

    public void insert(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            // There are nine placeholders. Indexes 2 to 5 bind the units as their getNumber
            // values, which getFromQuery turns back into constants with forNumber, so a
            // UNITS_METRIC value written here reads back as UNITS_METRIC. A row clashing on a
            // unique constraint is replaced, not rejected.
            ps = database.connection.prepareStatement(
                    "INSERT OR REPLACE INTO unit_setting (" +
                            "id," +
                            "units_distance, " +
                            "units_elevation, " +
                            "units_weight, " +
                            "units_temperature," +
                            "created_at," +
                            "updated_at," +
                            "deleted," +
                            "seq" +
                            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);"
            );
            ps.setString(1, id);
            ps.setInt(2, unitsDistance.getNumber());
            ps.setInt(3, unitsElevation.getNumber());
            ps.setInt(4, unitsWeight.getNumber());
            ps.setInt(5, unitsTemperature.getNumber());
            ps.setLong(6, createdAt);
            ps.setLong(7, updatedAt);
            ps.setBoolean(8, deleted);
            ps.setLong(9, seq);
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
            // Deletes the row with this instance's id outright, whatever the value of its deleted
            // column.
            ps = database.connection.prepareStatement("DELETE FROM unit_setting WHERE id == ?");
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
