package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Base for stored rows: id, timestamps in milliseconds, sync sequence and a deleted flag used as a
 * tombstone.
 */
public abstract class Model<T> {
    /**
     * row identifier
     */
    public String id;

    /**
     * when row was created (ms)
     */
    public long createdAt;

    /**
     * when row was updated (ms)
     */
    public long updatedAt;

    /**
     * sequence number assigned on the last save
     */
    public long seq;

    /**
     * have I been deleted?
     */
    public boolean deleted;

    /**
     * Subclasses must build through a Builder; the no-argument constructor always fails.
     */
    public Model() {
        throw new AssertionError();
    }

    public Model(Builder<?> builder) {
        this.id = builder.id;
        this.createdAt = builder.createdAt;
        this.updatedAt = builder.updatedAt;
        this.seq = builder.seq;
        this.deleted = builder.deleted;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        Model<?> that = (Model<?>) obj;
        // Subclasses comparing more fields override this; seq is left out, so copies saved at
        // different sequences still compare equal.
        return id.equals(that.id) && createdAt == that.createdAt && updatedAt == that.updatedAt && deleted == that.deleted;
    }

    /**
     * Builder with a self type T so setters chain and return the concrete subclass builder through
     * builderClass.cast.
     */
    public static class Builder<T> {
        public String id;
        public long createdAt;
        public long updatedAt;
        public long seq;
        public boolean deleted;
        public final Class<T> builderClass;
        public Builder(Class<T> builderClass) {
            this.builderClass = builderClass;

            // init defaults
            this.id = UUID.randomUUID().toString(); // random UUID, unique per builder
            // Zero timestamps mean never saved; save fills createdAt only while it is still zero.
            this.createdAt = 0;
            this.updatedAt = 0;
            this.seq = 0;
            this.deleted = false;
        }

        public Builder(Class<T> builderClass, Model<?> model) {
            this.builderClass = builderClass;

            // copy from model
            this.id = model.id;
            this.createdAt = model.createdAt;
            this.updatedAt = model.updatedAt;
            this.deleted = model.deleted;
            this.seq = model.seq;
        }

        public T setId(String id) {
            this.id = id;
            return builderClass.cast(this);
        }

        public T setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
            return builderClass.cast(this);
        }

        public T setUpdatedAt(long updatedAt) {
            this.updatedAt = updatedAt;
            return builderClass.cast(this);
        }

        public T setSeq(long seq) {
            this.seq = seq;
            return builderClass.cast(this);
        }

        public T setDeleted(boolean deleted) {
            this.deleted = deleted;
            return builderClass.cast(this);
        }
    }

    /**
     * Write to the database with given conflict resolution params
     *
     * @param database db to write to
     * @param updateTime if true, set the updatedAt time to now
     * @return true if written; false if the stored row is newer, or has the same updatedAt and updateTime is false
     * @throws SQLException
     */
    public boolean save(Database database, boolean updateTime) throws SQLException {
        return save(database, updateTime, false);
    }

    /**
     * Write to the database with given conflict resolution params
     *
     * @param database db to write to
     * @param updateTime if true, set the updatedAt time to now
     * @param deleteTombstoned if true, purge the row instead of saving when deleted=true
     * @return true if written; false if the stored row is newer, or has the same updatedAt and updateTime is false
     * @throws SQLException
     */
    public boolean save(Database database, boolean updateTime, boolean deleteTombstoned) throws SQLException {
        try {
            // Lookup before writing so an older incoming copy never overwrites a newer stored row.
            Model<?> localModel = getModelById(database, id);

            // if the stored row is newer return false OR
            // if timestamps are equal, replace only if there is an update time
            if ((localModel.updatedAt == this.updatedAt && !updateTime) ||
                this.updatedAt < localModel.updatedAt)
                return false;
        } catch (DoesNotExistException ignored) {
        }

        // timestamp
        if (updateTime) {
            // One clock reading sets both fields, so a first save has createdAt equal to
            // updatedAt.
            long now = System.currentTimeMillis();
            this.updatedAt = now;
            if (this.createdAt == 0)
                this.createdAt = now;
        }

        // write
        database.lastSeq++;
        // lastSeq is bumped even when the row is purged, so the purged row's number is never
        // reused.
        if (this.deleted && deleteTombstoned)
            this.purge(database);
        else {
            // seq records the counter at this write, e.g. lastSeq 7 becomes 8 and the row stores
            // 8.
            this.seq = database.lastSeq;
            this.insert(database);
        }

        // done
        return true;
    }

    public abstract Model<T> getModelById(Database database, String id) throws SQLException, DoesNotExistException;
    public abstract void insert(Database database) throws SQLException;
    public abstract void purge(Database database) throws SQLException;
}
