/*
 * Describes one data field on a page layout: its page, position index, size, and the metric, span
 * and operation it shows, stored as rows of the field table. FieldBuilder starts from zero sizes
 * and the kNone enum values, and build copies it into a Field. getByPageId queries a page's rows
 * and turns each into a Field through getFromQuery, while deleteByPageId removes all of a page's
 * fields at once. Field does not extend Model and carries no id of its own, so rows are reached
 * only by page.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.protobuf.MetricOuterClass.Metric;
import com.drabetec.dash2.protobuf.MetricOuterClass.Operation;
import com.drabetec.dash2.protobuf.MetricOuterClass.Span;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

public class Field {

    /**
     * pageId has no chained setter; getFromQuery and other callers assign the public field
     * directly.
     */
    public static final class FieldBuilder {
        public long pageId;
        public int fieldIndex;
        public int height;
        public int width;
        public Metric metric;
        public Span span;
        public Operation operation;

        public FieldBuilder() {
            this.pageId = 0L;
            this.fieldIndex = 0;
            this.height = 0;
            this.width = 0;
            this.metric = Metric.kMetricNone;
            this.span = Span.kSpanNone;
            this.operation = Operation.kOperationNone;
        }


        public FieldBuilder setIndex(int fieldIndex) {
            this.fieldIndex = fieldIndex;
            return this;
        }

        public FieldBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public FieldBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public FieldBuilder setMetric(Metric metric) {
            this.metric = metric;
            return this;
        }

        public FieldBuilder setSpan(Span span) {
            this.span = span;
            return this;
        }

        public FieldBuilder setOperation(Operation operation) {
            this.operation = operation;
            return this;
        }

        public Field build() {
            return new Field(this);
        }
    }

    public long pageId;
    public int fieldIndex;
    public int height;
    public int width;
    public Metric metric;
    public Span span;
    public Operation operation;

    private Field(FieldBuilder builderFragment) {
        this.pageId = builderFragment.pageId;
        this.fieldIndex = builderFragment.fieldIndex;
        this.height = builderFragment.height;
        this.width = builderFragment.width;
        this.metric = builderFragment.metric;
        this.span = builderFragment.span;
        this.operation = builderFragment.operation;
    }

    public Field() {
        throw new AssertionError();
    }

    /**
     * Deletes every field row of the page in one statement; a page with no fields deletes nothing
     * and raises no error.
     */
    public static void deleteByPageId(Database database, long pageId) throws SQLException {
        PreparedStatement statement = null;

        try {
            statement = database.connection.prepareStatement(
                    "DELETE FROM field"
                            + " WHERE page_id = ?");
            statement.setLong(1, pageId);
            statement.execute();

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
     * Returns fields in whatever order the database yields them, since the query has no ORDER BY,
     * and an unknown page gives an empty list. The finally block runs after the return value is
     * chosen, closing the statement and result set before the caller receives the list.
     */
    public static ArrayList<Field> getByPageId(Database database, long pageId)
            throws SQLException {
        ArrayList<Field> list = new ArrayList<>();
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            statement =
                    database.connection.prepareStatement("SELECT * from field WHERE page_id = ?");
            statement.setLong(1, pageId);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                list.add(getFromQuery(resultSet));
            }
            return list;
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ignored) {
                }
            }
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Reads the current row without advancing the cursor. For an unknown number forNumber returns
     * null, and that falls back to the kNone value that is also the builder default, so a Field
     * never holds a null enum; a NULL column reads as 0 through getInt.
     */
    public static Field getFromQuery(ResultSet resultSet) throws SQLException {
        FieldBuilder builder = new FieldBuilder();
        builder.pageId = resultSet.getLong("page_id");
        builder.fieldIndex = resultSet.getInt("field_index");
        builder.height = resultSet.getInt("height");
        builder.width = resultSet.getInt("width");
        Metric metric = Metric.forNumber(resultSet.getInt("metric"));
        if (metric == null) {
            metric = Metric.kMetricNone;
        }
        builder.metric = metric;
        Span span = Span.forNumber(resultSet.getInt("span"));
        if (span == null) {
            span = Span.kSpanNone;
        }
        builder.span = span;
        Operation operation = Operation.forNumber(resultSet.getInt("operation"));
        if (operation == null) {
            operation = Operation.kOperationNone;
        }
        builder.operation = operation;
        return new Field(builder);
    }

    /**
     * Checks all seven fields under an exact class match; enums compare by identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && Field.class == obj.getClass()) {
            Field field = (Field) obj;
            if (this.pageId == field.pageId && this.fieldIndex == field.fieldIndex && this.height == field.height && this.width == field.width && this.metric == field.metric && this.span == field.span && this.operation == field.operation) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Hashes the same seven fields that equals compares, boxing the primitives for Objects.hash,
     * so equal fields always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{Long.valueOf(this.pageId), Integer.valueOf(this.fieldIndex), Integer.valueOf(this.height), Integer.valueOf(this.width), this.metric, this.span, this.operation});
    }
}
