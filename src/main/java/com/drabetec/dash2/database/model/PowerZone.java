/*
 * Represents one power_zone row tied to a user threshold. getByUserThresholdId reads all zones for
 * a threshold id, mapping each row through getFromQuery into a PowerZoneBuilder. insert writes a
 * zone with INSERT OR REPLACE, and purge deletes by name. A stored method number that no
 * PowerMethod constant uses falls back to FTP_SENTINEL_UNSET, while a zone built by hand without
 * setMethod defaults to FTP_ZONES_STAGES.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

public class PowerZone {

    public String userThresholdId;
    public String name;

    public int number;

    public int lowerLimit;

    public int upperLimit;

    public int color;

    /**
     * Non-null when read through getFromQuery or built with the builder default; insert stores its
     * protobuf number.
     */
    public com.drabetec.dash2.protobuf.Model.PowerMethod method;

    /**
     * Returns every zone for the given threshold id in query order, or an empty list when none
     * match. The statement and the result set are both closed in finally, and close errors are
     * ignored.
     */
    static public ArrayList<PowerZone> getByUserThresholdId(Database database, String id)
            throws SQLException {
        ArrayList<PowerZone> powerZones = new ArrayList<>();
        ResultSet rs = null;
        PreparedStatement statement = null;
        try {
            statement = database.connection.prepareStatement(
                    "SELECT * from power_zone WHERE user_threshold_id = ?"
            );
            statement.setString(1, id);

            rs = statement.executeQuery();
            while (rs.next()) {
                final PowerZone powerZone = getFromQuery(rs);
                powerZones.add(powerZone);
            }
        } finally {
            try { if (statement != null) statement.close(); }
            catch (SQLException ignored) {}
            try { if (rs != null) rs.close(); }
            catch (SQLException ignored) {}
        }

        return powerZones;
    }

    static public PowerZone getFromQuery(ResultSet rs) throws SQLException {
        PowerZoneBuilder builder = new PowerZoneBuilder();
        builder.userThresholdId = rs.getString("user_threshold_id");
        builder.name = rs.getString("name");
        builder.number = rs.getInt("number");
        builder.lowerLimit = rs.getInt("lower_limit");
        builder.upperLimit = rs.getInt("upper_limit");
        builder.color = rs.getInt("color");
        // forNumber returns null for an integer with no PowerMethod constant. The fallback below
        // turns that null into FTP_SENTINEL_UNSET, so insert can call getNumber on the value.
        builder.method = com.drabetec.dash2.protobuf.Model.PowerMethod.forNumber(rs.getInt("method"));

        if (builder.method == null) {
            builder.method = com.drabetec.dash2.protobuf.Model.PowerMethod.FTP_SENTINEL_UNSET;
        }

        return builder.build();
    }

    /**
     * Fields start at empty strings, zeros and FTP_ZONES_STAGES, so a zone built without setters
     * has the non-null strings that equals dereferences.
     */
    static public final class PowerZoneBuilder {
        public String userThresholdId = "";
        public String name = "";
        public int number = 0;
        public int lowerLimit = 0;
        public int upperLimit = 0;
        public int color = 0;
        public com.drabetec.dash2.protobuf.Model.PowerMethod method = com.drabetec.dash2.protobuf.Model.PowerMethod.FTP_ZONES_STAGES;
        public PowerZone build() {
            return new PowerZone(this);
        }

        public PowerZoneBuilder setUserThresholdId(String userThresholdId) {
            this.userThresholdId = userThresholdId;
            return this;
        }

        public PowerZoneBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public PowerZoneBuilder setNumber(int number) {
            this.number = number;
            return this;
        }

        public PowerZoneBuilder setLowerLimit(int lowerLimit) {
            this.lowerLimit = lowerLimit;
            return this;
        }

        public PowerZoneBuilder setUpperLimit(int upperLimit) {
            this.upperLimit = upperLimit;
            return this;
        }

        public PowerZoneBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public PowerZoneBuilder setMethod(com.drabetec.dash2.protobuf.Model.PowerMethod method) {
            this.method = method;
            return this;
        }
    }


    private PowerZone(PowerZoneBuilder builder) {
        this.userThresholdId = builder.userThresholdId;
        this.name = builder.name;
        this.number = builder.number;
        this.lowerLimit = builder.lowerLimit;
        this.upperLimit = builder.upperLimit;
        this.color = builder.color;
        this.method = builder.method;
    }

    public PowerZone() {
        throw new AssertionError();
    }

    /**
     * Compares all seven fields, and any mismatch makes the chained ORs true and the result false.
     * The strings use equals, and method uses identity, which for enum constants is the same as
     * equality.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        PowerZone b = (PowerZone) object;

        return !userThresholdId.equals(b.userThresholdId)
                || !name.equals(b.name)
                || number != b.number
                || color != b.color
                || lowerLimit != b.lowerLimit
                || upperLimit != b.upperLimit
                || method != b.method ? false : true;
    }

    /**
     * Hashes only the four int fields, which equals also compares, so equal zones hash equally.
     * Zones that differ only in name, threshold id or method get the same hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(number, color, lowerLimit, upperLimit);
    }

    /**
     * Writes this zone; name is the table key, so a zone of the same name is replaced.
     */
    public void insert(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = database.connection.prepareStatement(
                    "INSERT OR REPLACE INTO power_zone (" +
                            "user_threshold_id," +
                            "name," +
                            "number," +
                            "lower_limit," +
                            "upper_limit," +
                            "color," +
                            "method" +
                            ") VALUES (?, ?, ?, ?, ?, ?, ?);"
            );
            // The indices follow the column order in the statement above, and the method is stored
            // as its protobuf number.
            ps.setString(1, userThresholdId);
            ps.setString(2, name);
            ps.setInt(3, number);
            ps.setInt(4, lowerLimit);
            ps.setInt(5, upperLimit);
            ps.setInt(6, color);
            ps.setInt(7, method.getNumber());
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

    /**
     * Deletes every row with this zone's name, whatever its user_threshold_id; if no row matches,
     * nothing happens and no error is raised.
     */
    public void purge(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = database.connection.prepareStatement("DELETE FROM power_zone WHERE name == ?");
            ps.setString(1, name);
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
