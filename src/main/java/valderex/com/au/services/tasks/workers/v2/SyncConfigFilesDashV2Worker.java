/*
 * Synchronises one device's stored configuration between the device itself, three cached copies
 * and a server copy; each copy is a protobuf Changes message in a file named stages_config.bin.
 * The cached copies are the device cache, the local app cache and the cloud cache, and a fourth
 * file in the cloud upload folder feeds SyncConfigFilesCloudTask. The constructor creates the
 * per-MAC directories. run reads each source, merges them with mergeChanges, which keeps the newer
 * record per setting or per id by updatedAt, and then trims old deletions with purgeChanges. Cache
 * files are read and written through readChanges and writeChanges, and the device's lastConfigSync
 * timestamp decides whether the device copy simply overwrites every other copy.
 */
package valderex.com.au.services.tasks.workers.v2;

import android.content.Context;
import android.util.Log;

import au.com.valderex.enums.Gender;

import com.google.gson.reflect.TypeToken;
import com.drabetec.dash2.protobuf.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.valderex.services.users.VUser;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.api.UserManager;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.ble.commands.v2.SyncType;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.cloud.SyncConfigFilesCloudTask;
import valderex.com.au.services.tasks.workers.cloud.SyncConfigFilesCloudWorker;

/**
 * Worker for one DashIO_V2 connection; dashio, inherited from AbstractDashV2Worker, supplies the
 * device record and the read and write calls that run uses.
 */
public class SyncConfigFilesDashV2Worker
    extends AbstractDashV2Worker
{

    /**
     * 22 characters, which is within the 23-character tag limit that older Android versions
     * enforce for Log.
     */
    private final static String TAG = "SyncCfgFilesDashV2Wrkr";

    /**
     * Makes sure every directory that run writes into exists. A failed mkdirs is only logged, so
     * the worker is still built; a later writeChanges into the missing directory then fails with
     * an IOException, which run turns into a false result.
     */
    public SyncConfigFilesDashV2Worker(Context context, DashIO_V2 device)
    {
        super(device, SyncType.CONFIG);

        // Create device cache if it doesn't exist
        File deviceCacheDir = getDeviceConfigCacheDir(context, dashio.device);
        // exists() is checked first because mkdirs returns false for a directory that is already
        // there, which would otherwise be logged as a failure.
        if (!deviceCacheDir.exists() && !deviceCacheDir.mkdirs()) {
            Log.e(TAG, String.format("Failed to created directory: %s", deviceCacheDir.getAbsolutePath()));
        }

        // Create local app cache if it doesn't exist
        File localCacheDir = getAppConfigCacheDir(context, dashio.device);
        if (!localCacheDir.exists() && !localCacheDir.mkdirs()) {
            Log.e(TAG, String.format("Failed to created directory: %s", localCacheDir.getAbsolutePath()));
        }

        // Create cloud cache if it doesn't exist
        File cloudCacheDir = SyncConfigFilesCloudWorker.getCloudCachedConfigDir(context, dashio.device);
        // Both cloud paths come from SyncConfigFilesCloudWorker, so this worker writes to the same
        // folders that the cloud worker's path helpers name.
        if (!cloudCacheDir.exists() && !cloudCacheDir.mkdirs()) {
            Log.e(TAG, String.format("Failed to created directory: %s", cloudCacheDir.getAbsolutePath()));
        }

        // Create cloud upload dir if it doesn't exist
        File cloudUploadDir = SyncConfigFilesCloudWorker.getCloudUploadConfigDir(context, dashio.device);
        if (!cloudUploadDir.exists() && !cloudUploadDir.mkdirs()) {
            Log.w(TAG, String.format("Failed to created directory: %s", cloudUploadDir.getAbsolutePath()));
        }

    }

    /**
     * Resolves to configs/<mac>/local under the app's private files directory. Only the MAC tells
     * devices apart, so two records with the same MAC share one cache. Building the File creates
     * nothing on disk.
     */
    public static File getAppConfigCacheDir(Context context, TPDevice device)
    {
        String mac = device.getMac();
        return new File(context.getFilesDir(), String.format("configs/%s/local", mac));
    }

    /**
     * Same layout as getAppConfigCacheDir but ending in device; run keeps the last configuration
     * read from the device here.
     */
    public static File getDeviceConfigCacheDir(Context context, TPDevice device)
    {
        String mac = device.getMac();
        return new File(context.getFilesDir(), String.format("configs/%s/device", mac));
    }

    /**
     * The three outputs of mergeChanges. merged combines both sides. src holds records where the
     * first argument won, either because it was newer or because only the first side had it.
     * target holds records where the second argument won. Records with equal updatedAt appear only
     * in merged.
     */
    public static class MergeChangesResult
    {
        public final Model.Changes merged;
        public final Model.Changes src;
        public final Model.Changes target;

        public MergeChangesResult(Model.Changes merged, Model.Changes src, Model.Changes target)
        {
            this.merged = merged;
            this.src = src;
            this.target = target;
        }
    }

    /**
     * Combines two Changes record by record and keeps the copy with the larger updatedAt. Singular
     * settings are compared directly, while repeated lists are first indexed by id. Example: a's
     * MapSetting at 200 against b's at 100 puts a's MapSetting in merged and src and nothing in
     * target; with the times swapped, merged and target get b's. Neither input is modified.
     */
    public static MergeChangesResult mergeChanges(Model.Changes a, Model.Changes b)
    {
        Model.Changes.Builder merged = Model.Changes.newBuilder();
        Model.Changes.Builder srcChanges = Model.Changes.newBuilder();
        Model.Changes.Builder targetChanges = Model.Changes.newBuilder();

        /*
         * DeviceSetting
         */

        if (a.hasDeviceSetting() && b.hasDeviceSetting()) {
            // Equal timestamps are treated as already in sync, so a's copy goes into merged only
            // and neither change set records it.
            if (a.getDeviceSetting().getUpdatedAt() == b.getDeviceSetting().getUpdatedAt()) {
                merged.setDeviceSetting(a.getDeviceSetting());
            } else if (a.getDeviceSetting().getUpdatedAt() > b.getDeviceSetting().getUpdatedAt()) {
                merged.setDeviceSetting(a.getDeviceSetting());
                srcChanges.setDeviceSetting(a.getDeviceSetting());
            } else {
                merged.setDeviceSetting(b.getDeviceSetting());
                targetChanges.setDeviceSetting(b.getDeviceSetting());
            }
        } else if (a.hasDeviceSetting()) {
            merged.setDeviceSetting(a.getDeviceSetting());
            srcChanges.setDeviceSetting(a.getDeviceSetting());
        } else if (b.hasDeviceSetting()) {
            merged.setDeviceSetting(b.getDeviceSetting());
            targetChanges.setDeviceSetting(b.getDeviceSetting());
        }

        /*
         * MapSetting
         */

        if (a.hasMapSetting() && b.hasMapSetting()) {
            // Same three-way rule as DeviceSetting; every singular setting below repeats it with
            // its own getters.
            if (a.getMapSetting().getUpdatedAt() == b.getMapSetting().getUpdatedAt()) {
                merged.setMapSetting(a.getMapSetting());
            } else if (a.getMapSetting().getUpdatedAt() > b.getMapSetting().getUpdatedAt()) {
                merged.setMapSetting(a.getMapSetting());
                srcChanges.setMapSetting(a.getMapSetting());
            } else {
                merged.setMapSetting(b.getMapSetting());
                targetChanges.setMapSetting(b.getMapSetting());
            }
        } else if (a.hasMapSetting()) {
            merged.setMapSetting(a.getMapSetting());
            srcChanges.setMapSetting(a.getMapSetting());
        } else if (b.hasMapSetting()) {
            merged.setMapSetting(b.getMapSetting());
            targetChanges.setMapSetting(b.getMapSetting());
        }

        /*
         * NotificationSetting
         */

        if (a.hasNotificationSetting() && b.hasNotificationSetting()) {
            if (a.getNotificationSetting().getUpdatedAt() == b.getNotificationSetting().getUpdatedAt()) {
                merged.setNotificationSetting(a.getNotificationSetting());
            } else if (a.getNotificationSetting().getUpdatedAt() > b.getNotificationSetting().getUpdatedAt()) {
                merged.setNotificationSetting(a.getNotificationSetting());
                srcChanges.setNotificationSetting(a.getNotificationSetting());
            } else {
                merged.setNotificationSetting(b.getNotificationSetting());
                targetChanges.setNotificationSetting(b.getNotificationSetting());
            }
        } else if (a.hasNotificationSetting()) {
            merged.setNotificationSetting(a.getNotificationSetting());
            srcChanges.setNotificationSetting(a.getNotificationSetting());
        } else if (b.hasNotificationSetting()) {
            merged.setNotificationSetting(b.getNotificationSetting());
            targetChanges.setNotificationSetting(b.getNotificationSetting());
        }

        /*
         * UnitSetting
         */

        if (a.hasUnitSetting() && b.hasUnitSetting()) {
            if (a.getUnitSetting().getUpdatedAt() == b.getUnitSetting().getUpdatedAt()) {
                merged.setUnitSetting(a.getUnitSetting());
            } else if (a.getUnitSetting().getUpdatedAt() > b.getUnitSetting().getUpdatedAt()) {
                merged.setUnitSetting(a.getUnitSetting());
                srcChanges.setUnitSetting(a.getUnitSetting());
            } else {
                merged.setUnitSetting(b.getUnitSetting());
                targetChanges.setUnitSetting(b.getUnitSetting());
            }
        } else if (a.hasUnitSetting()) {
            merged.setUnitSetting(a.getUnitSetting());
            srcChanges.setUnitSetting(a.getUnitSetting());
        } else if (b.hasUnitSetting()) {
            merged.setUnitSetting(b.getUnitSetting());
            targetChanges.setUnitSetting(b.getUnitSetting());
        }

        /*
         * User
         */

        if (a.hasUser() && b.hasUser()) {
            // User is merged like the settings; run may later overwrite it from account attributes
            // before the final merges.
            if (a.getUser().getUpdatedAt() == b.getUser().getUpdatedAt()) {
                merged.setUser(a.getUser());
            } else if (a.getUser().getUpdatedAt() > b.getUser().getUpdatedAt()) {
                merged.setUser(a.getUser());
                srcChanges.setUser(a.getUser());
            } else {
                merged.setUser(b.getUser());
                targetChanges.setUser(b.getUser());
            }
        } else if (a.hasUser()) {
            merged.setUser(a.getUser());
            srcChanges.setUser(a.getUser());
        } else if (b.hasUser()) {
            merged.setUser(b.getUser());
            targetChanges.setUser(b.getUser());
        }

        /*
         * UserThresholdHeartRateSetting
         */

        if (a.hasUserThresholdHeartRateSetting() && b.hasUserThresholdHeartRateSetting()) {
            if (a.getUserThresholdHeartRateSetting().getUpdatedAt() == b.getUserThresholdHeartRateSetting().getUpdatedAt()) {
                merged.setUserThresholdHeartRateSetting(a.getUserThresholdHeartRateSetting());
            } else if (a.getUserThresholdHeartRateSetting().getUpdatedAt() > b.getUserThresholdHeartRateSetting().getUpdatedAt()) {
                merged.setUserThresholdHeartRateSetting(a.getUserThresholdHeartRateSetting());
                srcChanges.setUserThresholdHeartRateSetting(a.getUserThresholdHeartRateSetting());
            } else {
                merged.setUserThresholdHeartRateSetting(b.getUserThresholdHeartRateSetting());
                targetChanges.setUserThresholdHeartRateSetting(b.getUserThresholdHeartRateSetting());
            }
        } else if (a.hasUserThresholdHeartRateSetting()) {
            merged.setUserThresholdHeartRateSetting(a.getUserThresholdHeartRateSetting());
            srcChanges.setUserThresholdHeartRateSetting(a.getUserThresholdHeartRateSetting());
        } else if (b.hasUserThresholdHeartRateSetting()) {
            merged.setUserThresholdHeartRateSetting(b.getUserThresholdHeartRateSetting());
            targetChanges.setUserThresholdHeartRateSetting(b.getUserThresholdHeartRateSetting());
        }

        /*
         * UserThresholdPowerSetting
         */

        if (a.hasUserThresholdPowerSetting() && b.hasUserThresholdPowerSetting()) {
            if (a.getUserThresholdPowerSetting().getUpdatedAt() == b.getUserThresholdPowerSetting().getUpdatedAt()) {
                merged.setUserThresholdPowerSetting(a.getUserThresholdPowerSetting());
            } else if (a.getUserThresholdPowerSetting().getUpdatedAt() > b.getUserThresholdPowerSetting().getUpdatedAt()) {
                merged.setUserThresholdPowerSetting(a.getUserThresholdPowerSetting());
                srcChanges.setUserThresholdPowerSetting(a.getUserThresholdPowerSetting());
            } else {
                merged.setUserThresholdPowerSetting(b.getUserThresholdPowerSetting());
                targetChanges.setUserThresholdPowerSetting(b.getUserThresholdPowerSetting());
            }
        } else if (a.hasUserThresholdPowerSetting()) {
            merged.setUserThresholdPowerSetting(a.getUserThresholdPowerSetting());
            srcChanges.setUserThresholdPowerSetting(a.getUserThresholdPowerSetting());
        } else if (b.hasUserThresholdPowerSetting()) {
            merged.setUserThresholdPowerSetting(b.getUserThresholdPowerSetting());
            targetChanges.setUserThresholdPowerSetting(b.getUserThresholdPowerSetting());
        }

        /*
         * Activities
         */

        Map<String, Model.Activity> aActitivities = new HashMap<String, Model.Activity>(a.getActivitiesList().size());
        // Keyed by id, so if one list holds two entries with the same id, only the later one
        // survives and the earlier one is dropped from every output.
        for (Model.Activity activity : a.getActivitiesList())
            aActitivities.put(activity.getId(), activity);

        Map<String, Model.Activity> bActitivities = new HashMap<String, Model.Activity>(b.getActivitiesList().size());
        for (Model.Activity activity : b.getActivitiesList())
            bActitivities.put(activity.getId(), activity);

        // Output order follows HashMap iteration rather than the order of either input list, so
        // merged lists can come out reordered.
        for (Map.Entry<String, Model.Activity> e : aActitivities.entrySet()) {

            String id = e.getKey();
            Model.Activity aActivity = e.getValue();
            Model.Activity bActivity = bActitivities.get(id);

            // Id present in both lists: the newer updatedAt wins, and a tie keeps a's copy without
            // recording a change, exactly as for singular settings.
            if (bActivity != null) {
                if (aActivity.getUpdatedAt() == bActivity.getUpdatedAt()) {
                    merged.addActivities(aActivity);
                } else if (aActivity.getUpdatedAt() > bActivity.getUpdatedAt()) {
                    merged.addActivities(aActivity);
                    srcChanges.addActivities(aActivity);
                } else {
                    merged.addActivities(bActivity);
                    targetChanges.addActivities(bActivity);
                }
            } else {
                // Only a has this id, so it goes into merged and src.
                merged.addActivities(aActivity);
                srcChanges.addActivities(aActivity);
            }
        }

        // The second pass adds only ids that b alone has; ids in both lists were handled in the
        // first pass, so none is added twice.
        for (Map.Entry<String, Model.Activity> e : bActitivities.entrySet()) {
            if (!aActitivities.containsKey(e.getKey())) {
                Model.Activity bActivity = e.getValue();
                merged.addActivities(bActivity);
                targetChanges.addActivities(bActivity);
            }
        }

        /*
         * AntSensors
         */

        Map<String, Model.AntSensor> aAntSensors = new HashMap<String, Model.AntSensor>(a.getAntSensorsList().size());
        // AntSensors, BleSensors, Courses, Profiles, TileSets and Workouts all use the same
        // two-map, two-pass scheme as Activities.
        for (Model.AntSensor sensor : a.getAntSensorsList())
            aAntSensors.put(sensor.getId(), sensor);

        Map<String, Model.AntSensor> bAntSensors = new HashMap<String, Model.AntSensor>(b.getAntSensorsList().size());
        for (Model.AntSensor sensor : b.getAntSensorsList())
            bAntSensors.put(sensor.getId(), sensor);

        for (Map.Entry<String, Model.AntSensor> e : aAntSensors.entrySet()) {

            String id = e.getKey();
            Model.AntSensor aSensor = e.getValue();
            Model.AntSensor bSensor = bAntSensors.get(id);

            if (bSensor != null) {
                if (aSensor.getUpdatedAt() == bSensor.getUpdatedAt()) {
                    merged.addAntSensors(aSensor);
                } else if (aSensor.getUpdatedAt() > bSensor.getUpdatedAt()) {
                    merged.addAntSensors(aSensor);
                    srcChanges.addAntSensors(aSensor);
                } else {
                    merged.addAntSensors(bSensor);
                    targetChanges.addAntSensors(bSensor);
                }
            } else {
                merged.addAntSensors(aSensor);
                srcChanges.addAntSensors(aSensor);
            }
        }

        for (Map.Entry<String, Model.AntSensor> e : bAntSensors.entrySet()) {
            if (!aAntSensors.containsKey(e.getKey())) {
                Model.AntSensor bSensor = e.getValue();
                merged.addAntSensors(bSensor);
                targetChanges.addAntSensors(bSensor);
            }
        }

        /*
         * BleSensors
         */

        Map<String, Model.BleSensor> aBleSensors = new HashMap<String, Model.BleSensor>(a.getBleSensorsList().size());
        for (Model.BleSensor sensor : a.getBleSensorsList())
            aBleSensors.put(sensor.getId(), sensor);

        Map<String, Model.BleSensor> bBleSensors = new HashMap<String, Model.BleSensor>(b.getBleSensorsList().size());
        for (Model.BleSensor sensor : b.getBleSensorsList())
            bBleSensors.put(sensor.getId(), sensor);

        for (Map.Entry<String, Model.BleSensor> e : aBleSensors.entrySet()) {

            String id = e.getKey();
            Model.BleSensor aSensor = e.getValue();
            Model.BleSensor bSensor = bBleSensors.get(id);

            if (bSensor != null) {
                if (aSensor.getUpdatedAt() == bSensor.getUpdatedAt()) {
                    merged.addBleSensors(aSensor);
                } else if (aSensor.getUpdatedAt() > bSensor.getUpdatedAt()) {
                    merged.addBleSensors(aSensor);
                    srcChanges.addBleSensors(aSensor);
                } else {
                    merged.addBleSensors(bSensor);
                    targetChanges.addBleSensors(bSensor);
                }
            } else {
                merged.addBleSensors(aSensor);
                srcChanges.addBleSensors(aSensor);
            }
        }

        for (Map.Entry<String, Model.BleSensor> e : bBleSensors.entrySet()) {
            if (!aBleSensors.containsKey(e.getKey())) {
                Model.BleSensor bSensor = e.getValue();
                merged.addBleSensors(bSensor);
                targetChanges.addBleSensors(bSensor);
            }
        }

        /*
         * Courses
         */

        Map<String, Model.Course> aCourses = new HashMap<String, Model.Course>(a.getCoursesList().size());
        for (Model.Course course : a.getCoursesList())
            aCourses.put(course.getId(), course);

        Map<String, Model.Course> bCourses = new HashMap<String, Model.Course>(b.getCoursesList().size());
        for (Model.Course course : b.getCoursesList())
            bCourses.put(course.getId(), course);

        for (Map.Entry<String, Model.Course> e : aCourses.entrySet()) {

            String id = e.getKey();
            Model.Course aCourse = e.getValue();
            Model.Course bCourse = bCourses.get(id);

            if (bCourse != null) {
                if (aCourse.getUpdatedAt() == bCourse.getUpdatedAt()) {
                    merged.addCourses(aCourse);
                } else if (aCourse.getUpdatedAt() > bCourse.getUpdatedAt()) {
                    merged.addCourses(aCourse);
                    srcChanges.addCourses(aCourse);
                } else {
                    merged.addCourses(bCourse);
                    targetChanges.addCourses(bCourse);
                }
            } else {
                merged.addCourses(aCourse);
                srcChanges.addCourses(aCourse);
            }
        }

        for (Map.Entry<String, Model.Course> e : bCourses.entrySet()) {
            if (!aCourses.containsKey(e.getKey())) {
                Model.Course bCourse = e.getValue();
                merged.addCourses(bCourse);
                targetChanges.addCourses(bCourse);
            }
        }

        /*
         * Profiles
         */

        Map<String, Model.Profile> aProfiles = new HashMap<String, Model.Profile>(a.getProfilesList().size());
        for (Model.Profile profile : a.getProfilesList())
            aProfiles.put(profile.getId(), profile);

        Map<String, Model.Profile> bProfiles = new HashMap<String, Model.Profile>(b.getProfilesList().size());
        for (Model.Profile profile : b.getProfilesList())
            bProfiles.put(profile.getId(), profile);

        for (Map.Entry<String, Model.Profile> e : aProfiles.entrySet()) {

            String id = e.getKey();
            Model.Profile aProfile = e.getValue();
            Model.Profile bProfile = bProfiles.get(id);

            if (bProfile != null) {
                if (aProfile.getUpdatedAt() == bProfile.getUpdatedAt()) {
                    merged.addProfiles(aProfile);
                } else if (aProfile.getUpdatedAt() > bProfile.getUpdatedAt()) {
                    merged.addProfiles(aProfile);
                    srcChanges.addProfiles(aProfile);
                } else {
                    merged.addProfiles(bProfile);
                    targetChanges.addProfiles(bProfile);
                }
            } else {
                merged.addProfiles(aProfile);
                srcChanges.addProfiles(aProfile);
            }
        }

        for (Map.Entry<String, Model.Profile> e : bProfiles.entrySet()) {
            if (!aProfiles.containsKey(e.getKey())) {
                Model.Profile bProfile = e.getValue();
                merged.addProfiles(bProfile);
                targetChanges.addProfiles(bProfile);
            }
        }

        /*
         * TileSets
         */

        Map<String, Model.TileSet> aTileSets = new HashMap<String, Model.TileSet>(a.getTileSetsList().size());
        for (Model.TileSet tileSet : a.getTileSetsList())
            aTileSets.put(tileSet.getId(), tileSet);

        Map<String, Model.TileSet> bTileSets = new HashMap<String, Model.TileSet>(b.getTileSetsList().size());
        for (Model.TileSet tileSet : b.getTileSetsList())
            bTileSets.put(tileSet.getId(), tileSet);

        for (Map.Entry<String, Model.TileSet> e : aTileSets.entrySet()) {

            String id = e.getKey();
            Model.TileSet aTileSet = e.getValue();
            Model.TileSet bTileSet = bTileSets.get(id);

            if (bTileSet != null) {
                if (aTileSet.getUpdatedAt() == bTileSet.getUpdatedAt()) {
                    merged.addTileSets(aTileSet);
                } else if (aTileSet.getUpdatedAt() > bTileSet.getUpdatedAt()) {
                    merged.addTileSets(aTileSet);
                    srcChanges.addTileSets(aTileSet);
                } else {
                    merged.addTileSets(bTileSet);
                    targetChanges.addTileSets(bTileSet);
                }
            } else {
                merged.addTileSets(aTileSet);
                srcChanges.addTileSets(aTileSet);
            }
        }

        for (Map.Entry<String, Model.TileSet> e : bTileSets.entrySet()) {
            if (!aTileSets.containsKey(e.getKey())) {
                Model.TileSet bTileSet = e.getValue();
                merged.addTileSets(bTileSet);
                targetChanges.addTileSets(bTileSet);
            }
        }

        /*
         * Workouts
         */

        Map<String, Model.Workout> aWorkouts = new HashMap<String, Model.Workout>(a.getWorkoutsList().size());
        for (Model.Workout workout : a.getWorkoutsList())
            aWorkouts.put(workout.getId(), workout);

        Map<String, Model.Workout> bWorkouts = new HashMap<String, Model.Workout>(b.getWorkoutsList().size());
        for (Model.Workout workout : b.getWorkoutsList())
            bWorkouts.put(workout.getId(), workout);

        for (Map.Entry<String, Model.Workout> e : aWorkouts.entrySet()) {

            String id = e.getKey();
            Model.Workout aWorkout = e.getValue();
            Model.Workout bWorkout = bWorkouts.get(id);

            if (bWorkout != null) {
                if (aWorkout.getUpdatedAt() == bWorkout.getUpdatedAt()) {
                    merged.addWorkouts(aWorkout);
                } else if (aWorkout.getUpdatedAt() > bWorkout.getUpdatedAt()) {
                    merged.addWorkouts(aWorkout);
                    srcChanges.addWorkouts(aWorkout);
                } else {
                    merged.addWorkouts(bWorkout);
                    targetChanges.addWorkouts(bWorkout);
                }
            } else {
                merged.addWorkouts(aWorkout);
                srcChanges.addWorkouts(aWorkout);
            }
        }

        for (Map.Entry<String, Model.Workout> e : bWorkouts.entrySet()) {
            if (!aWorkouts.containsKey(e.getKey())) {
                Model.Workout bWorkout = e.getValue();
                merged.addWorkouts(bWorkout);
                targetChanges.addWorkouts(bWorkout);
            }
        }

        /*
         * Misc
         */

        merged.setSourceId(a.getSourceId());
        // lastSeq keeps the higher sequence (5 and 9 give 9), and sinceSeq is reset to 0 on the
        // merged set.
        merged.setLastSeq(Math.max(a.getLastSeq(), b.getLastSeq()));
        merged.setSinceSeq(0L);

        // The builders are local, so repeated calls share no state and the inputs stay untouched.
        return new MergeChangesResult(merged.build(), srcChanges.build(), targetChanges.build());
    }

    /**
     * Returns a copy of changes without the deleted records whose updatedAt is earlier than
     * before. Records not flagged deleted are kept whatever their age. Example with before = 1000:
     * a deleted profile at 900 is dropped, a deleted one at 1000 is kept because the test is >=,
     * and a live one at 10 is kept.
     */
    public static Model.Changes purgeChanges(Model.Changes changes, long before)
    {
        Model.Changes.Builder purged = Model.Changes.newBuilder();

        // The has* guard keeps an absent setting absent in the result, instead of setting it to
        // its default instance.
        if (changes.hasDeviceSetting() && (!changes.getDeviceSetting().getDeleted() || changes.getDeviceSetting().getUpdatedAt() >= before))
            purged.setDeviceSetting(changes.getDeviceSetting());

        if (changes.hasMapSetting() && (!changes.getMapSetting().getDeleted() || changes.getMapSetting().getUpdatedAt() >= before))
            purged.setMapSetting(changes.getMapSetting());

        if (changes.hasNotificationSetting() && (!changes.getNotificationSetting().getDeleted() || changes.getNotificationSetting().getUpdatedAt() >= before))
            purged.setNotificationSetting(changes.getNotificationSetting());

        if (changes.hasUnitSetting() && (!changes.getUnitSetting().getDeleted() || changes.getUnitSetting().getUpdatedAt() >= before))
            purged.setUnitSetting(changes.getUnitSetting());

        if (changes.hasUser() && (!changes.getUser().getDeleted() || changes.getUser().getUpdatedAt() >= before))
            purged.setUser(changes.getUser());

        if (changes.hasUserThresholdHeartRateSetting() && (!changes.getUserThresholdHeartRateSetting().getDeleted() || changes.getUserThresholdHeartRateSetting().getUpdatedAt() >= before))
            purged.setUserThresholdHeartRateSetting(changes.getUserThresholdHeartRateSetting());

        if (changes.hasUserThresholdPowerSetting() && (!changes.getUserThresholdPowerSetting().getDeleted() || changes.getUserThresholdPowerSetting().getUpdatedAt() >= before))
            purged.setUserThresholdPowerSetting(changes.getUserThresholdPowerSetting());

        // Repeated lists are filtered with the same test and keep their input order.
        for (Model.Activity activity : changes.getActivitiesList()) {
            if (!activity.getDeleted() || activity.getUpdatedAt() >= before)
                purged.addActivities(activity);
        }

        for (Model.AntSensor sensor : changes.getAntSensorsList()) {
            if (!sensor.getDeleted() || sensor.getUpdatedAt() >= before)
                purged.addAntSensors(sensor);
        }

        for (Model.BleSensor sensor : changes.getBleSensorsList()) {
            if (!sensor.getDeleted() || sensor.getUpdatedAt() >= before)
                purged.addBleSensors(sensor);
        }

        for (Model.Course course : changes.getCoursesList()) {
            if (!course.getDeleted() || course.getUpdatedAt() >= before)
                purged.addCourses(course);
        }

        for (Model.Profile profile : changes.getProfilesList()) {
            if (!profile.getDeleted() || profile.getUpdatedAt() >= before)
                purged.addProfiles(profile);
        }

        for (Model.TileSet tileSet : changes.getTileSetsList()) {
            if (!tileSet.getDeleted() || tileSet.getUpdatedAt() >= before)
                purged.addTileSets(tileSet);
        }

        for (Model.Workout workout : changes.getWorkoutsList()) {
            if (!workout.getDeleted() || workout.getUpdatedAt() >= before)
                purged.addWorkouts(workout);
        }

        return purged.build();
    }


    /*
     * Cached config
     */

    public static Model.Changes readChanges(File file)
        throws IOException
    {
        // Parses the whole file as one Changes message. Any IOException other than a missing file
        // propagates to the caller, including the parse failure protobuf raises for corrupt bytes.
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
            return Model.Changes.parseFrom(stream);
        } catch (FileNotFoundException e) {

            // A missing file counts as an empty set with lastSeq 0, so a first run on a new device
            // merges against nothing instead of failing.
            return Model.Changes.newBuilder().setLastSeq(0).build();

        } finally {
            // stream stays null when FileInputStream throws, hence the guard; close errors are
            // ignored because the message is already parsed.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {}
            }
        }
    }

    public static void writeChanges(File file, Model.Changes changes)
        throws IOException
    {
        // Replaces any earlier contents of the file, because FileOutputStream truncates the file
        // when it opens it.
        OutputStream stream = null;
        // Runs before the try block. If it throws, for example because the parent directory is
        // missing, nothing is deleted and the exception goes straight to the caller; for an
        // existing file it returns false and the write goes on.
        file.createNewFile();
        try {
            stream = new FileOutputStream(file);
            changes.writeTo(stream);
        } catch (IOException e) {

            // A failed write can leave a truncated message. Deleting it means the next readChanges
            // sees a missing file and returns an empty set instead of a parse error.
            if (!file.delete()) {
                Log.w(TAG, String.format("Failed to delete file %s on exception", file.getAbsolutePath()));
            }

            // Rethrown so that run abandons the sync and returns false.
            throw e;

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {}
            }
        }
    }








    /**
     * Downloads this user's server copy of the device configuration, parses it and removes the
     * temporary file. A failed request becomes an IOException, which run catches so it can go on
     * with the cached cloud copy.
     */
    public final Model.Changes getCloudConfig(final Context context, final long userId, final TPDevice device) throws IOException
    {
        // The download lands in a tmp folder under the cloud cache directory, which is created on
        // demand; failing to create it aborts this call.
        final File tmpDir = new File(SyncConfigFilesCloudWorker.getCloudCachedConfigDir(context, device.getMac()), "tmp");
        if (!tmpDir.exists() && !tmpDir.mkdirs()) {
            throw new IOException("Failed to create tmp directory.");
        }

        // Path parts in order: user id, manufacturer id, serial, then the fixed stages_config.bin
        // name that every local copy also uses.
        String url = String.format("/rest/users/headunits/download/%d/%d/%s/%s",
                                   userId,
                                   device.getManufacturerId(),
                                   device.getSerial(),
                                   "stages_config.bin");

        TPResponse<File> r = TPClient.SINGLETON.doGetDownload(tmpDir, url, true);

        // Status and file existence are checked before parsing; otherwise a missing file would
        // reach readChanges and be read as an empty configuration.
        if (r == null || r.code != 200 || r.result == null || !r.result.exists())
            throw new IOException();

        Model.Changes changes = readChanges(r.result);

        // A failed delete only logs a warning, since the parsed message is already in memory.
        if (!r.result.delete()) {
            Log.w(TAG, String.format("Unable to delete temporary file: %s", r.result.getAbsolutePath()));
        }

        return changes;
    }

    /**
     * Fetches the account attribute map. The anonymous TypeToken subclass keeps the generic
     * Map<String, Object> type at run time so the JSON can be parsed into it; Gson turns JSON
     * numbers in such a map into Double, which is why run casts ts to Double.
     */
    public final Map<String, Object> getUserAttributes(long userId) throws IOException
    {
        Type _type = new TypeToken<Map<String, Object>>(){}.getType();
        TPResponse<Map<String, Object>> r = TPClient.SINGLETON.doGet(_type, String.format("/rest/users/attributes/get/%s", userId));

        // A non-200 status or an empty body is reported as an IOException; run only logs it.
        if (r.code != 200 || r.result == null) {
            throw new IOException();
        }

        return r.result;
    }


    /**
     * Overwrites the device cache file; both the overwrite path and the merge path of run use it.
     */
    public final void writeDeviceCacheChanges(Context context, Model.Changes changes) throws IOException
    {
        writeChanges(new File(getDeviceConfigCacheDir(context, dashio.device), "stages_config.bin"), changes);
    }

    /**
     * Overwrites the file in the cloud cache folder, whose path SyncConfigFilesCloudWorker
     * defines.
     */
    public final void writeCloudCacheChanges(Context context, Model.Changes changes) throws IOException
    {
        writeChanges(new File(SyncConfigFilesCloudWorker.getCloudCachedConfigDir(context, dashio.device), "stages_config.bin"), changes);
    }

    /**
     * Returns true when the sync finished or was skipped, and false only when an IOException
     * escaped; progress goes to state from 10 to 100. Device, cloud, local and account data are
     * gathered first, merged in a fixed order, purged and written to the three caches. The result
     * is then pushed back to the device and queued for upload, each push gated on whether that
     * source was actually read this run.
     */
    @Override
    public boolean run(Context context, DeviceState state)
    {
        // An unsupported device API is not treated as a failure: true is returned and nothing is
        // read or written.
        if (!canSyncDevice()) {
            Log.w(TAG, "Dash API is newer than app supports. Exiting.");
            return true;
        }

        // These flags gate the final pushes: data goes back to the device or up to the cloud only
        // if that source was freshly read this run.
        boolean hasCloudSynced = false, hasDeviceSynced = false;

        try {

            /*
             * Read/Write Device Cache
             */

            state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.reading, 10);
            // The cached device copy is read first; it is what gets merged when the device cannot
            // be read now.
            Model.Changes deviceCache = readChanges(new File(getDeviceConfigCacheDir(context, dashio.device), "stages_config.bin"));

            Model.Changes deviceChanges = dashio.getProfileAndSettingChanges(0L);
            Long deviceChangeReadFinishTime = dashio.getSetupTime();

            // Both values are needed. If either is null, the cached copy stands in and
            // hasDeviceSynced stays false, so the merged result is not written to the device and
            // lastConfigSync does not move.
            if (deviceChanges == null || deviceChangeReadFinishTime == null) {
                Log.w(TAG, "Unable to update device cache at this time. Syncing with cached data.");
            } else {

                long lastConfigSyncTs = dashio.device.getLastConfigSync();

                // If getSetupTime is later than the last recorded sync, the device copy is taken
                // as it is. It overwrites all four files, a cloud upload is queued and the
                // timestamp is updated, with no merge. Example: lastConfigSync 1000 and setup time
                // 1500 take this path, while setup time 900 falls through to the merge.
                if (deviceChangeReadFinishTime > lastConfigSyncTs) {
                    writeDeviceCacheChanges(context, deviceChanges);
                    writeChanges(new File(getAppConfigCacheDir(context, dashio.device), "stages_config.bin"), deviceChanges);
                    writeCloudCacheChanges(context, deviceChanges);
                    writeChanges(new File(SyncConfigFilesCloudWorker.getCloudUploadConfigDir(context, dashio.device), "stages_config.bin"), deviceChanges);
                    GlobalService.getInstance().scheduleNow(new SyncConfigFilesCloudTask(context, dashio.device));

                    // Stamped with wall-clock time after the writes and saved through
                    // DeviceManager, so the next run compares getSetupTime against it.
                    dashio.device.setLastConfigSync(System.currentTimeMillis());
                    DeviceManager.SINGLETON.save();

                    // Returning here skips the cloud download, the attribute overlay and the
                    // purge.
                    return true;
                }

                // The cached copy is a and the device copy is b, so a tie keeps the cached record
                // and any newer device record replaces it.
                MergeChangesResult deviceMerge = mergeChanges(deviceCache, deviceChanges);

                deviceCache = deviceMerge.merged;
                // Written before the cloud step, so a later IOException still leaves this device
                // read saved on disk.
                writeDeviceCacheChanges(context, deviceCache);

                hasDeviceSynced = true;
            }

            /*
             * Read/Write User Cloud Cache
             */

            state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.reading, 20);
            // The cached cloud copy is the base that the download is merged into, and the fallback
            // when there is no user or the download fails.
            Model.Changes cloudCache = readChanges(new File(SyncConfigFilesCloudWorker.getCloudCachedConfigDir(context, dashio.device), "stages_config.bin"));

            UserManager.SINGLETON.refresh();
            VUser user = UserManager.SINGLETON.mUser;

            // Without a user there is no download and no attribute overlay, and hasCloudSynced
            // stays false.
            if (user == null) {
                Log.w(TAG, "User is not logged into Link account. Syncing with cached data.");

            } else {

                try {
                    Model.Changes remoteCache = getCloudConfig(context, user.getId(), dashio.device);
                    // The local cloud cache is a and the server copy is b, so equal timestamps
                    // keep the local record.
                    MergeChangesResult cloudMerge = mergeChanges(cloudCache, remoteCache);

                    cloudCache = cloudMerge.merged;
                    writeCloudCacheChanges(context, cloudCache);
                    // Set only after the merged copy is saved; this flag alone allows the upload
                    // near the end of run.
                    hasCloudSynced = true;

                } catch (IOException e) {
                    // Download failures are not fatal: the sync goes on with cached cloud data,
                    // but nothing is uploaded this run.
                    Log.w(TAG, "Unable to update cloud cache at this time. Syncing with cached data.");
                }

                // Get latest user attributes
                try {
                    Map<String, Object> atts = getUserAttributes(user.getId());
                    // A missing ts leaves the user's stored modified time unchanged; a present one
                    // is truncated to a long.
                    Double ts = (Double) atts.get("ts");

                    if (ts != null) {
                        user.setModifedTime(ts.longValue());
                    }

                } catch (IOException e) {
                    Log.w(TAG, "Failed to get user attributes.", e);
                }

                // The overlay needs both a modified time and attributes; otherwise cloudCache goes
                // into the merges unchanged.
                if (user.getModifedTime() != null && user.getAtts() != null) {

                    // User
                    if (user.getModifedTime() > cloudCache.getUser().getUpdatedAt()) {

                        // Account attributes win only when their modified time is newer than the
                        // User record. An absent User reads as the default instance with updatedAt
                        // 0, so any positive modified time creates one. Example: a modified time
                        // of 5000 against updatedAt 4000 rebuilds User stamped 5000.
                        Model.Changes.Builder newChanges = Model.Changes.newBuilder(cloudCache);
                        Model.User.Builder newUser = Model.User.newBuilder(cloudCache.getUser());

                        // Only male and female map to explicit values; any other gender, or none,
                        // becomes UNSPECIFIED and replaces a gender already stored.
                        if (user.getAtts().getGender() != null) {
                            if (user.getAtts().getGender() == Gender.male) {
                                newUser.setGender(Model.Gender.MALE);
                            } else if (user.getAtts().getGender() == Gender.female) {
                                newUser.setGender(Model.Gender.FEMALE);
                            } else {
                                newUser.setGender(Model.Gender.UNSPECIFIED);
                            }
                        } else {
                            newUser.setGender(Model.Gender.UNSPECIFIED);
                        }


                        // Weight and date of birth are copied only when present, so otherwise the
                        // cached values stay.
                        if (user.getAtts().getWeight() != null) {
                            newUser.setWeight(user.getAtts().getWeight().floatValue());
                        }

                        if (user.getAtts().getDob() != null) {
                            newUser.setDob(user.getAtts().getDob());
                        }

                        // Stamping with the account time lets this record beat older copies in the
                        // merges below, and keeps the block from running again until the account
                        // time moves past it.
                        newUser.setUpdatedAt(user.getModifedTime());

                        newChanges.setUser(newUser.build());

                        cloudCache = newChanges.build();
                    }

                    // User threshold heart rate
                    if (user.getModifedTime() > cloudCache.getUserThresholdHeartRateSetting().getUpdatedAt()) {

                        // Each overlay block rebuilds cloudCache from the previous block's result,
                        // so the three updates stack instead of replacing one another.
                        Model.Changes.Builder newChanges = Model.Changes.newBuilder(cloudCache);
                        Model.UserThresholdHeartRateSetting.Builder newUserThresholdHeartRateSetting
                            = Model.UserThresholdHeartRateSetting.newBuilder(cloudCache.getUserThresholdHeartRateSetting());

                        if (user.getAtts().getMaxHr() != null) {
                            newUserThresholdHeartRateSetting.setMaxHeartRate(user.getAtts().getMaxHr());
                        }

                        if (user.getAtts().getThresholdBpm() != null) {
                            newUserThresholdHeartRateSetting.setFthr(user.getAtts().getThresholdBpm());
                        }

                        newUserThresholdHeartRateSetting.setUpdatedAt(user.getModifedTime());

                        newChanges.setUserThresholdHeartRateSetting(newUserThresholdHeartRateSetting.build());

                        cloudCache = newChanges.build();
                    }

                    // User threshold power
                    if (user.getModifedTime() > cloudCache.getUserThresholdPowerSetting().getUpdatedAt()) {

                        // The power threshold follows the same newer-than test; ftp is copied from
                        // thresholdWatts only when present.
                        Model.Changes.Builder newChanges = Model.Changes.newBuilder(cloudCache);
                        Model.UserThresholdPowerSetting.Builder newUserThresholdPowerSetting
                            = Model.UserThresholdPowerSetting.newBuilder(cloudCache.getUserThresholdPowerSetting());

                        if (user.getAtts().getThresholdWatts() != null) {
                            newUserThresholdPowerSetting.setFtp(user.getAtts().getThresholdWatts());
                        }

                        newUserThresholdPowerSetting.setUpdatedAt(user.getModifedTime());

                        newChanges.setUserThresholdPowerSetting(newUserThresholdPowerSetting.build());
                        cloudCache = newChanges.build();
                    }

                }
            }


            /*
             * Merge Local App with Cloud App
             */

            state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.processing, 30);
            // The local app copy is merged with the cloud result, and then the device copy with
            // that. Because the first argument wins ties, matching timestamps resolve device over
            // local and local over cloud. Only the merged outputs are used here.
            Model.Changes localCache = readChanges(new File(getAppConfigCacheDir(context, dashio.device), "stages_config.bin"));
            MergeChangesResult localCloudMerge = mergeChanges(localCache, cloudCache);

            state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.processing, 40);
            MergeChangesResult deviceMerge = mergeChanges(deviceCache, localCloudMerge.merged);

            state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.processing, 50);
            Model.Changes merged = deviceMerge.merged;

            // 7776000000 ms is 90 × 24 × 3600 × 1000, so deleted records last updated more than 90
            // days ago are dropped, while newer deletions stay in the caches and in what is pushed
            // out.
            long cutoff = System.currentTimeMillis() - 7776000000L; // 90 days
            merged = purgeChanges(merged, cutoff);


            /*
             * Update Caches
             */

            state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.writing, 60);
            // All three caches get the same purged result, so the next run starts from matching
            // copies.
            writeDeviceCacheChanges(context, merged);
            writeChanges(new File(getAppConfigCacheDir(context, dashio.device), "stages_config.bin"), merged);
            writeCloudCacheChanges(context, merged);


            /*
             * Sync Device
             */

            state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.writing, 70);
            // Pushed only when the device was read this run, so a result built from a cached
            // device copy is not written back to it.
            if (hasDeviceSynced) {
                dashio.putChanges(merged, false);
            }

            state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.writing, 80);
            if (hasCloudSynced) {
                // The upload file is written and the cloud task queued only after a successful
                // download, so the upload includes the server copy fetched this run.
                writeChanges(new File(SyncConfigFilesCloudWorker.getCloudUploadConfigDir(context, dashio.device), "stages_config.bin"), merged);
                GlobalService.getInstance().scheduleNow(new SyncConfigFilesCloudTask(context, dashio.device));
            }

            state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.completed, 100);
            // lastConfigSync moves only after a device read, matching the push above; a setup time
            // later than this stamp sends the next run down the overwrite path.
            if (hasDeviceSynced) {
                dashio.device.setLastConfigSync(System.currentTimeMillis());
                DeviceManager.SINGLETON.save();
            }

            return true;

        } catch (IOException e) {

            // Any cache read or write failure ends here; files already written in this run are
            // left as they are.
            Log.e(TAG, "Failed to sync config.", e);
            return false;
        }
    }
}
