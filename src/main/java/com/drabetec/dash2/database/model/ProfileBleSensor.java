/*
 * Holds an immutable link between a profile id and a BLE sensor id, with the sensor's GATT
 * profile, and moves it to and from the profile_ble_sensor table. getFromQuery turns the
 * ResultSet's current row into an object through a builder, and insert upserts the three fields.
 * equals and hashCode cover the same three fields, so equal links hash alike.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.protobuf.Ble.GattProfile;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class ProfileBleSensor {
    /**
     * The package-private fields are filled directly by getFromQuery. Until then they keep empty
     * ids and GATT_PROFILE_UNKNOWN.
     */
    public static final class ProfileBleSensorBuilder {
        String profileId = "";
        String bleSensorId = "";
        GattProfile sensorType = GattProfile.GATT_PROFILE_UNKNOWN;

        public ProfileBleSensor build() { return new ProfileBleSensor(this); }
    }

    public final String profileId;
    public final String bleSensorId;
    public final GattProfile sensorType;

    private ProfileBleSensor(ProfileBleSensorBuilder builder) {
        profileId = builder.profileId;
        bleSensorId = builder.bleSensorId;
        sensorType = builder.sensorType;
    }

    public static ProfileBleSensor getFromQuery(ResultSet rs) throws SQLException {
        ProfileBleSensorBuilder builder = new ProfileBleSensorBuilder();
        builder.profileId = rs.getString("profile_id");
        builder.bleSensorId = rs.getString("ble_sensor_id");
        // The stored column is named gatt_profile while the field is sensorType. An unrecognized
        // number makes forNumber return null, and the check below replaces that null with
        // GATT_PROFILE_UNKNOWN.
        builder.sensorType = GattProfile.forNumber(rs.getInt("gatt_profile"));
        if (builder.sensorType == null) {
            builder.sensorType = GattProfile.GATT_PROFILE_UNKNOWN;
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

        final ProfileBleSensor p = (ProfileBleSensor) rhs;

        return profileId.equals(p.profileId) &&
                bleSensorId.equals(p.bleSensorId) &&
                sensorType == p.sensorType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(profileId, bleSensorId, sensorType);
    }

    public void insert(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            // The SQL column list and the parameter indexes below must stay in the same order. A
            // uniqueness clash replaces the existing row rather than raising an error.
            ps = database.connection.prepareStatement(
                    "INSERT OR REPLACE INTO profile_ble_sensor (" +
                            "profile_id," +
                            "ble_sensor_id," +
                            "gatt_profile" +
                            ") VALUES (?, ?, ?);"
            );
            ps.setString(1, profileId);
            ps.setString(2, bleSensorId);
            ps.setInt(3, sensorType.getNumber());
            ps.execute();
        }
        finally {
            // The close runs whether or not execute threw. Its own failure is swallowed so that
            // any exception from execute still propagates.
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
