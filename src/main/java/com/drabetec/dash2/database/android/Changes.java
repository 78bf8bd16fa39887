/*
 * Converts a Model.Changes protobuf message to and from a plain object that holds the same data as
 * model instances. fromProtobuf reads the message, builds each model through its builder, and
 * fills the public fields. toProtobuf walks those fields back into a new message builder. Single
 * settings are null when absent, and collections are lists that start empty. The two methods share
 * no state beyond these fields, so they can be called in any order on any instance.
 */
package com.drabetec.dash2.database.android;

import com.drabetec.dash2.database.model.Activity;
import com.drabetec.dash2.database.model.AntSensor;
import com.drabetec.dash2.database.model.BleSensor;
import com.drabetec.dash2.database.model.Course;
import com.drabetec.dash2.database.model.DeviceSetting;
import com.drabetec.dash2.database.model.Field;
import com.drabetec.dash2.database.model.FileModel;
import com.drabetec.dash2.database.model.HeartRateZone;
import com.drabetec.dash2.database.model.MapSetting;
import com.drabetec.dash2.database.model.NotificationSetting;
import com.drabetec.dash2.database.model.Page;
import com.drabetec.dash2.database.model.PowerZone;
import com.drabetec.dash2.database.model.Profile;
import com.drabetec.dash2.database.model.TileSet;
import com.drabetec.dash2.database.model.UnitSetting;
import com.drabetec.dash2.database.model.User;
import com.drabetec.dash2.database.model.UserThresholdHeartRateSetting;
import com.drabetec.dash2.database.model.UserThresholdPowerSetting;
import com.drabetec.dash2.database.model.Workout;
import com.drabetec.dash2.protobuf.Model;

import java.util.ArrayList;

/**
 * Mutable holder whose public fields are read and written directly; there are no accessors or
 * checks. Any instance built with the no-argument constructor already holds valid defaults for
 * toProtobuf: zero sequence values, an empty sourceId, null settings and empty lists.
 */
public class Changes {
    /**
     * Both sequence values are copied unchanged in each direction. Nothing in this class compares
     * them or checks that lastSeq is at least sinceSeq.
     */
    public long sinceSeq = 0;
    public long lastSeq = 0;
    /**
     * Defaults to an empty string, not null, because toProtobuf passes it straight to setSourceId.
     * Protobuf string setters reject null, so this field must stay non-null whenever toProtobuf
     * runs.
     */
    public String sourceId = "";
    /**
     * Each single setting uses null to mean "not present". fromProtobuf leaves it null when the
     * message lacks it, and toProtobuf writes nothing for a null value.
     */
    public User user = null;
    public UserThresholdHeartRateSetting userThresholdHeartRateSetting = null;
    public UserThresholdPowerSetting userThresholdPowerSetting = null;
    public UnitSetting unitSetting = null;
    public NotificationSetting notificationSetting = null;
    public DeviceSetting deviceSetting = null;
    public MapSetting mapSetting = null;
    /**
     * All seven lists are created empty and are never reassigned here. toProtobuf iterates each
     * one directly, so callers must not set them to null; an empty list simply adds no entries.
     */
    public ArrayList<Profile> profiles = new ArrayList<>();
    public ArrayList<AntSensor> antSensors = new ArrayList<>();
    public ArrayList<BleSensor> bleSensors = new ArrayList<>();
    /**
     * Although typed as FileModel, each list must hold only its own subtype: activities hold
     * Activity, courses hold Course, workouts hold Workout and tileSets hold TileSet. toProtobuf
     * casts each element to that type, and any other FileModel there causes a ClassCastException.
     */
    public ArrayList<FileModel> activities = new ArrayList<>();
    public ArrayList<FileModel> courses = new ArrayList<>();
    public ArrayList<FileModel> workouts = new ArrayList<>();
    public ArrayList<FileModel> tileSets = new ArrayList<>();

    /**
     * Builds a new instance from the message. The steps are the sequence values, then the six
     * optional settings guarded by has-checks, then the repeated lists in message order. Every
     * value passes through a model builder; proto fields are never read lazily later. The result
     * is never null, and sections missing from the message keep their defaults.
     */
    static public Changes fromProtobuf(final Model.Changes proto) {
        Changes dto = new Changes();
        // Proto scalar getters return defaults when a field is unset: 0 for numbers and an empty
        // string for strings. These three assignments therefore never store null.
        dto.sinceSeq = proto.getSinceSeq();
        dto.lastSeq = proto.getLastSeq();
        dto.sourceId = proto.getSourceId();

        // Hydrate the User
        if (proto.hasUser()) {
            // The hasUser guard matters because getUser on a message without a user returns an
            // empty default instance. Without the check, an all-default User would be built
            // instead of leaving the field null.
            Model.User user = proto.getUser();
            dto.user = new User.UserBuilder()
                    .setId(user.getId())
                    .setName(user.getName())
                    .setDob(user.getDob())
                    .setGender(user.getGender())
                    .setWeight(user.getWeight())
                    .setCreatedAt(user.getCreatedAt())
                    .setUpdatedAt(user.getUpdatedAt())
                    .setDeleted(user.getDeleted())
                    .build();
        }

        // Hydrate the UserThresholdHeartRateSetting
        if (proto.hasUserThresholdHeartRateSetting()) {
            // The builder is declared before the zone loop so that each converted zone can be
            // added to it before build() runs.
            UserThresholdHeartRateSetting.UserThresholdHeartRateSettingBuilder builder;
            Model.UserThresholdHeartRateSetting setting = proto.getUserThresholdHeartRateSetting();

            builder = new UserThresholdHeartRateSetting.UserThresholdHeartRateSettingBuilder()
                    .setId(setting.getId())
                    .setSport(setting.getSport())
                    .setFthr(setting.getFthr())
                    .setMaxHeartRate(setting.getMaxHeartRate())
                    .setHeartRateMethod(setting.getHeartRateMethod())
                    .setCreatedAt(setting.getCreatedAt())
                    .setUpdatedAt(setting.getUpdatedAt())
                    .setDeleted(setting.getDeleted());

            // Zones are added in the order the message lists them. If the message has no zones,
            // the loop does nothing and the setting is built with whatever zone state the builder
            // starts with.
            for (Model.HeartRateZone zone : setting.getHeartRateZonesList()) {
                HeartRateZone.HeartRateZoneBuilder zoneBuilder = new HeartRateZone.HeartRateZoneBuilder()
                        .setUserThresholdId(zone.getUserThresholdId())
                        .setName(zone.getName())
                        .setNumber(zone.getNumber())
                        .setLowerLimit(zone.getLowerLimit())
                        .setUpperLimit(zone.getUpperLimit())
                        .setColor(zone.getColor())
                        .setMethod(zone.getMethod());

                // Each zone is built on its own and then attached to the parent builder, so the
                // parent is built only after every zone has been added.
                builder.addZone(zoneBuilder.build());
            }
            // The setting is built after the loop. Zones added after this point would not reach
            // the stored object.
            dto.userThresholdHeartRateSetting = builder.build();
        }

        // Hydrate the UserThresholdPowerSetting
        if (proto.hasUserThresholdPowerSetting()) {
            // Follows the same pattern as the heart-rate section: first the scalar settings, then
            // one PowerZone per message zone, then build().
            UserThresholdPowerSetting.UserThresholdPowerSettingBuilder builder;
            Model.UserThresholdPowerSetting setting = proto.getUserThresholdPowerSetting();

            builder = new UserThresholdPowerSetting.UserThresholdPowerSettingBuilder()
                    .setId(setting.getId())
                    .setSport(setting.getSport())
                    .setFtp(setting.getFtp())
                    .setPowerMethod(setting.getPowerMethod())
                    .setCreatedAt(setting.getCreatedAt())
                    .setUpdatedAt(setting.getUpdatedAt())
                    .setDeleted(setting.getDeleted());

            // Power zones keep message order. An empty zone list leaves the setting without any
            // added zones.
            for (Model.PowerZone zone : setting.getPowerZonesList()) {
                PowerZone.PowerZoneBuilder zoneBuilder = new PowerZone.PowerZoneBuilder()
                        .setUserThresholdId(zone.getUserThresholdId())
                        .setName(zone.getName())
                        .setNumber(zone.getNumber())
                        .setLowerLimit(zone.getLowerLimit())
                        .setUpperLimit(zone.getUpperLimit())
                        .setColor(zone.getColor())
                        .setMethod(zone.getMethod());

                builder.addZone(zoneBuilder.build());
            }
            // Assigned only here, so dto.userThresholdPowerSetting stays null whenever
            // hasUserThresholdPowerSetting() is false.
            dto.userThresholdPowerSetting = builder.build();
        }

        // Hydrate the UnitSetting
        if (proto.hasUnitSetting()) {
            // The unit setting is a flat copy with no nested lists. Its presence alone decides
            // whether the field stays null.
            Model.UnitSetting setting = proto.getUnitSetting();
            dto.unitSetting = new UnitSetting.UnitSettingBuilder()
                    .setId(setting.getId())
                    .setUnitsDistance(setting.getUnitsDistance())
                    .setUnitsElevation(setting.getUnitsElevation())
                    .setUnitsWeight(setting.getUnitsWeight())
                    .setUnitsTemperature(setting.getUnitsTemperature())
                    .setCreatedAt(setting.getCreatedAt())
                    .setUpdatedAt(setting.getUpdatedAt())
                    .setDeleted(setting.getDeleted())
                    .build();
        }

        // Hydrate the NotificationSetting
        if (proto.hasNotificationSetting()) {
            // The message type is Model.NotificationSettings (plural), and it maps onto the
            // singular model NotificationSetting.
            Model.NotificationSettings setting = proto.getNotificationSetting();
            dto.notificationSetting = new NotificationSetting.NotificationSettingBuilder()
                    .setId(setting.getId())
                    .setLapNotifications(setting.getLapNotifications())
                    .setRideDetectedNotifications(setting.getRideDetectedNotifications())
                    .setRidePausedNotifications(setting.getRidePausedNotifications())
                    .setGpsNotifications(setting.getGpsNotifications())
                    .setSensorNotifications(setting.getSensorNotifications())
                    .setKeyNotifications(setting.getKeyNotifications())
                    .setBatteryNotifications(setting.getBatteryNotifications())
                    .setStepNotifications(setting.getStepNotifications())
                    .setOffCourseNotifications(setting.getOffCourseNotifications())
                    .setPhoneNotifications(setting.getPhoneNotifications())
                    .setNavigationNotifications(setting.getNavigationNotifications())
                    .setPoiNotifications(setting.getPoiNotifications())
                    .setRadarNotifications(setting.getRadarNotifications())
                    .setCreatedAt(setting.getCreatedAt())
                    .setUpdatedAt(setting.getUpdatedAt())
                    .setDeleted(setting.getDeleted())
                    .build();
            // The two reminder times are written directly onto the built object's fields after
            // build() rather than through the builder chain. toProtobuf reads these same two
            // fields back, so both directions stay in step.
            dto.notificationSetting.eatReminderTime = setting.getEatReminderTime();
            dto.notificationSetting.drinkReminderTime = setting.getDrinkReminderTime();
        }

        // Hydrate the DeviceSetting
        if (proto.hasDeviceSetting()) {
            // The device setting copies profileId as given. The loaded Profile objects are not
            // looked up or linked to it.
            Model.DeviceSetting setting = proto.getDeviceSetting();
            dto.deviceSetting = new DeviceSetting.DeviceSettingBuilder()
                    .setId(setting.getId())
                    .setProfileId(setting.getProfileId())
                    .setWorkoutColors(setting.getWorkoutColors())
                    .setStepAdvance(setting.getStepAdvance())
                    .setLanguage(setting.getLanguage())
                    .setSleep(setting.getSleep())
                    .setTimeFormat(setting.getTimeFormat())
                    .setSetupAt(setting.getSetupAt())
                    .setCreatedAt(setting.getCreatedAt())
                    .setUpdatedAt(setting.getUpdatedAt())
                    .setDeleted(setting.getDeleted())
                    .setSmartOnboardingComplete(setting.getSmartOnboardingComplete())
                    .build();
        }

        // Hydrate the MapSetting
        if (proto.hasMapSetting()) {
            // The map setting is a flat field-by-field copy, stored only when the message carries
            // one.
            Model.MapSetting setting = proto.getMapSetting();
            dto.mapSetting = new MapSetting.MapSettingBuilder()
                    .setId(setting.getId())
                    .setMapOrientation(setting.getMapOrientation())
                    .setMapColor(setting.getMapColor())
                    .setElevationProfile(setting.getElevationProfile())
                    .setBreadcrumbTrail(setting.getBreadcrumbTrail())
                    .setUpdateRate(setting.getUpdateRate())
                    .setCreatedAt(setting.getCreatedAt())
                    .setUpdatedAt(setting.getUpdatedAt())
                    .setDeleted(setting.getDeleted())
                    .build();
        }

        // Hydrate the Profiles
        for (Model.Profile profile : proto.getProfilesList()) {
            // Each profile becomes one builder. Its pages, fields and sensor id lists are attached
            // before build(), so everything nested inside the stored Profile is complete.
            Profile.ProfileBuilder builder = new Profile.ProfileBuilder()
                    .setId(profile.getId())
                    .setName(profile.getName())
                    .setActive(profile.getActive())
                    .setSmart(profile.getSmart())
                    .setBacklight(profile.getBacklight())
                    .setBacklightLevel(profile.getBacklightLevel())
                    .setRecording(profile.getRecording())
                    .setPcZeros(profile.getPcZeros())
                    .setOrientation(profile.getOrientation())
                    .setCadencePreference(profile.getCadencePreference())
                    .setPowerPreference(profile.getPowerPreference())
                    .setMovementPreference(profile.getMovementPreference())
                    .setActivityType(profile.getActivityType())
                    .setScreenMode(profile.getScreenMode())
                    .setZoneFieldColor(profile.getZoneFieldColor())
                    .setPowerMode(profile.getPowerMode())
                    .setAutolapTrigger(profile.getAutolapTrigger())
                    .setCreatedAt(profile.getCreatedAt())
                    .setUpdatedAt(profile.getUpdatedAt())
                    .setDeleted(profile.getDeleted());

            // Pages keep message order. Each page builder collects its fields first and is built
            // before being added to the profile builder.
            for (Model.Page page : profile.getPagesList()) {
                Page.PageBuilder pageBuilder = new Page.PageBuilder()
                        .setId(page.getId())
                        .setActive(page.getActive())
                        .setIndex(page.getIndex());
                // Fields are converted in the order the page lists them and attached to that page
                // only.
                for (Model.Field field : page.getFieldsList()) {
                    Field.FieldBuilder fieldBuilder = new Field.FieldBuilder()
                            .setIndex(field.getIndex())
                            .setHeight(field.getHeight())
                            .setWidth(field.getWidth())
                            .setMetric(field.getMetric())
                            .setSpan(field.getSpan())
                            .setOperation(field.getOperation());
                    pageBuilder.addField(fieldBuilder.build());
                }
                builder.addPage(pageBuilder.build());
            }
            // Only sensor id strings are added to the profile here; no AntSensor objects are
            // linked. toProtobuf reads these ids back when the profile's antSensors list is empty.
            for (String antSensorId : profile.getAntSensorsList()) {
                builder.addAntSensorId(antSensorId);
            }
            // BLE ids are handled the same way. The ids are stored as plain strings, and the
            // profile's bleSensors object list is not filled.
            for (String bleSensorId : profile.getBleSensorsList()) {
                builder.addBleSensorId(bleSensorId);
            }
            // The built profile is appended, so dto.profiles keeps the message order and may
            // contain repeated ids if the message does.
            dto.profiles.add(builder.build());
        }

        // Hydrate the AntSensors
        for (Model.AntSensor ss : proto.getAntSensorsList()) {
            // The top-level ANT sensor list is filled on its own. Sensors are not matched against
            // the ids held by profiles, so an id in a profile may have no matching entry here, and
            // the other way round.
            dto.antSensors.add(new AntSensor.AntSensorBuilder()
                    .setId(ss.getId())
                    .setName(ss.getName())
                    .setActive(ss.getActive())
                    .setType(ss.getType())
                    .setSerialNumber(ss.getSerialNumber())
                    .setManufacturerId(ss.getManufacturerId())
                    .setBatteryVoltage(ss.getBatteryVoltage())
                    .setBatteryCondition(ss.getBatteryCondition())
                    .setWheelSize(ss.getWheelSize())
                    .setWheelSizeCustom(ss.getWheelSizeCustom())
                    .setArmLength(ss.getArmLength())
                    .setAutoZero(ss.getAutoZero())
                    .setMovementSource(ss.getMovementSource())
                    .setLastCal(ss.getLastCal())
                    .setLastCalSlave(ss.getLastCalSlave())
                    .setLastCalAt(ss.getLastCalAt())
                    .setLastCalSlaveAt(ss.getLastCalSlaveAt())
                    .setCreatedAt(ss.getCreatedAt())
                    .setUpdatedAt(ss.getUpdatedAt())
                    .setDeleted(ss.getDeleted())
                    .setRadarDisplayMode(ss.getRadarDisplayMode())
                    .setLightLocation(ss.getLightLocation())
                    .setLightSensorMode(ss.getLightSensorMode())
                    .build());
        }

        // Hydrate the BleSensors
        for (Model.BleSensor ss : proto.getBleSensorsList()) {
            // BLE sensors are converted the same way as ANT sensors: one model per message entry,
            // appended in order, with no linking to profiles.
            dto.bleSensors.add(new BleSensor.BleSensorBuilder()
                    .setId(ss.getId())
                    .setName(ss.getName())
                    .setActive(ss.getActive())
                    .setGattProfile(ss.getGattProfile())
                    .setSerialNumber(ss.getSerialNumber())
                    .setManufacturerId(ss.getManufacturerId())
                    .setManufacturerString(ss.getManufacturerString())
                    .setBatteryPercent(ss.getBatteryPercent())
                    .setWheelSize(ss.getWheelSize())
                    .setWheelSizeCustom(ss.getWheelSizeCustom())
                    .setArmLength(ss.getArmLength())
                    .setMovementSource(ss.getMovementSource())
                    .setLastCal(ss.getLastCal())
                    .setLastCalSlave(ss.getLastCalSlave())
                    .setLastCalAt(ss.getLastCalAt())
                    .setLastCalSlaveAt(ss.getLastCalSlaveAt())
                    .setCreatedAt(ss.getCreatedAt())
                    .setUpdatedAt(ss.getUpdatedAt())
                    .setDeleted(ss.getDeleted())
                    .build());
        }

        // Hydrate the Activities
        for (Model.Activity a : proto.getActivitiesList()) {
            // Each Activity is stored in a FileModel-typed list. That matches the cast toProtobuf
            // applies when reading the list back.
            dto.activities.add(new Activity.ActivityBuilder()
                    .setId(a.getId())
                    .setFilename(a.getFilename())
                    .setCrc32(a.getCrc32())
                    .setCollected(a.getCollected())
                    .setCreatedAt(a.getCreatedAt())
                    .setUpdatedAt(a.getUpdatedAt())
                    .setDeleted(a.getDeleted())
                    .build());
        }

        // Hydrate the Course Models
        for (Model.Course c : proto.getCoursesList()) {
            // Courses carry both distance and ascent. They are stored in the courses list, which
            // toProtobuf casts back to Course.
            dto.courses.add(new Course.CourseBuilder()
                    .setId(c.getId())
                    .setFilename(c.getFilename())
                    .setCrc32(c.getCrc32())
                    .setName(c.getName())
                    .setType(c.getType())
                    .setActive(c.getActive())
                    .setDistance(c.getDistance())
                    .setAscent(c.getAscent())
                    .setTimezone(c.getTimezone())
                    .setScheduledAt(c.getScheduledAt())
                    .setCreatedAt(c.getCreatedAt())
                    .setUpdatedAt(c.getUpdatedAt())
                    .setDeleted(c.getDeleted())
                    .build());
        }

        // Hydrate the Workout Models
        for (Model.Workout w : proto.getWorkoutsList()) {
            // Workouts use the same file-backed fields as courses but have no distance or ascent.
            dto.workouts.add(new Workout.WorkoutBuilder()
                    .setId(w.getId())
                    .setFilename(w.getFilename())
                    .setCrc32(w.getCrc32())
                    .setName(w.getName())
                    .setType(w.getType())
                    .setActive(w.getActive())
                    .setTimezone(w.getTimezone())
                    .setScheduledAt(w.getScheduledAt())
                    .setCreatedAt(w.getCreatedAt())
                    .setUpdatedAt(w.getUpdatedAt())
                    .setDeleted(w.getDeleted())
                    .build());
        }

        // Hydrate the TileSet Models
        for (Model.TileSet t : proto.getTileSetsList()) {
            // Tile sets carry both a version string and a numeric versionCode, and both are copied
            // unchanged.
            dto.tileSets.add(new TileSet.TileSetBuilder()
                    .setId(t.getId())
                    .setFilename(t.getFilename())
                    .setCrc32(t.getCrc32())
                    .setName(t.getName())
                    .setVersion(t.getVersion())
                    .setVersionCode(t.getVersionCode())
                    .setCreatedAt(t.getCreatedAt())
                    .setUpdatedAt(t.getUpdatedAt())
                    .setDeleted(t.getDeleted())
                    .build());
        }

        // The returned object never shares builders or lists with the message. Every list was
        // created by this instance and filled with newly built models.
        return dto;
    }

    /**
     * Builds a new message from the current field values. It reads each field once, skips null
     * single settings, and emits each list in its current order. Optional strings are set only
     * when non-null, because protobuf setters reject null. When such a string is skipped, the
     * message field stays unset and reads back as an empty string.
     */
    public Model.Changes toProtobuf() {

        // The three header values are set first. sourceId has no null guard, which is why the
        // field defaults to an empty string.
        Model.Changes.Builder builder = Model.Changes.newBuilder()
                .setSinceSeq(this.sinceSeq)
                .setLastSeq(this.lastSeq)
                .setSourceId(this.sourceId);

        // Serialize the User
        if (this.user != null) {
            // Non-string values are set in the chain. The two nullable strings, id and name,
            // follow below with guards.
            Model.User.Builder u = Model.User.newBuilder()
                    .setDob(this.user.dob)
                    .setGender(this.user.gender)
                    .setWeight(this.user.weight)
                    .setCreatedAt(this.user.createdAt)
                    .setUpdatedAt(this.user.updatedAt)
                    .setDeleted(this.user.deleted);
            // A null id or name is simply not written. A reader then sees an empty string, so null
            // and empty cannot be told apart after a round trip.
            if (this.user.id != null) u.setId(this.user.id);
            if (this.user.name != null) u.setName(this.user.name);
            builder.setUser(u.build());
        }

        // Serialize the UserThresholdHeartRateSetting
        if (this.userThresholdHeartRateSetting != null) {
            // The setting's scalar values go into one builder. Zones are then appended, and the id
            // is added last.
            Model.UserThresholdHeartRateSetting.Builder h = Model.UserThresholdHeartRateSetting.newBuilder()
                    .setSport(this.userThresholdHeartRateSetting.sport)
                    .setFthr(this.userThresholdHeartRateSetting.fthr)
                    .setMaxHeartRate(this.userThresholdHeartRateSetting.maxHeartRate)
                    .setHeartRateMethod(this.userThresholdHeartRateSetting.heartRateMethod)
                    .setCreatedAt(this.userThresholdHeartRateSetting.createdAt)
                    .setUpdatedAt(this.userThresholdHeartRateSetting.updatedAt)
                    .setDeleted(this.userThresholdHeartRateSetting.deleted);
            // Zones are written in the order of the model's zones collection, one HeartRateZone
            // message per element.
            for (HeartRateZone z : this.userThresholdHeartRateSetting.zones) {
                Model.HeartRateZone.Builder t = Model.HeartRateZone.newBuilder()
                        .setUserThresholdId(z.userThresholdId)
                        .setNumber(z.number)
                        .setLowerLimit(z.lowerLimit)
                        .setUpperLimit(z.upperLimit)
                        .setColor(z.color)
                        .setMethod(z.method);
                // Only the zone name is guarded here. A zone with a null name is written with the
                // name unset.
                if (z.name != null) t.setName(z.name);
                h.addHeartRateZones(t.build());
            }
            // Setting the id after the zones has no effect on the result. A protobuf builder's
            // fields are independent of the order in which they are set.
            if (this.userThresholdHeartRateSetting.id != null) h.setId(this.userThresholdHeartRateSetting.id);
            builder.setUserThresholdHeartRateSetting(h.build());
        }

        // Serialize the UserThresholdPowerSetting
        if (this.userThresholdPowerSetting != null) {
            // Follows the heart-rate layout, but for power zones both userThresholdId and name are
            // optional.
            Model.UserThresholdPowerSetting.Builder h = Model.UserThresholdPowerSetting.newBuilder()
                    .setSport(this.userThresholdPowerSetting.sport)
                    .setFtp(this.userThresholdPowerSetting.ftp)
                    .setPowerMethod(this.userThresholdPowerSetting.powerMethod)
                    .setCreatedAt(this.userThresholdPowerSetting.createdAt)
                    .setUpdatedAt(this.userThresholdPowerSetting.updatedAt)
                    .setDeleted(this.userThresholdPowerSetting.deleted);
            // The id guard works like the others: a null id leaves the message field unset rather
            // than failing the build.
            if (this.userThresholdPowerSetting.id != null) h.setId(this.userThresholdPowerSetting.id);
            for (PowerZone z : this.userThresholdPowerSetting.zones) {
                Model.PowerZone.Builder t = Model.PowerZone.newBuilder()
                        .setNumber(z.number)
                        .setLowerLimit(z.lowerLimit)
                        .setUpperLimit(z.upperLimit)
                        .setColor(z.color)
                        .setMethod(z.method);
                // userThresholdId is written only when present. For example, a zone with a null
                // userThresholdId and name "Z2" produces a message that has a name and an empty
                // userThresholdId.
                if (z.userThresholdId != null) t.setUserThresholdId(z.userThresholdId);
                if (z.name != null) t.setName(z.name);
                h.addPowerZones(t.build());
            }
            builder.setUserThresholdPowerSetting(h.build());
        }

        // Serialize the UnitSetting
        if (this.unitSetting != null) {
            // The unit setting is a flat copy. Only its id is treated as nullable.
            Model.UnitSetting.Builder u = Model.UnitSetting.newBuilder()
                    .setUnitsDistance(this.unitSetting.unitsDistance)
                    .setUnitsElevation(this.unitSetting.unitsElevation)
                    .setUnitsWeight(this.unitSetting.unitsWeight)
                    .setUnitsTemperature(this.unitSetting.unitsTemperature)
                    .setCreatedAt(this.unitSetting.createdAt)
                    .setUpdatedAt(this.unitSetting.updatedAt)
                    .setDeleted(this.unitSetting.deleted);
            // A null id leaves the unit setting's id unset, so it reads back as an empty string.
            if (this.unitSetting.id != null) u.setId(this.unitSetting.id);
            builder.setUnitSetting(u.build());
        }

        // Serialize the NotificationSetting
        if (this.notificationSetting != null) {
            // NotificationSetting id is set without a null check, so a null id here throws.
            builder.setNotificationSetting(Model.NotificationSettings.newBuilder()
                    .setId(this.notificationSetting.id)
                    .setLapNotifications(this.notificationSetting.lapNotifications)
                    .setRideDetectedNotifications(this.notificationSetting.rideDetectedNotifications)
                    .setRidePausedNotifications(this.notificationSetting.ridePausedNotifications)
                    .setGpsNotifications(this.notificationSetting.gpsNotifications)
                    .setSensorNotifications(this.notificationSetting.sensorNotifications)
                    .setKeyNotifications(this.notificationSetting.keyNotifications)
                    .setBatteryNotifications(this.notificationSetting.batteryNotifications)
                    .setStepNotifications(this.notificationSetting.stepNotifications)
                    .setOffCourseNotifications(this.notificationSetting.offCourseNotifications)
                    .setPhoneNotifications(this.notificationSetting.phoneNotifications)
                    .setNavigationNotifications(this.notificationSetting.navigationNotifications)
                    .setPoiNotifications(this.notificationSetting.poiNotifications)
                    .setRadarNotifications(this.notificationSetting.radarNotifications)
                    .setEatReminderTime(this.notificationSetting.eatReminderTime)
                    .setDrinkReminderTime(this.notificationSetting.drinkReminderTime)
                    .setCreatedAt(this.notificationSetting.createdAt)
                    .setUpdatedAt(this.notificationSetting.updatedAt)
                    .setDeleted(this.notificationSetting.deleted)
                    .build());
        }

        // Serialize the DeviceSetting
        if (this.deviceSetting != null) {
            // profileId is the only guarded value in the device setting. Every other field is
            // passed straight to its setter.
            Model.DeviceSetting.Builder u = Model.DeviceSetting.newBuilder()
                    .setId(this.deviceSetting.id)
                    .setWorkoutColors(this.deviceSetting.workoutColors)
                    .setStepAdvance(this.deviceSetting.stepAdvance)
                    .setLanguage(this.deviceSetting.language)
                    .setSleep(this.deviceSetting.sleep)
                    .setTimeFormat(this.deviceSetting.timeFormat)
                    .setSetupAt(this.deviceSetting.setupAt)
                    .setCreatedAt(this.deviceSetting.createdAt)
                    .setUpdatedAt(this.deviceSetting.updatedAt)
                    .setDeleted(this.deviceSetting.deleted)
                    .setSmartOnboardingComplete(this.deviceSetting.smartOnboardingComplete);
            // When profileId is null, it is left unset, and readers of the message see an empty
            // string.
            if (this.deviceSetting.profileId != null) u.setProfileId(this.deviceSetting.profileId);
            builder.setDeviceSetting(u.build());
        }

        // Serialize the MapSetting
        if (this.mapSetting != null) {
            // The map setting is copied in a single chain with no guards, so it is built and
            // attached in one step.
            builder.setMapSetting(Model.MapSetting.newBuilder()
                    .setId(this.mapSetting.id)
                    .setMapOrientation(this.mapSetting.mapOrientation)
                    .setMapColor(this.mapSetting.mapColor)
                    .setElevationProfile(this.mapSetting.elevationProfile)
                    .setBreadcrumbTrail(this.mapSetting.breadcrumbTrail)
                    .setUpdateRate(this.mapSetting.updateRate)
                    .setCreatedAt(this.mapSetting.createdAt)
                    .setUpdatedAt(this.mapSetting.updatedAt)
                    .setDeleted(this.mapSetting.deleted)
                    .build());
        }

        // Serialize the Profiles
        for (Profile p : this.profiles) {
            // The profile's scalar values come first. Pages, sensor ids and the remaining optional
            // values are appended below before build().
            Model.Profile.Builder b = Model.Profile.newBuilder()
                    .setId(p.id)
                    .setName(p.name)
                    .setActive(p.active)
                    .setBacklight(p.backlight)
                    .setBacklightLevel(p.backlightLevel)
                    .setRecording(p.recording)
                    .setPcZeros(p.pcZeros)
                    .setOrientation(p.orientation)
                    .setCadencePreference(p.cadencePreference)
                    .setPowerPreference(p.powerPreference)
                    .setScreenMode(p.screenMode)
                    .setZoneFieldColor(p.zoneFieldColor)
                    .setPowerMode(p.powerMode)
                    .setCreatedAt(p.createdAt)
                    .setUpdatedAt(p.updatedAt)
                    .setDeleted(p.deleted);
            // The model stores the page position as pageIndex, and it is written to the message's
            // index field.
            for (Page pg : p.pages) {
                Model.Page.Builder bb = Model.Page.newBuilder()
                        .setId(pg.id)
                        .setActive(pg.active)
                        .setIndex(pg.pageIndex);
                // Each field's fieldIndex becomes the message field's index. Fields keep their
                // list order within the page.
                for (Field f : pg.fields) {
                    bb.addFields(Model.Field.newBuilder()
                            .setIndex(f.fieldIndex)
                            .setHeight(f.height)
                            .setWidth(f.width)
                            .setMetric(f.metric)
                            .setSpan(f.span)
                            .setOperation(f.operation)
                            .build());
                }
                b.addPages(bb.build());
            }
            // Linked sensor objects take precedence over the stored ids. For example, a profile
            // with antSensors [A] and antSensorIds [X, Y] emits only A's id. With antSensors
            // empty, it emits X then Y. A profile filled by fromProtobuf always takes the id
            // branch, because it only has ids.
            if (p.antSensors.isEmpty()) {
                for (String antId : p.antSensorIds) {
                    b.addAntSensors(antId);
                }
            } else {
                for (AntSensor antSensor : p.antSensors) {
                    b.addAntSensors(antSensor.id);
                }
            }
            // BLE follows the same rule: ids come from bleSensors objects when any exist, and from
            // bleSensorIds otherwise, never both.
            if (p.bleSensors.isEmpty()) {
                for (String bleId : p.bleSensorIds) {
                    b.addBleSensors(bleId);
                }
            } else {
                for (BleSensor bleSensor : p.bleSensors) {
                    b.addBleSensors(bleSensor.id);
                }
            }
            // movementPreference and activityType are reference-typed and may be null. Each is
            // written only when present.
            if (p.movementPreference != null) {
                b.setMovementPreference(p.movementPreference);
            }
            if (p.activityType != null) {
                b.setActivityType(p.activityType);
            }
            // smart and autolapTrigger are set separately after the optional values. Because
            // builder order does not matter, they end up in the message like the fields in the
            // main chain.
            b.setSmart(p.smart);
            b.setAutolapTrigger(p.autolapTrigger);
            builder.addProfiles(b.build());
        }

        // Serialize the AntSensors
        for (AntSensor ss : this.antSensors) {
            // Everything except name goes into the chain, including the calibration, radar and
            // light values.
            Model.AntSensor.Builder a = Model.AntSensor.newBuilder()
                    .setId(ss.id)
                    .setActive(ss.active)
                    .setType(ss.type)
                    .setSerialNumber(ss.serialNumber)
                    .setManufacturerId(ss.manufacturerId)
                    .setBatteryVoltage(ss.batteryVoltage)
                    .setBatteryCondition(ss.batteryCondition)
                    .setWheelSize(ss.wheelSize)
                    .setWheelSizeCustom(ss.wheelSizeCustom)
                    .setArmLength(ss.armLength)
                    .setAutoZero(ss.autoZero)
                    .setMovementSource(ss.movementSource)
                    .setLastCal(ss.lastCal)
                    .setLastCalSlave(ss.lastCalSlave)
                    .setLastCalAt(ss.lastCalAt)
                    .setLastCalSlaveAt(ss.lastCalSlaveAt)
                    .setRadarDisplayMode(ss.radarDisplayMode)
                    .setLightLocation(ss.lightLocation)
                    .setLightSensorMode(ss.lightSensorMode)
                    .setCreatedAt(ss.createdAt)
                    .setUpdatedAt(ss.updatedAt)
                    .setDeleted(ss.deleted);
            // A sensor with a null name is written with the name unset rather than rejected.
            if (ss.name != null) a.setName(ss.name);
            builder.addAntSensors(a.build());
        }

        // Serialize the BleSensors
        for (BleSensor ss : this.bleSensors) {
            // For BLE sensors, serialNumber and manufacturerString are nullable as well as name,
            // so all three are guarded below.
            Model.BleSensor.Builder a = Model.BleSensor.newBuilder()
                    .setId(ss.id)
                    .setActive(ss.active)
                    .setGattProfile(ss.gattProfile)
                    .setManufacturerId(ss.manufacturerId)
                    .setBatteryPercent(ss.batteryPercent)
                    .setWheelSize(ss.wheelSize)
                    .setWheelSizeCustom(ss.wheelSizeCustom)
                    .setArmLength(ss.armLength)
                    .setMovementSource(ss.movementSource)
                    .setLastCal(ss.lastCal)
                    .setLastCalSlave(ss.lastCalSlave)
                    .setLastCalAt(ss.lastCalAt)
                    .setLastCalSlaveAt(ss.lastCalSlaveAt)
                    .setCreatedAt(ss.createdAt)
                    .setUpdatedAt(ss.updatedAt)
                    .setDeleted(ss.deleted);
            // Each nullable BLE string is written only when non-null. For example, a sensor with a
            // serialNumber but no manufacturerString emits just the serial.
            if (ss.name != null) a.setName(ss.name);
            if (ss.serialNumber != null) a.setSerialNumber(ss.serialNumber);
            if (ss.manufacturerString != null) a.setManufacturerString(ss.manufacturerString);
            builder.addBleSensors(a.build());
        }

        // Serialize the Activity Models
        for (FileModel f : this.activities) {
            // This cast requires every element of activities to be an Activity. fromProtobuf keeps
            // that rule by adding only Activity objects.
            Activity a = (Activity) f;
            // If crc32 is held in a wider integer type such as long, the cast keeps only its low
            // 32 bits. For example, 4294967295 becomes -1, while values below 2147483648 pass
            // through unchanged.
            Model.Activity.Builder b = Model.Activity.newBuilder()
                    .setId(a.id)
                    .setCrc32((int) a.crc32)
                    .setCreatedAt(a.createdAt)
                    .setUpdatedAt(a.updatedAt)
                    .setDeleted(a.deleted)
                    .setCollected(a.collected);
            // filename is optional. A null filename leaves the message field unset.
            if (a.filename != null) b.setFilename(a.filename);
            builder.addActivities(b.build());
        }

        // Serialize the Course Models
        for (FileModel f : this.courses) {
            // Each course element must be a Course for this cast to succeed. Its crc32 is narrowed
            // to int the same way as for activities.
            Course c = (Course) f;
            Model.Course.Builder b = Model.Course.newBuilder()
                    .setId(c.id)
                    .setCrc32((int) c.crc32)
                    .setType(c.type)
                    .setActive(c.active)
                    .setDistance(c.distance)
                    .setAscent(c.ascent)
                    .setScheduledAt(c.scheduledAt)
                    .setCreatedAt(c.createdAt)
                    .setUpdatedAt(c.updatedAt)
                    .setDeleted(c.deleted);
            // filename, name and timezone are each written only when non-null. The numeric and
            // boolean values are always written.
            if (c.filename != null) b.setFilename(c.filename);
            if (c.name != null) b.setName(c.name);
            if (c.timezone != null) b.setTimezone(c.timezone);
            builder.addCourses(b.build());
        }

        // Serialize the Workout Models
        for (FileModel f : this.workouts) {
            // Each element must be a Workout. Here id is among the optional strings and is set
            // below only when present.
            Workout c = (Workout) f;
            Model.Workout.Builder b = Model.Workout.newBuilder()
                    .setCrc32((int) c.crc32)
                    .setType(c.type)
                    .setActive(c.active)
                    .setScheduledAt(c.scheduledAt)
                    .setCreatedAt(c.createdAt)
                    .setUpdatedAt(c.updatedAt)
                    .setDeleted(c.deleted);
            // All four string values are guarded, so a workout with only numeric data still
            // serializes, with every string unset.
            if (c.id != null) b.setId(c.id);
            if (c.filename != null) b.setFilename(c.filename);
            if (c.name != null) b.setName(c.name);
            if (c.timezone != null) b.setTimezone(c.timezone);
            builder.addWorkouts(b.build());
        }

        // Serialize the TileSet Models
        for (FileModel f : this.tileSets) {
            // Each element must be a TileSet. versionCode is always written, but the version
            // string is optional.
            TileSet t = (TileSet) f;
            Model.TileSet.Builder b = Model.TileSet.newBuilder()
                    .setCrc32((int) t.crc32)
                    .setVersionCode(t.versionCode)
                    .setCreatedAt(t.createdAt)
                    .setUpdatedAt(t.updatedAt)
                    .setDeleted(t.deleted);
            // id, filename, name and version are each skipped when null, leaving those message
            // fields unset.
            if (t.id != null) b.setId(t.id);
            if (t.filename != null) b.setFilename(t.filename);
            if (t.name != null) b.setName(t.name);
            if (t.version != null) b.setVersion(t.version);
            builder.addTileSets(b.build());
        }

        // Builds and returns the finished message. Later changes to this object's fields do not
        // affect the returned message.
        return builder.build();
    }
}
