/*
 * Represents one heart-rate zone of a user threshold, with its name, number, color, lower and
 * upper limits and method, kept in the heart_rate_zone table. HeartRateZoneBuilder collects values
 * and build copies them into a zone. getByUserThresholdId loads all zones of one threshold through
 * getFromQuery, while insert and purge write and delete single rows matched by name. The method
 * enum is stored as its protobuf number and mapped back on load.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.protobuf.Model.HeartRateMethod;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

public class HeartRateZone {

    /**
     * A new zone starts with empty strings, zero number, limits and color, and FTHR_ZONES_STAGES
     * as its method.
     */
    public static final class HeartRateZoneBuilder {
        public String userThresholdId;
        public String name;
        public int number;
        public int color;
        public int lowerLimit;
        public int upperLimit;
        public HeartRateMethod method;

        public HeartRateZoneBuilder() {
            this.userThresholdId = "";
            this.name = "";
            this.number = 0;
            this.lowerLimit = 0;
            this.upperLimit = 0;
            this.color = 0;
            this.method = HeartRateMethod.FTHR_ZONES_STAGES;

        }

        public HeartRateZone build() {
            return new HeartRateZone(this);
        }

        public HeartRateZoneBuilder setUserThresholdId(String userThresholdId) {
            this.userThresholdId = userThresholdId;
            return this;
        }

        public HeartRateZoneBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public HeartRateZoneBuilder setNumber(int number) {
            this.number = number;
            return this;
        }

        public HeartRateZoneBuilder setLowerLimit(int lowerLimit) {
            this.lowerLimit = lowerLimit;
            return this;
        }

        public HeartRateZoneBuilder setUpperLimit(int upperLimit) {
            this.upperLimit = upperLimit;
            return this;
        }

        public HeartRateZoneBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public HeartRateZoneBuilder setMethod(HeartRateMethod method) {
            this.method = method;
            return this;
        }
    }

    public String userThresholdId;
    public String name;
    public int number;
    public int lowerLimit;
    public int upperLimit;
    public int color;
    public HeartRateMethod method;

    private HeartRateZone(HeartRateZoneBuilder builderFragment) {
        this.userThresholdId = builderFragment.userThresholdId;
        this.name = builderFragment.name;
        this.number = builderFragment.number;
        this.lowerLimit = builderFragment.lowerLimit;
        this.upperLimit = builderFragment.upperLimit;
        this.color = builderFragment.color;
        this.method = builderFragment.method;
    }

    public HeartRateZone() {
        throw new AssertionError();
    }

    /**
     * Returns an empty list when the threshold has no zones; row order is whatever the database
     * yields, since there is no ORDER BY. The statement and result set are closed in finally, and
     * close failures are dropped so the query's own exception is the one that propagates.
     */
    public static ArrayList<HeartRateZone> getByUserThresholdId(Database database, String userThresholdId)
            throws SQLException {

        ArrayList<HeartRateZone> list = new ArrayList<HeartRateZone>();
        ResultSet resultSet = null;
        PreparedStatement statement = null;

        try {
            statement = database.connection.prepareStatement("SELECT * from heart_rate_zone"
                    + " WHERE user_threshold_id = ?");

            statement.setString(1, userThresholdId);
            resultSet = statement.executeQuery();

            while (resultSet.next()) {
                list.add(getFromQuery(resultSet));
            }

        } finally {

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

        return list;
    }

    /**
     * Reads the current row without moving the cursor. An unknown method number, for which
     * forNumber returns null, becomes FTHR_SENTINEL_UNSET rather than the builder's
     * FTHR_ZONES_STAGES default; a NULL method column reads as 0 through getInt.
     */
    public static HeartRateZone getFromQuery(ResultSet resultSet) throws SQLException {
        HeartRateZoneBuilder builder = new HeartRateZoneBuilder();
        builder.userThresholdId = resultSet.getString("user_threshold_id");
        builder.name = resultSet.getString("name");
        builder.number = resultSet.getInt("number");
        builder.lowerLimit = resultSet.getInt("lower_limit");
        builder.upperLimit = resultSet.getInt("upper_limit");
        builder.color = resultSet.getInt("color");
        HeartRateMethod method = HeartRateMethod.forNumber(resultSet.getInt("method"));
        if (method == null) {
            method = HeartRateMethod.FTHR_SENTINEL_UNSET;
        }
        builder.method = method;
        return builder.build();
    }

    /**
     * Requires the exact same class and then checks all seven fields; the two strings compare by
     * content and method by enum identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HeartRateZone that = (HeartRateZone) obj;
        if (this.userThresholdId.equals(that.userThresholdId) && this.name.equals(that.name) && this.number == that.number && this.color == that.color && this.lowerLimit == that.lowerLimit && this.upperLimit == that.upperLimit && this.method == that.method) {
            return true;
        }
        return false;
    }

    /**
     * Hashes only number, color and the two limits, all of which equals also checks, so equal
     * zones always hash alike, while zones that differ only in name, threshold or method can share
     * a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{Integer.valueOf(this.number), Integer.valueOf(this.color), Integer.valueOf(this.lowerLimit), Integer.valueOf(this.upperLimit)});
    }

    /**
     * Writes this zone; name is the table key, so a zone of the same name is replaced.
     */
    public void insert(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = database.connection.prepareStatement(
                    "INSERT OR REPLACE INTO heart_rate_zone (" +
                            "user_threshold_id," +
                            "name," +
                            "number," +
                            "lower_limit," +
                            "upper_limit," +
                            "color," +
                            "method" +
                            ") VALUES (?, ?, ?, ?, ?, ?, ?);"
            );
            // Parameter order follows the column list: threshold id, name, number, lower limit,
            // upper limit, color, then the method's protobuf number, which getFromQuery maps back
            // through forNumber.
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
     * Deletes every row whose name matches this zone's name, without checking userThresholdId;
     * close failures in finally are dropped as in insert.
     */
    public void purge(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = database.connection.prepareStatement("DELETE FROM heart_rate_zone WHERE name == ?");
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
