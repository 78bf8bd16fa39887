/*
 * Maps a profile between an in-memory object built through the nested ProfileBuilder and the
 * SQLite tables profile, page, field, profile_ant_sensor and profile_ble_sensor. Reading runs
 * getModelById, then getFromQuery for the scalar columns, then addForeignMembers for the pages and
 * for the sensors reached through the two join tables, deleting join rows whose sensor no longer
 * exists. Writing runs through save, which calls the inherited save and, only when that returns
 * true, rebuilds the profile's pages, fields and sensor links. insert picks its column list from
 * the database version code, so a lower version code writes fewer columns.
 */
package com.drabetec.dash2.database.model;

import com.drabetec.dash2.database.Database;
import com.drabetec.dash2.database.DoesNotExistException;
import com.drabetec.dash2.protobuf.Model.ActivityType;
import com.drabetec.dash2.protobuf.Model.Backlight;
import com.drabetec.dash2.protobuf.Model.BacklightLevel;
import com.drabetec.dash2.protobuf.Model.CadencePreference;
import com.drabetec.dash2.protobuf.Model.MovementPreference;
import com.drabetec.dash2.protobuf.Model.Orientation;
import com.drabetec.dash2.protobuf.Model.PCZeros;
import com.drabetec.dash2.protobuf.Model.PowerMode;
import com.drabetec.dash2.protobuf.Model.PowerPreference;
import com.drabetec.dash2.protobuf.Model.Recording;
import com.drabetec.dash2.protobuf.Model.ScreenMode;
import com.drabetec.dash2.protobuf.Model.ZoneFieldColor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Holds one profile row's settings plus the pages and sensors attached to it; all fields are
 * public and addForeignMembers replaces pages, antSensors and bleSensors after construction, so an
 * instance keeps changing after build.
 */
public class Profile extends Model<Profile> {
    public String name;
    public boolean active;
    public boolean smart;

    public Backlight backlight;
    public BacklightLevel backlightLevel;
    public Recording recording;
    public PCZeros pcZeros;
    public Orientation orientation;
    public CadencePreference cadencePreference;
    public PowerPreference powerPreference;
    public MovementPreference movementPreference;
    public ActivityType activityType;
    public ScreenMode screenMode;
    public ZoneFieldColor zoneFieldColor;
    public PowerMode powerMode;
    /**
     * Filled by addForeignMembers when read from the database; save writes each page with its
     * fields and, for a page whose id is 0, stores the new row id back into that Page.
     */
    public ArrayList<Page> pages;
    public ArrayList<AntSensor> antSensors;
    public ArrayList<BleSensor> bleSensors;
    /**
     * save uses these only when the matching object list is empty; addForeignMembers never fills
     * them, so a profile loaded from the database keeps whatever the builder held, by default an
     * empty list.
     */
    public ArrayList<String> antSensorIds;
    public ArrayList<String> bleSensorIds;
    /**
     * Written to the autolap_trigger column only when the database version code is above 43; on
     * lower versions insert leaves it out.
     */
    public int autolapTrigger;


    /**
     * Assigns the builder's list references directly, so the Profile and its builder share the
     * same five ArrayLists; two profiles built from one builder share their page and sensor lists.
     */
    private Profile(ProfileBuilder builder) {
        super(builder);
        this.name = builder.name;
        this.active = builder.active;
        this.smart = builder.smart;
        this.backlight = builder.backlight;
        this.backlightLevel = builder.backlightLevel;
        this.recording = builder.recording;
        this.pcZeros = builder.pcZeros;
        this.orientation = builder.orientation;
        this.cadencePreference = builder.cadencePreference;
        this.powerPreference = builder.powerPreference;
        this.movementPreference = builder.movementPreference;
        this.activityType = builder.activityType;
        this.screenMode = builder.screenMode;
        this.zoneFieldColor = builder.zoneFieldColor;
        this.powerMode = builder.powerMode;
        this.pages = builder.pages;
        this.antSensors = builder.antSensors;
        this.bleSensors = builder.bleSensors;
        this.antSensorIds = builder.antSensorIds;
        this.bleSensorIds = builder.bleSensorIds;
        this.autolapTrigger = builder.autolapTrigger;
    }

    /**
     * Loads related rows for this.id: pages through Page.getByProfileId, then ANT and BLE sensors
     * through their join tables. A join row whose sensor lookup throws DoesNotExistException is
     * deleted on the spot and skipped, so this read path can change the database. Any other
     * SQLException propagates after the open statement is closed, leaving the sensor list being
     * built unassigned, because each list is stored only after its loop finishes.
     */
    public void addForeignMembers(Database db) throws SQLException {
        this.pages = Page.getByProfileId(db, this.id);

        /* Ant Sensors */
        ArrayList<AntSensor> sensors = new ArrayList<>();
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            // Each join row yields one sensor lookup; with two links where one sensor was deleted,
            // the list ends with one sensor and the stale join row is removed.
            statement = db.connection.prepareStatement("SELECT * from profile_ant_sensor WHERE profile_id = ?");
            statement.setString(1, this.id);
            result = statement.executeQuery();
            while (result.next()) {
                ProfileAntSensor join = ProfileAntSensor.getFromQuery(result);
                try {
                    sensors.add(AntSensor.getById(db, join.antSensorId));
                } catch (DoesNotExistException e) {
                    /* Remove the link to a sensor that no longer exists */
                    PreparedStatement deleteStatement = null;
                    try {
                        // The row-value comparison matches both columns, so only this one
                        // profile-sensor link is removed, not this profile's other links or other
                        // profiles' links to the same sensor id.
                        deleteStatement = db.connection.prepareStatement(
                            "DELETE FROM profile_ant_sensor WHERE (profile_id, ant_sensor_id) == (? , ?);");
                        deleteStatement.setString(1, join.profileId);
                        deleteStatement.setString(2, join.antSensorId);
                        deleteStatement.execute();
                    } finally {
                        if (deleteStatement != null) {
                            try { deleteStatement.close(); } catch (SQLException e1) { }
                        }
                    }
                }
            }
        } finally {
            // Close errors are swallowed so cleanup in this finally never replaces an exception
            // already thrown from the try block.
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) { }
            }
            if (result != null) {
                try { result.close(); } catch (SQLException e) { }
            }
        }
        this.antSensors = sensors;

        /* Ble Sensors */
        ArrayList<BleSensor> bleSensorList = new ArrayList<>();
        // The locals are reused for the BLE pass; resetting them to null keeps this pass's finally
        // from closing the already closed ANT statement and result set again if prepareStatement
        // throws.
        statement = null;
        result = null;
        try {
            statement = db.connection.prepareStatement("SELECT * from profile_ble_sensor WHERE profile_id = ?");
            statement.setString(1, this.id);
            result = statement.executeQuery();
            while (result.next()) {
                // Same pruning as the ANT pass, keyed on ble_sensor_id instead.
                ProfileBleSensor join = ProfileBleSensor.getFromQuery(result);
                try {
                    bleSensorList.add(BleSensor.getById(db, join.bleSensorId));
                } catch (DoesNotExistException e) {
                    /* Remove the link to a sensor that no longer exists */
                    PreparedStatement deleteStatement = null;
                    try {
                        deleteStatement = db.connection.prepareStatement(
                            "DELETE FROM profile_ble_sensor WHERE (profile_id, ble_sensor_id) == (? , ?);");
                        deleteStatement.setString(1, join.profileId);
                        deleteStatement.setString(2, join.bleSensorId);
                        deleteStatement.execute();
                    } finally {
                        if (deleteStatement != null) {
                            try { deleteStatement.close(); } catch (SQLException e1) { }
                        }
                    }
                }
            }
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) { }
            }
            if (result != null) {
                try { result.close(); } catch (SQLException e) { }
            }
        }
        this.bleSensors = bleSensorList;
    }

    /**
     * Looks up one profile row by id and returns a new, fully loaded Profile, or throws
     * DoesNotExistException when no row matches; the receiver's own fields are not used.
     */
    @Override
    public Model<Profile> getModelById(Database db, String id) throws SQLException, DoesNotExistException {
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            statement = db.connection.prepareStatement("SELECT * from "+
                "profile WHERE id = ?");
            statement.setString(1, id);
            result = statement.executeQuery();
            // Only the first matching row is read.
            if (result.next()) {
                Profile profile = Profile.getFromQuery(db, result);
                // Callers get pages and sensors without a second call, but this step may also
                // delete dangling sensor links.
                profile.addForeignMembers(db);
                return profile;
            } else {
                throw new DoesNotExistException("No " + Profile.class.getSimpleName() + " for id: " + id);
            }
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) { }
            }
            if (result != null) {
                try { result.close(); } catch (SQLException e) { }
            }
        }

    }

    /**
     * Builds a Profile from the current row of result without moving the cursor, so the caller
     * must have called next() first; pages and sensors are not loaded here, getModelById adds them
     * afterwards.
     */
    public static Profile getFromQuery(Database db, ResultSet result) throws SQLException {
        Profile.ProfileBuilder builder = new Profile.ProfileBuilder()
            .setId(result.getString("id"));
        builder.name = result.getString("name");
        builder.active = result.getBoolean("active");
        /* Unknown enum values fall back to the unset sentinel */
        builder.backlight = Backlight.forNumber(result.getInt("backlight"));
        if (builder.backlight == null) {
            builder.backlight = Backlight.BL_SENTINEL_UNSET;
        }
        builder.backlightLevel = BacklightLevel.forNumber(result.getInt("backlight_level"));
        if (builder.backlightLevel == null) {
            builder.backlightLevel = BacklightLevel.BLL_SENTINEL_UNSET;
        }
        builder.recording = Recording.forNumber(result.getInt("recording"));
        if (builder.recording == null) {
            builder.recording = Recording.RECORDING_SENTINEL_UNSET;
        }
        builder.pcZeros = PCZeros.forNumber(result.getInt("pc_zeros"));
        if (builder.pcZeros == null) {
            builder.pcZeros = PCZeros.PC_SENTINEL_UNSET;
        }
        builder.orientation = Orientation.forNumber(result.getInt("orientation"));
        if (builder.orientation == null) {
            builder.orientation = Orientation.ORIENTATION_SENTINEL_UNSET;
        }
        builder.cadencePreference = CadencePreference.forNumber(result.getInt("cadence_preference"));
        if (builder.cadencePreference == null) {
            builder.cadencePreference = CadencePreference.CP_SENTINEL_UNSET;
        }
        builder.powerPreference = PowerPreference.forNumber(result.getInt("power_preference"));
        if (builder.powerPreference == null) {
            builder.powerPreference = PowerPreference.PP_SENTINEL_UNSET;
        }
        builder.screenMode = ScreenMode.forNumber(result.getInt("screen_mode"));
        if (builder.screenMode == null) {
            builder.screenMode = ScreenMode.SM_SENTINEL_UNSET;
        }
        builder.zoneFieldColor = ZoneFieldColor.forNumber(result.getInt("zone_field_color"));
        if (builder.zoneFieldColor == null) {
            builder.zoneFieldColor = ZoneFieldColor.ZFC_SENTINEL_UNSET;
        }
        builder.powerMode = PowerMode.forNumber(result.getInt("power_mode"));
        if (builder.powerMode == null) {
            builder.powerMode = PowerMode.PM_SENTINEL_UNSET;
        }
        builder.setCreatedAt(result.getLong("created_at"))
            .setUpdatedAt(result.getLong("updated_at"))
            .setDeleted(result.getBoolean("deleted"))
            .setSeq(result.getLong("seq"));
        // Read in the order the insert branches add these columns (movement_preference above
        // version 39, smart above 41, activity_type above 42, autolap_trigger above 43). A missing
        // column throws and ends the block there: on a table with smart but no activity_type,
        // movementPreference and smart are read while activityType and autolapTrigger keep the
        // builder defaults OUTDOOR_BIKE and 0.
        try{
          builder.movementPreference = MovementPreference.forNumber(result.getInt("movement_preference"));
          builder.smart = result.getBoolean("smart");
          builder.activityType = ActivityType.forNumber(result.getInt("activity_type"));
          builder.autolapTrigger = result.getInt("autolap_trigger"); }
        catch(Exception e){
          // columns from newer schema versions may be missing
        }

        return builder.build();
    }

    /**
     * Deletes only the profile row with this id; this method leaves its pages, fields and sensor
     * join rows in their tables.
     */
    @Override
    public void purge(Database db) throws SQLException {
        PreparedStatement statement = null;
        try {
            statement = db.connection.prepareStatement(
                "DELETE FROM profile " +
                "WHERE id == ?");
            statement.setString(1, this.id);
            statement.execute();
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) { }
            }
        }
    }

    /**
     * Writes this profile's scalar columns with INSERT OR REPLACE, choosing the column list from
     * db.getVersionCode(). Every enum field written must be non-null, since getNumber is called on
     * each.
     */
    @Override
    public void insert(Database db) throws SQLException {
        PreparedStatement statement = null;
         try {
             // Branches run from highest threshold to lowest and the first one passed wins;
             // version 43 fails the first test, because 43 > 43 is false, and takes the 20-column
             // branch without autolap_trigger.
             int databaseVersion = db.getVersionCode();
             // Version 44 and up: all 21 columns.
             if (databaseVersion > 43) {
                statement = db.connection.prepareStatement(
                   "INSERT OR REPLACE INTO profile "+
                   "(id, name,"+
                   "active,backlight,"+
                   "backlight_level,recording,"+
                   "pc_zeros,orientation,"+
                   "cadence_preference,"+
                   "power_preference,"+
                   "screen_mode,"+
                   "zone_field_color,"+
                   "power_mode,"+
                   "created_at, updated_at, deleted, seq, "+
                   "movement_preference, "+
                   "smart, "+
                   "activity_type,"+
                   "autolap_trigger"+
                   ") VALUES (?, ?, "+
                   "?, ?, "+
                   "?, ?, "+
                   "?, ?, ?, ?,"+
                   "?, ?, "+
                   "?, ?, ?, ?, ?, "+
                   "?, ?, ?, "+
                   "?);");
                // Parameter indexes follow the column list above; adding a column means one more
                // name, one more placeholder and one setter with the next index, all in the same
                // position.
                statement.setString(1, this.id);
                statement.setString(2, this.name);
                statement.setBoolean(3, this.active);
                statement.setInt(4, this.backlight.getNumber());
                statement.setInt(5, this.backlightLevel.getNumber());
                statement.setInt(6, this.recording.getNumber());
                statement.setInt(7, this.pcZeros.getNumber());
                statement.setInt(8, this.orientation.getNumber());
                statement.setInt(9, this.cadencePreference.getNumber());
                statement.setInt(10, this.powerPreference.getNumber());
                statement.setInt(11, this.screenMode.getNumber());
                statement.setInt(12, this.zoneFieldColor.getNumber());
                statement.setInt(13, this.powerMode.getNumber());
                statement.setLong(14, this.createdAt);
                statement.setLong(15, this.updatedAt);
                statement.setBoolean(16, this.deleted);
                statement.setLong(17, this.seq);
                statement.setInt(18, this.movementPreference.getNumber());
                statement.setBoolean(19, this.smart);
                statement.setInt(20, this.activityType.getNumber());
                statement.setInt(21, this.autolapTrigger);
             } else if (databaseVersion > 42) {
                statement = db.connection.prepareStatement(
                   "INSERT OR REPLACE INTO profile "+
                   "(id, name,"+
                   "active,backlight,"+
                   "backlight_level,recording,"+
                   "pc_zeros,orientation,"+
                   "cadence_preference,"+
                   "power_preference,"+
                   "screen_mode,"+
                   "zone_field_color,"+
                   "power_mode,"+
                   "created_at, updated_at, deleted, seq, "+
                   "movement_preference, "+
                   "smart, "+
                   "activity_type) VALUES (?, ?, "+
                   "?, ?, "+
                   "?, ?, "+
                   "?, ?, ?, ?,"+
                   "?, ?, "+
                   "?, ?, ?, ?, ?, "+
                   "?, ?, ?);");
                statement.setString(1, this.id);
                statement.setString(2, this.name);
                statement.setBoolean(3, this.active);
                statement.setInt(4, this.backlight.getNumber());
                statement.setInt(5, this.backlightLevel.getNumber());
                statement.setInt(6, this.recording.getNumber());
                statement.setInt(7, this.pcZeros.getNumber());
                statement.setInt(8, this.orientation.getNumber());
                statement.setInt(9, this.cadencePreference.getNumber());
                statement.setInt(10, this.powerPreference.getNumber());
                statement.setInt(11, this.screenMode.getNumber());
                statement.setInt(12, this.zoneFieldColor.getNumber());
                statement.setInt(13, this.powerMode.getNumber());
                statement.setLong(14, this.createdAt);
                statement.setLong(15, this.updatedAt);
                statement.setBoolean(16, this.deleted);
                statement.setLong(17, this.seq);
                statement.setInt(18, this.movementPreference.getNumber());
                statement.setBoolean(19, this.smart);
                statement.setInt(20, this.activityType.getNumber());
             } else if (databaseVersion > 41) {
                statement = db.connection.prepareStatement(
                   "INSERT OR REPLACE INTO profile "+
                   "(id, name,"+
                   "active,backlight,"+
                   "backlight_level,recording,"+
                   "pc_zeros,orientation,"+
                   "cadence_preference,"+
                   "power_preference,"+
                   "screen_mode,"+
                   "zone_field_color,"+
                   "power_mode,"+
                   "created_at, updated_at, deleted, seq, "+
                   "movement_preference, "+
                   "smart) VALUES (?, ?, "+
                   "?, ?, "+
                   "?, ?, "+
                   "?, ?, ?, ?,"+
                   "?, ?, "+
                   "?, ?, ?, ?, ?, "+
                   "?, ?);");
                statement.setString(1, this.id);
                statement.setString(2, this.name);
                statement.setBoolean(3, this.active);
                statement.setInt(4, this.backlight.getNumber());
                statement.setInt(5, this.backlightLevel.getNumber());
                statement.setInt(6, this.recording.getNumber());
                statement.setInt(7, this.pcZeros.getNumber());
                statement.setInt(8, this.orientation.getNumber());
                statement.setInt(9, this.cadencePreference.getNumber());
                statement.setInt(10, this.powerPreference.getNumber());
                statement.setInt(11, this.screenMode.getNumber());
                statement.setInt(12, this.zoneFieldColor.getNumber());
                statement.setInt(13, this.powerMode.getNumber());
                statement.setLong(14, this.createdAt);
                statement.setLong(15, this.updatedAt);
                statement.setBoolean(16, this.deleted);
                statement.setLong(17, this.seq);
                statement.setInt(18, this.movementPreference.getNumber());
                statement.setBoolean(19, this.smart);
             } else if (databaseVersion > 39) {
                statement = db.connection.prepareStatement(
                   "INSERT OR REPLACE INTO profile "+
                   "(id, name,"+
                   "active,backlight,"+
                   "backlight_level,recording,"+
                   "pc_zeros,orientation,"+
                   "cadence_preference,"+
                   "power_preference,"+
                   "screen_mode,"+
                   "zone_field_color,"+
                   "power_mode,"+
                   "created_at, updated_at, deleted, seq, "+
                   "movement_preference) "+
                   "VALUES (?, ?, "+
                   "?, ?, "+
                   "?, ?, "+
                   "?, ?, ?, ?,"+
                   "?, ?, "+
                   "?, ?, ?, ?, ?, "+
                   "?);");
                statement.setString(1, this.id);
                statement.setString(2, this.name);
                statement.setBoolean(3, this.active);
                statement.setInt(4, this.backlight.getNumber());
                statement.setInt(5, this.backlightLevel.getNumber());
                statement.setInt(6, this.recording.getNumber());
                statement.setInt(7, this.pcZeros.getNumber());
                statement.setInt(8, this.orientation.getNumber());
                statement.setInt(9, this.cadencePreference.getNumber());
                statement.setInt(10, this.powerPreference.getNumber());
                statement.setInt(11, this.screenMode.getNumber());
                statement.setInt(12, this.zoneFieldColor.getNumber());
                statement.setInt(13, this.powerMode.getNumber());
                statement.setLong(14, this.createdAt);
                statement.setLong(15, this.updatedAt);
                statement.setBoolean(16, this.deleted);
                statement.setLong(17, this.seq);
                statement.setInt(18, this.movementPreference.getNumber());
             } else {
                statement = db.connection.prepareStatement(
                   "INSERT OR REPLACE INTO profile "+
                   "(id, name,"+
                   "active,backlight,"+
                   "backlight_level,recording,"+
                   "pc_zeros,orientation,"+
                   "cadence_preference,"+
                   "power_preference,"+
                   "screen_mode,"+
                   "zone_field_color,"+
                   "power_mode,"+
                   "created_at, updated_at, deleted, seq) "+
                   "VALUES (?, ?, "+
                   "?, ?, "+
                   "?, ?, "+
                   "?, ?, ?, ?,"+
                   "?, ?, "+
                   "?, ?, ?, ?, ?);");
                 statement.setString(1, this.id);
                 statement.setString(2, this.name);
                 statement.setBoolean(3, this.active);
                 statement.setInt(4, this.backlight.getNumber());
                 statement.setInt(5, this.backlightLevel.getNumber());
                 statement.setInt(6, this.recording.getNumber());
                 statement.setInt(7, this.pcZeros.getNumber());
                 statement.setInt(8, this.orientation.getNumber());
                 statement.setInt(9, this.cadencePreference.getNumber());
                 statement.setInt(10, this.powerPreference.getNumber());
                 statement.setInt(11, this.screenMode.getNumber());
                 statement.setInt(12, this.zoneFieldColor.getNumber());
                 statement.setInt(13, this.powerMode.getNumber());
                 statement.setLong(14, this.createdAt);
                 statement.setLong(15, this.updatedAt);
                 statement.setBoolean(16, this.deleted);
                 statement.setLong(17, this.seq);
               }
            // Runs whichever statement the branch prepared; with OR REPLACE, SQLite deletes any
            // row that conflicts on a unique constraint before inserting, so re-saving an existing
            // key overwrites that row.
            statement.execute();
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) { }
            }
        }
    }

    /*
     * Inserts a profile, its pages and their fields, and sensors
     */
    @Override
    public boolean save(Database db, boolean purgeInProgress, boolean useSeqForCondition) throws SQLException {
        // The inherited save decides whether this profile is written; its result gates everything
        // below and is also this method's return value, so when it is false, pages, fields and
        // sensor links stay as they were.
        boolean inserted = super.save(db, purgeInProgress, useSeqForCondition);
        if (inserted) {

			/* Pages */
			ArrayList<Page> pages = Page.getByProfileId(db, this.id);
			// Every page currently stored for this profile is deleted, fields first, before
			// this.pages is written back, so a page dropped from the list disappears and every
			// kept page is recreated.
			for (Page page : pages) {
				PreparedStatement statement = null;
				// Fields are removed before their page row, which is then deleted by its id.
				Field.deleteByPageId(db, page.id);
				try {
					statement = db.connection.prepareStatement("DELETE FROM page WHERE id = ?");
					statement.setLong(1, page.id);
					statement.execute();
				} finally {
					if (statement != null) {
						try {
							statement.close();
						} catch (SQLException e) {
						}
					}
				}
			}
            // For a deleted profile the pages stay removed and nothing is reinserted.
            if( ! this.deleted){
                for (Page page : this.pages) {
    				PreparedStatement statement = null;
    				ResultSet result = null;
    				try {
    					// Page id 0 marks a new page: the id column is left out so SQLite assigns
    					// one. A nonzero id is written explicitly, so that page keeps its id
    					// across saves.
    					if (page.id == 0) {
                            statement = db.connection.prepareStatement(
                              "INSERT OR REPLACE INTO page (active,page_index, profile_id) VALUES (?, ?, ?);");
                          } else {
                            statement = db.connection.prepareStatement(
                              "INSERT OR REPLACE INTO page (id, active,page_index, profile_id) VALUES (?, ?, ?, ?);");
                              statement.setLong(1, page.id);
                              statement.setBoolean(2, page.active);
                              statement.setInt(3, page.pageIndex);
                              statement.setString(4, page.profileId);
                              statement.execute();
      						  result = null;
                          }
                        // New-page path: bind and run the insert, then fetch the id SQLite
                        // assigned.
                        if(page.id == 0)
                          {
                            statement.setBoolean(1, page.active);
                            statement.setInt(2, page.pageIndex);
                            statement.setString(3, page.profileId);
                            statement.execute();
                            statement.close();
                            // read back the row id assigned to the new page
                            statement = db.connection.prepareStatement("SELECT last_insert_rowid()");
                            statement.executeQuery();
                            // In SQLite last_insert_rowid() is tracked per connection, so this
                            // relies on no other insert running on db.connection between the page
                            // insert and this query.
                            result = statement.executeQuery();
                            while (result.next()) {
                              long id = result.getLong(1);
                              // The id is written into the Page object itself, so the caller's
                              // list now carries database ids and a later save takes the
                              // explicit-id path.
                              page.id = id;
                            }

                          }
    				} finally {
    					if (statement != null) {
    						try {
    							statement.close();
    						} catch (SQLException e) {
    						}
    					}
                        try {
                            if(result != null){result.close(); }
                        } catch (SQLException e) {
                        }
    				}
                    // Clears any fields stored under this page id before inserting the current
                    // ones, so the page ends with exactly the entries of page.fields.
                    Field.deleteByPageId(db, page.id);
    				for (Field field : page.fields) {

    					/* Fields */
    					PreparedStatement fieldStatement = null;
    					// Each field points at its page's id, which for a new page is the one just
    					// read back.
    					field.pageId = page.id;
    					try {
    						// metric, span and operation must be non-null, since getNumber is
    						// called on each.
    						fieldStatement = db.connection.prepareStatement("INSERT OR REPLACE INTO field " +
    								"(page_id, field_index,height, width, metric, span, operation) " +
    								"VALUES (?, ?, ?, ?, ?, ?, ?);");
    						fieldStatement.setLong(1, field.pageId);
    						fieldStatement.setInt(2, field.fieldIndex);
                            fieldStatement.setInt(3, field.height);
                            fieldStatement.setInt(4, field.width);
    						fieldStatement.setInt(5, field.metric.getNumber());
    						fieldStatement.setInt(6, field.span.getNumber());
    						fieldStatement.setInt(7, field.operation.getNumber());
    						fieldStatement.execute();
    					} finally {
    						if (fieldStatement != null) {
    							try {
    								fieldStatement.close();
    							} catch (SQLException e) {
    							}
    						}
    					}

    				}
                }
            }

			/* Ant Sensors */
			PreparedStatement statement = null;
			// Every ANT link of this profile is removed first, so afterwards the links are exactly
			// those written below.
			try {
				statement = db.connection.prepareStatement("DELETE FROM profile_ant_sensor " +
						"WHERE profile_id = ?");
				statement.setString(1, this.id);
				statement.execute();
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
					}
				}
			}
            // A deleted profile ends with no ANT links.
            if( ! this.deleted){
    			// Sensor objects take precedence and antSensorIds is ignored whenever antSensors
    			// has entries; with antSensors empty and antSensorIds holding two ids, two join
    			// rows are written and no sensor rows.
    			if (!this.antSensors.isEmpty()) {
    				/* Insert the sensor objects */
    				for (AntSensor antSensor : this.antSensors) {
    					// Each sensor row is written before its link, and the link records that
    					// sensor's type.
    					antSensor.insert(db);
    					ProfileAntSensor.ProfileAntSensorBuilder join = new ProfileAntSensor.ProfileAntSensorBuilder();
    					join.profileId = this.id;
    					join.antSensorId = antSensor.id;
    					join.sensorType = antSensor.type;
    					join.build().insert(db);
    				}
    			} else {
    				/* Insert the ids if only ids were passed */
    				for (String id : this.antSensorIds) {
    					// Links built from bare ids leave sensorType at the join builder's
    					// default.
    					ProfileAntSensor.ProfileAntSensorBuilder join = new ProfileAntSensor.ProfileAntSensorBuilder();
    					join.profileId = this.id;
    					join.antSensorId = id;
    					join.build().insert(db);
    				}
    			}
            }

			/* Ble Sensors */
			statement = null;
			try {
				// BLE links follow the same delete-then-rewrite steps as ANT links, including the
				// deleted-profile and ids-only cases.
				statement = db.connection.prepareStatement("DELETE FROM profile_ble_sensor " +
						"WHERE profile_id = ?");
				statement.setString(1, this.id);
				statement.execute();
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
					}
				}
			}
            if( ! this.deleted){
    			if (!this.bleSensors.isEmpty()) {
    				/* Insert the sensor objects */
    				for (BleSensor bleSensor : this.bleSensors) {
    					bleSensor.insert(db);
    					ProfileBleSensor.ProfileBleSensorBuilder join = new ProfileBleSensor.ProfileBleSensorBuilder();
    					join.profileId = this.id;
    					join.bleSensorId = bleSensor.id;
    					// For BLE links the sensorType comes from the sensor's gattProfile.
    					join.sensorType = bleSensor.gattProfile;
    					join.build().insert(db);
    				}
    			} else {
    				/* Insert the ids if only ids were passed */
    				for (String id : this.bleSensorIds) {
    					ProfileBleSensor.ProfileBleSensorBuilder join = new ProfileBleSensor.ProfileBleSensorBuilder();
    					join.profileId = this.id;
    					join.bleSensorId = id;
    					join.build().insert(db);
    				}
    			}
            }
        }

        return inserted;
    }

	/**
	 * Equal only when both objects are exactly Profile, not a subclass, and match on id,
	 * createdAt, updatedAt, deleted, active, name and the settings listed below; pages, sensors,
	 * seq and the remaining settings take no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || !Profile.class.equals(obj.getClass())) {
			return false;
		} else {
			Profile compProfile = (Profile) obj;
			// name goes through Objects.equals so null names compare cleanly; enum fields are
			// compared by identity, which is exact for enum constants.
			return this.id.equals(compProfile.id) &&
					this.createdAt == compProfile.createdAt &&
					this.updatedAt == compProfile.updatedAt &&
					this.deleted == compProfile.deleted &&
					this.active == compProfile.active &&
					Objects.equals(this.name, compProfile.name) &&
					this.backlight == compProfile.backlight &&
					this.backlightLevel == compProfile.backlightLevel &&
					this.recording == compProfile.recording &&
					this.pcZeros == compProfile.pcZeros &&
					this.orientation == compProfile.orientation &&
					this.cadencePreference == compProfile.cadencePreference &&
					this.screenMode == compProfile.screenMode &&
					this.zoneFieldColor == compProfile.zoneFieldColor &&
					this.smart == compProfile.smart;
		}
	}

	/**
	 * Hashes only values that equals also compares, so equal profiles always hash alike; id and
	 * timestamps are left out, so profiles with the same settings get the same hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(this.name, this.active, this.backlight, this.backlightLevel,
				this.recording, this.pcZeros, this.orientation, this.cadencePreference,
				this.screenMode, this.zoneFieldColor);
	}

    /**
     * Collects values before a Profile is built; fields are public so getFromQuery assigns them
     * directly, and each setter returns the builder for chaining.
     */
    public static final class ProfileBuilder extends Builder<ProfileBuilder> {
        /**
         * These defaults apply to a new profile and to the newer columns that getFromQuery fails
         * to read.
         */
        public String name = "";
        public boolean active = false;
        public boolean smart = false;

        public Backlight backlight = Backlight.BL_ON;
        public BacklightLevel backlightLevel = BacklightLevel.PERCENT_70;
        public Recording recording = Recording.CONTINUOUS;
        public PCZeros pcZeros = PCZeros.INCLUDE;
        public Orientation orientation = Orientation.LANDSCAPE;
        public CadencePreference cadencePreference = CadencePreference.CP_POWER;
        public PowerPreference powerPreference = PowerPreference.PP_POWER;
        public MovementPreference movementPreference = MovementPreference.MP_GPS;
        public ActivityType activityType = ActivityType.OUTDOOR_BIKE;
        public ScreenMode screenMode = ScreenMode.DAY;
        public ZoneFieldColor zoneFieldColor = ZoneFieldColor.ZFC_OFF;
        public PowerMode powerMode = PowerMode.PM_PERFORMANCE;
        /**
         * Fresh empty lists for each builder; build hands these same instances to the Profile.
         */
        public ArrayList<Page> pages = new ArrayList<>();
        public ArrayList<AntSensor> antSensors = new ArrayList<>();
        public ArrayList<BleSensor> bleSensors = new ArrayList<>();
        public ArrayList<String> antSensorIds = new ArrayList<>();
        public ArrayList<String> bleSensorIds = new ArrayList<>();
        public int autolapTrigger = 0;

        public ProfileBuilder() {
            super(ProfileBuilder.class);
        }

        public Profile build() {
            return new Profile(this);
        }

        public ProfileBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ProfileBuilder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public ProfileBuilder setSmart(boolean smart) {
            this.smart = smart;
            return this;
        }

        public ProfileBuilder setBacklight(Backlight backlight) {
            this.backlight = backlight;
            return this;
        }

        public ProfileBuilder setBacklightLevel(BacklightLevel backlightLevel) {
            this.backlightLevel = backlightLevel;
            return this;
        }

        public ProfileBuilder setRecording(Recording recording) {
            this.recording = recording;
            return this;
        }

        public ProfileBuilder setPcZeros(PCZeros pcZeros) {
            this.pcZeros = pcZeros;
            return this;
        }

        public ProfileBuilder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public ProfileBuilder setCadencePreference(CadencePreference cadencePreference) {
            this.cadencePreference = cadencePreference;
            return this;
        }

        public ProfileBuilder setPowerPreference(PowerPreference powerPreference) {
            this.powerPreference = powerPreference;
            return this;
        }

        public ProfileBuilder setMovementPreference(MovementPreference movementPreference) {
            this.movementPreference = movementPreference;
            return this;
        }

        public ProfileBuilder setActivityType(ActivityType activityType) {
            this.activityType = activityType;
            return this;
        }

        public ProfileBuilder setScreenMode(ScreenMode screenMode) {
            this.screenMode = screenMode;
            return this;
        }

        public ProfileBuilder setZoneFieldColor(ZoneFieldColor zoneFieldColor) {
            this.zoneFieldColor = zoneFieldColor;
            return this;
        }

        public ProfileBuilder setPowerMode(PowerMode powerMode) {
            this.powerMode = powerMode;
            return this;
        }

        public ProfileBuilder setAutolapTrigger(int autolapTrigger) {
            this.autolapTrigger = autolapTrigger;
            return this;
        }

        /**
         * The page joins this profile, so set the profile id first.
         */
        public ProfileBuilder addPage(Page page) {
            // The id is copied when this is called; a later setId on the builder does not update
            // pages already added.
            page.profileId = this.id;
            this.pages.add(page);
            return this;
        }

        /**
         * Ids are appended as given, duplicates included, and each one becomes its own join row
         * when save uses the id list.
         */
        public ProfileBuilder addAntSensorId(String antSensorId) {
            this.antSensorIds.add(antSensorId);
            return this;
        }

        public ProfileBuilder addBleSensorId(String bleSensorId) {
            this.bleSensorIds.add(bleSensorId);
            return this;
        }
    }



}
