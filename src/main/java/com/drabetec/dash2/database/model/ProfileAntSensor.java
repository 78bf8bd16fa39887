/*
 * Holds an immutable link between a profile id and an ANT sensor id, along with that sensor's
 * type, and moves it to and from the profile_ant_sensor table. A row becomes an object through
 * getFromQuery, which fills a builder from the current ResultSet row and builds it. insert writes
 * the three fields back as an upsert. equals and hashCode both use all three fields, so instances
 * can serve as keys in sets and maps.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.protobuf.Ant.AntSensorType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class ProfileAntSensor {
    /**
     * The fields are package-private and have no setters, so only code in this package, such as
     * getFromQuery, fills them. The defaults are empty ids and the unknown sensor type.
     */
    public static final class ProfileAntSensorBuilder {
        String profileId = "";
        String antSensorId = "";
        AntSensorType sensorType = AntSensorType.ANT_SENSOR_TYPE_UNKNOWN;

        public ProfileAntSensor build() { return new ProfileAntSensor(this); }
    }

    public final String profileId;
    public final String antSensorId;
    public final AntSensorType sensorType;

    private ProfileAntSensor(ProfileAntSensorBuilder builder) {
        profileId = builder.profileId;
        antSensorId = builder.antSensorId;
        sensorType = builder.sensorType;
    }

    public static ProfileAntSensor getFromQuery(ResultSet rs) throws SQLException {
        ProfileAntSensorBuilder builder = new ProfileAntSensorBuilder();
        builder.profileId = rs.getString("profile_id");
        builder.antSensorId = rs.getString("ant_sensor_id");
        // forNumber returns null for a number with no enum constant, and getInt reads SQL NULL as
        // 0. The check below turns an unmatched number into ANT_SENSOR_TYPE_UNKNOWN, so this path
        // never builds an object with a null type.
        builder.sensorType = AntSensorType.forNumber(rs.getInt("sensor_type"));
        if (builder.sensorType == null) {
            builder.sensorType = AntSensorType.ANT_SENSOR_TYPE_UNKNOWN;
        }
        return builder.build();
    }

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) {
            return true;
        }

        if (rhs == null || getClass() != rhs.getClass()) {
            return false;
        }

        final ProfileAntSensor p = (ProfileAntSensor) rhs;

        return profileId.equals(p.profileId) &&
                antSensorId.equals(p.antSensorId) &&
                sensorType == p.sensorType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(profileId, antSensorId, sensorType);
    }

    public void insert(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            // INSERT OR REPLACE overwrites a row that clashes on a unique constraint instead of
            // failing. The type is stored as its enum number, which getFromQuery turns back with
            // forNumber.
            ps = database.connection.prepareStatement(
                    "INSERT OR REPLACE INTO profile_ant_sensor (" +
                            "profile_id," +
                            "ant_sensor_id," +
                            "sensor_type" +
                            ") VALUES (?, ?, ?);"
            );
            ps.setString(1, profileId);
            ps.setString(2, antSensorId);
            ps.setInt(3, sensorType.getNumber());
            ps.execute();
        } finally {
            // The statement is closed in finally so it is released even when execute throws. A
            // close failure is dropped so it cannot replace that earlier exception.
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
