package valderex.com.au.services.tasks.workers.v2;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.util.CollectionUtils;
import com.drabetec.dash2.protobuf.Model;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.valderex.services.activities.VUserWorkoutResult;

import valderex.com.au.api.UserManager;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.ble.commands.v2.SyncType;
import valderex.com.au.ble.commands.v2.messages.operations.request.ClosePutFileRequest;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.workers.ActivityDetailsCache;
import valderex.com.au.services.tasks.workers.CachedActivity;
import valderex.com.au.utils.GlobalConfig;

/**
 * Synchronises workout files to a Dash running API version 2. It writes all files to the `.dash/workouts/calendar`
 * directory.
 * <p/>
 * Workouts are compared with Dash using CRC32 checks.
 */
public class SyncWorkoutFilesDashV2Worker extends AbstractDashV2Worker {
    /**
     * Dash builds up to and including this number get the workout file written a second time, as a generic file.
     */
    public static final Double DASH_BUILD_NUMBER_NEEDS_DOUBLE_WRITE_FILE = 5047d;
    /**
     * Cached calendar workout details, each holding its activity, cache file and CRC32.
     */
    public final ActivityDetailsCache mActivityDetailsCache;

    /**
     * @param dashIO dash to communicate with
     */
    public SyncWorkoutFilesDashV2Worker(final Context context, final DashIO_V2 dashIO) {
        super(dashIO, SyncType.WORKOUTS);
        mActivityDetailsCache = new ActivityDetailsCache(context, ActivityDetailsCache.ActivityType.CALENDAR_WORKOUTS);
    }

    /**
     * Synchronise Dash workouts with local cache. This method will write new, or modified, workout files to Dash
     * directory .dash/workouts/calendar. Lastly we mark as deleted the index entry for any workouts which
     * exist on Dash, but not on mobile.
     *
     * @param context         android app context
     * @param dashCalendarMap map of Dash workout index entries, keyed by workout id
     * @return true on success
     */
    @SuppressWarnings({"OverlyLongMethod", "ConstantConditions", "NestedMethodCall"})
    public boolean process(final Context context, final Map<String, Model.Workout> dashCalendarMap) {
        boolean writeError = false;

        // Load list of workout files for this Dash
        final File cachedWorkoutsDir = SyncWorkoutFilesCloudV2Worker.getCachedWorkoutsDir(context);

        // Process if directory exists
        if (cachedWorkoutsDir.exists()) {
            final Set<CachedActivity> mobileActivities = mActivityDetailsCache.loadActivitiesDetails();

            // For each cached workout check it with 'dashCalendarMap', copy to device if it does not exist, or modified.
            final File[] workoutFiles = cachedWorkoutsDir.listFiles();

            if (workoutFiles != null) {
                final int activity_count = mobileActivities.size();
                int write_count = 0;

                // Determine if we need to write the file a second time
                final boolean needs_double_write_file;
                final Double build = dashio.device.getBuild();
                // Builds at or below the threshold also receive a second, generic write after the
                // index update.
                needs_double_write_file = build <= DASH_BUILD_NUMBER_NEEDS_DOUBLE_WRITE_FILE;

                for (final CachedActivity cachedActivity : mobileActivities) {
                    final VUserWorkoutResult mobileActivity = cachedActivity.activityDetails;
                    final String unique_name_safe = String.valueOf(mobileActivity.getActivityId());
                    final String id = UserManager.SINGLETON.mDomain + "-" + unique_name_safe;

                    final File cacheFile = cachedActivity.cacheFile;

                    String workoutFileName = ".dash/workouts/calendar/" + cacheFile.getName();
                    final int percent_start = DeviceState.percent(write_count, activity_count);
                    final int percent_end = DeviceState.percent(write_count + 1, activity_count);
                    final long cacheCrc = cachedActivity.crc32;

                    // 'match' will be a Dash workout with the same 'id' attribute.
                    final Model.Workout match = dashCalendarMap.remove(id);

                    boolean forceTempWrite = false;
                    boolean forceGenericWrite = false;
                    boolean justUpdateDetails = false;
                    if (match == null) {
                        forceTempWrite = true;
                        forceGenericWrite = true;
                    } else {
                        // The proto CRC is a signed int. Masking gives the unsigned value, so a
                        // stored -1 becomes 4294967295 and can equal the long CRC32 of the cache
                        // file.
                        final long dashCrc = match.getCrc32() & 0xFFFFFFFFL;

                        // An entry without a name keeps the Dash file name and gets only an index
                        // rewrite, plus the generic write on older builds. No temporary write is
                        // done.
                        if (match.getName() == null) {
                            workoutFileName = match.getFilename();
                            forceGenericWrite = true;
                        } else if (match.getDeleted()) {
                            workoutFileName = match.getFilename();
                            forceTempWrite = true;
                            forceGenericWrite = true;
                        } else if (dashCrc == cacheCrc || match.getUpdatedAt() >= mobileActivity.getModifedTime()) {
                            // If CRC32 values match, or Dash still has the current workout - leave existing file,
                            // but check if any metadata fields require updating, such as name or timezone changes.
                            if ((!CollectionUtils.same(mobileActivity.getName(), match.getName())) ||
                                    (!CollectionUtils.same(mobileActivity.getTz(), match.getTimezone())) ||
                                    (!CollectionUtils.same(mobileActivity.getTs(), match.getScheduledAt()))) {
                                workoutFileName = match.getFilename();
                                justUpdateDetails = true;
                            }
                        } else {
                            // Mobile is newer and the CRC differs, so the content is replaced
                            // under the existing Dash file name.
                            workoutFileName = match.getFilename();
                            forceTempWrite = true;
                        }
                    }

                    long fileCrc = cacheCrc;
                    boolean writeFileSucceeded = true;

                    // When no flag is set, nothing is sent for this workout and only the progress
                    // advances.
                    if (forceTempWrite || forceGenericWrite || justUpdateDetails) {
                        // Begin write progress
                        state.update(dashio.device, DeviceState.TaskType.workouts, null, DeviceState.TaskState.writing, percent_start);
                        // A metadata-only update skips the file upload.
                        if (!justUpdateDetails) {
                            if (!writeFile(workoutFileName, cacheFile, fileCrc, ClosePutFileRequest.OpCode.SAVE_TEMPORARY, percent_start, percent_end)) {
                                Log.w("SyncWorktFilesDshV2Wrkr", String.format("process Write Temporary FAILED - %s", workoutFileName));
                                writeFileSucceeded = false;
                                writeError = true;
                            }
                        }

                        final Model.Workout.Builder builder = Model.Workout.newBuilder();

                        builder.setId(id);
                        builder.setFilename(workoutFileName);
                        builder.setType(Model.WorkoutType.WORKOUT_TYPE_CALENDAR);
                        if (match == null) {
                            builder.setCreatedAt(mobileActivity.getModifedTime());
                        } else {
                            builder.setCreatedAt(match.getCreatedAt());
                        }
                        // Narrowing keeps the low 32 bits, so CRCs above 2147483647 are stored as
                        // negative ints, matching the mask used on read.
                        builder.setCrc32(justUpdateDetails && !needs_double_write_file ? match.getCrc32() : (int) fileCrc);
                        builder.setName(mobileActivity.getName());
                        builder.setTimezone(mobileActivity.getTz());
                        final Long ts = mobileActivity.getTs();
                        if (ts != null) {
                            builder.setScheduledAt(ts);
                        }
                        // New entries start inactive. Existing entries keep their active flag.
                        builder.setActive(match != null && match.getActive());

                        long updatedAt = mobileActivity.getModifedTime();
                        // The updatedAt value must exceed Dash's own. For example, Dash 1000 and
                        // mobile 900 gives 1001.
                        if (match != null && updatedAt <= match.getUpdatedAt()) {
                            updatedAt = match.getUpdatedAt() + 1; // if the mobile time is <= dash time, change mobile time to be newer than dash time.
                        }
                        builder.setUpdatedAt(updatedAt);
                        builder.setDeleted(false);

                        final Model.Workout workoutProto = builder.build();

                        final Model.Changes.Builder changesBuilder = Model.Changes.getDefaultInstance().toBuilder();
                        changesBuilder.addWorkouts(workoutProto);

                        // The index is only changed when the file upload succeeded, so an entry
                        // never points at a file that failed to upload.
                        if (writeFileSucceeded) {
                            if (putChanges(changesBuilder.build())) {

                                // Older Dash builds get the file written again, as a generic file.
                                if (needs_double_write_file) {
                                    // The second write happens only after the index update has
                                    // succeeded.
                                    if (!writeFile(workoutFileName, cacheFile, fileCrc, ClosePutFileRequest.OpCode.SAVE_GENERIC, percent_start, percent_end)) {
                                        writeError = true;
                                        Log.w("SyncWorktFilesDshV2Wrkr", String.format("process Write Generic FAILED - %s", workoutFileName));
                                    }
                                }
                            } else {
                                Log.w("SyncWorktFilesDshV2Wrkr", String.format("process Put Changes FAILED - %s", workoutFileName));

                                writeError = true;
                            }
                        }
                    }

                    write_count++;
                    state.update(DeviceState.TaskState.writing, percent_end);
                }
            }

            // For all remaining 'dashCalendarMap' workout entries - change the attributes to 'deleted=true',
            // updatedAt to NOW, and write the entry back to Dash.
            final List<Model.Workout> items = new LinkedList<>();
            // Entries here had no cached counterpart on mobile. They keep every field except
            // deleted and updatedAt.
            for (final Model.Workout w : dashCalendarMap.values()) {
                // Mark workout as 'deleted' on Dash; apart from updatedAt no other attributes are changed.
                final Model.Workout.Builder builder = Model.Workout.newBuilder(w);
                builder.setDeleted(true);
                builder.setUpdatedAt(System.currentTimeMillis());

                items.add(builder.build());
            }

            if (items.size() > 0) {
                // Write Workout info
                final Model.Changes.Builder changesBuilder = Model.Changes.getDefaultInstance().toBuilder();
                changesBuilder.addAllWorkouts(items);
                // The result is ignored, so a failed deletion update does not make process return
                // false.
                putChanges(changesBuilder.build());
            }

        } else {
            Log.w("SyncWorktFilesDshV2Wrkr", "process Cache directory does not exist. Exiting. " + cachedWorkoutsDir);
        }

        return !writeError;
    }

    /**
     * An IOException counts as failure rather than propagating, so the loop moves on to the next
     * workout.
     */
    public final boolean putChanges(final Model.Changes changes) {
        boolean putSuccess = false;
        try {
            if (dashio.putChanges(changes, true)) {
                putSuccess = true;
            }
        } catch (IOException e) {
            // Put failed - continue to the next workout
        }
        return putSuccess;
    }

    @Override
    public boolean run(final Context context, final DeviceState _state) {
        final boolean workoutDownloadsEnabled = GlobalConfig.SettingsKey.ENABLE_WORKOUT_DOWNLOADS_BOOL.getBool(context);
        // With workout downloads disabled and a positive workout-day setting on the device, the
        // sync is skipped and reported as success.
        if (!workoutDownloadsEnabled && dashio.device.getWorkoutDays() != null && dashio.device.getWorkoutDays() > 0) {
            return true;
        }
        // Reported as success so an unsupported Dash API does not count as a sync error.
        if (!canSyncDevice()) {
            Log.w("SyncWorktFilesDshV2Wrkr", "Dash API is newer than app supports. Exiting.");
            return true;
        }
        state = _state;
        try {
            // Load changes from Dash.
            final Model.Changes existing_workouts = dashio.getWorkoutChanges();

            // Build map of workout entries, keyed by Dash workout id (String). As id is stored in the index
            // file, we will be able to match local cache file with index entry using that.
            final Map<String, Model.Workout> dashCalendarWorkoutsMap = new HashMap<>();
            if (existing_workouts != null) {
                final List<Model.Workout> existing_workouts_items = existing_workouts.getWorkoutsList();
                if (existing_workouts_items != null) {
                    for (final Model.Workout it : existing_workouts_items) {
                        // Only calendar workouts take part. Other types are never marked deleted
                        // here.
                        if (it.getType() == Model.WorkoutType.WORKOUT_TYPE_CALENDAR) {
                            dashCalendarWorkoutsMap.put(it.getId(), it);
                        }
                    }
                }
            }

            // Synchronise cached workouts with Dash
            if (process(context, dashCalendarWorkoutsMap)) {
                // The last-sync time is recorded only when every write succeeded.
                dashio.device.setLastWorkoutSync(System.currentTimeMillis());
                DeviceManager.SINGLETON.save();
            }
        } catch (final Exception e) {
            log_e(e);
            return false;
        }
        return true;
    }

    /**
     * Wraps the upload so an IOException is reported as false. Progress runs from percent_start to
     * percent_end.
     */
    public final boolean writeFile(
        final String name,
        final File sourceFile,
        final long expectedCrc32,
        final ClosePutFileRequest.OpCode opCode,
        final int percent_start,
        final int percent_end) {

        boolean uploadSuccess = false;
        try {
            uploadSuccess = dashio.upload(name, sourceFile, expectedCrc32, opCode, DashIO.getProgressTracker(state, null, DeviceState.TaskState.writing, percent_start, percent_end));
        } catch (final IOException e) {
            // Upload failed - report failure
        }
        return uploadSuccess;
    }
}
