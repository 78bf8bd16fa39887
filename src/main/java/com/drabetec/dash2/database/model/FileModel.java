/*
 * Adds a filename, a crc32 value and a name on top of the Model base for subclasses that describe
 * files. The generic Builder carries these three values on top of the base builder's, and the
 * FileModel constructor copies them after the Model base takes its share.
 */
package com.drabetec.dash2.database.model;

import java.util.Objects;

/**
 * Base model class for "files".
 */
public abstract class FileModel<T> extends Model<T> {

    public static class Builder<T> extends Model.Builder<T> {

        public String filename;
        public long crc32;
        public String name;

        public Builder(Class<T> builderClass) {
            super(builderClass);
            this.filename = "";
            this.crc32 = 0L;
            this.name = "";
        }

        /**
         * Starts a builder from an existing model, copying its three file fields after the base
         * builder takes the rest, so a single value can be changed and a new instance built.
         */
        public Builder(Class<T> builderClass, FileModel<?> fileModel) {
            super(builderClass, fileModel);
            this.filename = fileModel.filename;
            this.crc32 = fileModel.crc32;
            this.name = fileModel.name;
        }

        /**
         * builderClass.cast(this) returns the builder as its concrete type T, so a chain can go on
         * to subclass setters after this call.
         */
        public T setCrc32(long crc32) {
            this.crc32 = crc32;
            return builderClass.cast(this);
        }

        public T setFilename(String filename) {
            this.filename = filename;
            return builderClass.cast(this);
        }

        public T setName(String name) {
            this.name = name;
            return builderClass.cast(this);
        }
    }

    public String filename;
    public long crc32;
    public String name;

    // Instances are created through a builder.
    public FileModel() {
        throw null;
    }

    public FileModel(Builder<?> builder) {
        super(builder);
        this.filename = builder.filename;
        this.crc32 = builder.crc32;
        this.name = builder.name;
    }

    /**
     * getClass makes only instances of the same concrete subclass comparable. filename and name
     * use Objects.equals, so two null values count as equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (this == o) {
            result = true;
        } else if (o != null && getClass() == o.getClass()) {
            FileModel fileModel = (FileModel) o;

            result = super.equals(o)
                    && Objects.equals(this.filename, fileModel.filename)
                    && this.crc32 == fileModel.crc32
                    && Objects.equals(this.name, fileModel.name);
        }

        return result;
    }

}
