/*
 * Keeps one synchronisation record per source id: a last sequence number, creation and update
 * times in milliseconds, and a model type. Instances come only from the nested Builder, which
 * starts fresh, copies an existing Sync through toBuilder, or is filled from a result row by
 * getFromQuery. createTable must run before save or getBySourceId, because both use the sync table
 * through the given Database's connection.
 */
package com.drabetec.dash2.database.android;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;
import com.drabetec.dash2.protobuf.Model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Sync {

    /**
     * Mutable holder whose public fields can be set directly or through chained setters; build
     * copies the current values into a new Sync.
     */
    public static final class Builder {

        public String sourceId;
        public long lastSeq;
        public long updatedAt;
        public long createdAt;
        public Model.ModelType modelType;

        /**
         * The defaults are an empty source id, zero sequence and times, and model type ALL. save
         * treats a createdAt of zero as never saved.
         */
        public Builder() {
            sourceId = "";
            lastSeq = 0;
            updatedAt = 0L;
            createdAt = 0L;
            modelType = Model.ModelType.ALL;
        }

        public Builder(Sync sync) {
            sourceId = sync.sourceId;
            lastSeq = sync.lastSeq;
            updatedAt = sync.updatedAt;
            createdAt = sync.createdAt;
            modelType = sync.modelType;
        }

        public Sync build() {
            return new Sync(this);
        }

        public Builder setSourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder setLastSeq(long lastSeq) {
            this.lastSeq = lastSeq;
            return this;
        }

        public Builder setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder setUpdatedAt(long updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        /**
         * Takes the raw stored integer. forNumber yields null for a number with no enum constant,
         * and that is replaced by ALL so that save can later call getNumber without meeting a
         * null.
         */
        public Builder setModelType(int type) {
        	modelType = Model.ModelType.forNumber(type);
        	if (modelType == null) {
				modelType = Model.ModelType.ALL;
			}
        	return this;
        }
    }

    public String sourceId;
    public long lastSeq;
    public long updatedAt;
    public long createdAt;
    public Model.ModelType modelType;

    /**
     * Throws so that no Sync can exist without going through the Builder.
     */
    public Sync() {
        throw new AssertionError();
    }

    private Sync(Builder builder) {
        sourceId = builder.sourceId;
        lastSeq = builder.lastSeq;
        updatedAt = builder.updatedAt;
        createdAt = builder.createdAt;
        modelType = builder.modelType;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Running it again is harmless because of IF NOT EXISTS. source_id is the primary key, so the
     * table holds at most one row per source. The timestamps are written as millisecond longs, and
     * any error on closing the statement is swallowed.
     */
    static public void createTable(Database database) throws SQLException {
        Statement statement = null;
        StringBuilder sql = null;
        try {
            sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS sync (\n");
            sql.append("source_id TEXT NOT NULL,");
            sql.append("last_seq INTEGER NOT NULL,");
            sql.append("created_at DATETIME NOT NULL,");
            sql.append("updated_at DATETIME NOT NULL,");
            sql.append("model_type INTEGER NOT NULL,");
            sql.append("PRIMARY KEY (source_id)");
            sql.append(");");
            statement = database.connection.createStatement();
            statement.executeUpdate(sql.toString());
        } finally {
            if (statement != null) {
                try {
                	statement.close();
                } catch (SQLException ignore) {
                }
            }
        }
    }

    /**
     * With updateTimestamps, updatedAt becomes now and createdAt is set only while it is still
     * zero, so saves at t=1000 and t=5000 leave createdAt at 1000 and updatedAt at 5000. INSERT OR
     * REPLACE overwrites any row with the same source id. Returns true whenever no SQLException is
     * thrown.
     */
    public boolean save(Database database, boolean updateTimestamps) throws SQLException {
        if (updateTimestamps) {
            long currentTime = System.currentTimeMillis();
            updatedAt = currentTime;
            if (createdAt==0) {
            	createdAt = currentTime;
            }
        }
        PreparedStatement statement = null;
        StringBuilder sql = null;
        try {
            sql = new StringBuilder();
            sql.append("INSERT OR REPLACE INTO sync (");
            sql.append("source_id, ");
            sql.append("last_seq,");
            sql.append("created_at,");
            sql.append("updated_at,");
            sql.append("model_type");
            sql.append(") VALUES (");
            sql.append("?, ?, ?, ?, ?");
            sql.append(");");
            statement = database.connection.prepareStatement(sql.toString());
            statement.setString(1, sourceId);
            statement.setLong(2, lastSeq);
            statement.setLong(3, createdAt);
            statement.setLong(4, updatedAt);
            // modelType must be non-null here. The Builder setters and defaults keep it non-null,
            // but a null assigned directly to the public field would throw.
            statement.setInt(5, modelType.getNumber());

            statement.execute();
        } finally {
            if (statement != null) {
                try {
                	statement.close();
                } catch (SQLException ignore) {
                }
            }
        }
        return true;
    }
    
    /**
     * Throws DoesNotExistException when no row matches. Otherwise it builds the Sync from the
     * first row before the finally block closes the statement and the result set.
     */
    static public Sync getBySourceId(Database database, String source_id) throws SQLException, DoesNotExistException {
        // Create a prepared statement
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        StringBuilder sql = null;
        try {
            sql = new StringBuilder();
            sql.append("SELECT * from sync WHERE source_id = ?");
            statement = database.connection.prepareStatement(sql.toString());
            statement.setString(1, source_id);
            resultSet = statement.executeQuery();

            boolean record = resultSet.next();
            if (!record) {
                throw new DoesNotExistException("No Sync for source_id: "+source_id);
            }
            return getFromQuery(resultSet);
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
    }

    /**
     * Reads the row the cursor currently points at, so the caller must already have called next
     * successfully. The model type goes through setModelType to get its fallback to ALL.
     */
    static public Sync getFromQuery(ResultSet resultSet) throws SQLException {

        Builder builder = new Sync.Builder();

        builder.sourceId = resultSet.getString("source_id");
        builder.lastSeq = resultSet.getLong("last_seq");
        builder.createdAt = resultSet.getLong("created_at");
        builder.updatedAt = resultSet.getLong("updated_at");
        builder.setModelType(resultSet.getInt("model_type"));

        return builder.build();

    }

}
