/*
 * Reads a profile's pages from the page table, each with its Field list loaded by page id.
 * getByProfileId runs one query for the pages and then one Field.getByPageId call per row, so a
 * profile with three pages costs four queries. Hand-built pages go through PageBuilder and keep
 * that builder's field list.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

public class Page {

    public long id;
    public boolean active;
    public int pageIndex;
    public String profileId;
    public ArrayList<Field> fields;

    /**
     * Returns an empty list when the profile has no pages. The pages come back in the query's row
     * order; nothing here sorts them by pageIndex.
     */
    static public ArrayList<Page> getByProfileId(Database database, String profileId) throws SQLException {
        ArrayList<Page> pages = new ArrayList<>();
        PreparedStatement statement = null;
        try {
            statement = database.connection.prepareStatement(
                    "SELECT * from page WHERE profile_id = ?"
            );
            statement.setString(1, profileId);

            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                Page page = getFromQuery(rs);
                // getFromQuery leaves fields as the builder's empty list, and this line replaces
                // it with the page's stored fields. The lookup runs while the outer result set is
                // still being iterated.
                page.fields = Field.getByPageId(database, page.id);
                pages.add(page);
            }
        } finally {
            try { if (statement != null) statement.close(); }
            catch (SQLException e) {}
        }

        return pages;
    }

    static public Page getFromQuery(ResultSet rs)
            throws SQLException {
        PageBuilder builder = new PageBuilder();
        builder.id = rs.getLong("id");
        builder.active = rs.getBoolean("active");
        builder.pageIndex = rs.getInt("page_index");
        builder.profileId = rs.getString("profile_id");
        return new Page(builder);
    }

    static public final class PageBuilder {
        public long id; // 0
        public boolean active; // false
        public int pageIndex; // 0
        public String profileId; // ""
        public ArrayList<Field> fields;
        /**
         * The defaults give id 0, inactive, index 0, an empty profile id and an empty, non-null
         * field list. profileId has no setter and is set through its public field.
         */
        public PageBuilder() {
            id = 0;
            active = false;
            pageIndex = 0;
            profileId = "";
            fields = new ArrayList<>();
        }

        public PageBuilder setId(long id) {
            this.id = id;
            return this;
        }

        public PageBuilder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public PageBuilder setIndex(int pageIndex) {
            this.pageIndex = pageIndex;
            return this;
        }

        public PageBuilder addField(Field field) {
            this.fields.add(field);
            return this;
        }

        public Page build() {
            return new Page(this);
        }
    }

    /**
     * The page keeps the builder's list itself, not a copy, so addField calls on the builder after
     * build also change the page.
     */
    private Page(PageBuilder builder) {
        this.id = builder.id;
        this.active = builder.active;
        this.pageIndex = builder.pageIndex;
        this.profileId = builder.profileId;
        this.fields = builder.fields;
    }

    /**
     * Any call throws AssertionError, so pages come only from PageBuilder or getFromQuery.
     */
    public Page() {
        throw new AssertionError();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        final Page that = (Page) object;
        return id == that.id
                && active == that.active
                && pageIndex == that.pageIndex
                && profileId.equals(that.profileId)
                && fields.equals(that.fields);
    }

    /**
     * fields is compared in equals but left out of the hash; equal pages still hash equally.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, active, pageIndex, profileId);
    }
}
