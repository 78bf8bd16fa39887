/*
 * Holds an immutable user record: name, date of birth, gender and weight on top of Model's id,
 * timestamps, deleted flag and seq, persisted in the user table. UserBuilder supplies defaults and
 * chained setters. getFromQuery rebuilds a User from the current ResultSet row, getModelById loads
 * one by id, insert upserts all nine columns and purge removes the row. Every JDBC method closes
 * its statement in finally and ignores close failures.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;
import com.drabetec.dash2.protobuf.Model.Gender;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class User extends Model<User> {
    /**
     * The defaults are an empty name, dob 0, Gender.MALE and weight 0.0f. Any field left unset
     * keeps these values in the built User.
     */
    public static final class UserBuilder extends Model.Builder<UserBuilder> {
        private String name = "";
        private long dob = 0;
        private Gender gender = Gender.MALE;
        private float weight = 0.0f;

        public UserBuilder() {
            super(UserBuilder.class);
        }

        public User build() { return new User(this); }

        public UserBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public UserBuilder setDob(long dob) {
            this.dob = dob;
            return this;
        }

        public UserBuilder setGender(Gender gender) {
            this.gender = gender;
            return this;
        }

        public UserBuilder setWeight(float weight) {
            this.weight = weight;
            return this;
        }
    }

    public final String name;
    public final long dob;
    public final Gender gender;
    public final float weight;

    private User(UserBuilder builder) {
        super(builder);
        name = builder.name;
        dob = builder.dob;
        gender = builder.gender;
        weight = builder.weight;
    }

    public static User getFromQuery(ResultSet rs) throws SQLException {
        UserBuilder builder = new UserBuilder()
                .setId(rs.getString("id"));
        builder.name = rs.getString("name");
        builder.dob = rs.getLong("dob");
        // Gender is stored as its enum number. When forNumber finds no matching constant it
        // returns null, and the check below falls back to MALE, the same value as the builder
        // default.
        builder.gender = Gender.forNumber(rs.getInt("gender"));
        if (builder.gender == null) {
            builder.gender = Gender.MALE;
        }
        // getFloat and getLong return 0 for SQL NULL, so a missing weight or dob becomes 0, which
        // matches the builder defaults.
        builder.weight = rs.getFloat("weight");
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

        final User p = (User) rhs;

        // Compares id, both timestamps, the deleted flag and all four user fields, but not seq.
        // Weight uses float ==, so 0.0f and -0.0f compare equal. Name goes through Objects.equals,
        // so two null names still match.
        return id.equals(p.id) &&
            createdAt == p.createdAt &&
            updatedAt == p.updatedAt &&
            deleted == p.deleted &&
            dob == p.dob &&
            weight == p.weight &&
            Objects.equals(name, p.name) &&
            gender == p.gender;
    }

    @Override
    public Model<User> getModelById(Database database, String id) throws SQLException, DoesNotExistException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = database.connection.prepareStatement(
                    "SELECT * from user WHERE id = ?"
            );
            ps.setString(1, id);
            rs = ps.executeQuery();

            if (rs.next()) {
                return User.getFromQuery(rs);
            }
            else {
                throw new DoesNotExistException("No " + User.class.getSimpleName() + " for id: " + id);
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
        // Hashes name, dob, gender and weight, each of which equals also compares.
        return Objects.hash(name, dob, gender, weight);
    }

    public void insert(Database database) throws SQLException {
        PreparedStatement ps = null;
        try {
            // The setter indexes below must match this column order. Gender is bound as its enum
            // number, which getFromQuery decodes with forNumber. INSERT OR REPLACE overwrites a
            // conflicting row instead of failing.
            ps = database.connection.prepareStatement(
                    "INSERT OR REPLACE INTO user (" +
                            "id," +
                            "name," +
                            "dob," +
                            "gender," +
                            "weight," +
                            "created_at," +
                            "updated_at," +
                            "deleted," +
                            "seq" +
                            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);"
            );
            ps.setString(1, id);
            ps.setString(2, name);
            ps.setLong(3, dob);
            ps.setInt(4, gender.getNumber());
            ps.setFloat(5, weight);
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
            // Removes the row for this instance's id, independent of its stored deleted flag.
            ps = database.connection.prepareStatement("DELETE FROM user WHERE id == ?");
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
