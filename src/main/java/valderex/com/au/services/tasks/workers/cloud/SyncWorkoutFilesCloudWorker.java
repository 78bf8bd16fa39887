/*
 * Finds the logged-in user's pending ride workouts and downloads each one as a workout file in the
 * format chosen at construction. Only workouts that have a workoutId, no fileId and a type other
 * than rest are requested. The class overrides hooks of its sync base class: the search fields and
 * filter, the modified time, which results to skip, the file name and extension, and the download
 * itself. The format's cloud path picks the server endpoint, while its extension and suffix build
 * the local file name.
 */
package valderex.com.au.services.tasks.workers.cloud;

import android.content.Context;
import android.util.Log;

import au.com.valderex.enums.ActivityType;
import au.com.valderex.enums.UserWorkoutState;
import au.com.valderex.enums.WorkoutType;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import net.valderex.services.VSearchInput;
import net.valderex.services.activities.VUserWorkoutResult;
import net.valderex.services.files.VUserWorkoutFileSearch;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.api.UserManager;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.workers.ActivityDetailsCache;
import valderex.com.au.utils.GlobalConfig;

public abstract class SyncWorkoutFilesCloudWorker extends AbstractSyncUpcomingActivitiesCloudWorker {
    /**
     * FIT and FIT_DASH share the ".fit" extension, so only the "-dash" suffix keeps their local
     * names apart: for an id of 42 they give "42.fit" and "42-dash.fit".
     */
    public enum WorkoutFileFormat {
        STAGES_WORKOUT(".swo", "stages", ""),
        FIT_DASH(".fit", "fitdash", "-dash"),
        FIT(".fit", "fit", "");

        public final String mExtension, mCloudPath, mFileNameSuffix;

        WorkoutFileFormat(String extension, String cloudPath, String fileNameSuffix) {
            mExtension = extension;
            mCloudPath = cloudPath;
            mFileNameSuffix = fileNameSuffix;
        }
    }

    public final WorkoutFileFormat mWorkoutFileFormat;

    public SyncWorkoutFilesCloudWorker(Context context, int taskId, WorkoutFileFormat workoutFileFormat, String taskTag) {
        super(context, taskId, taskTag, ActivityDetailsCache.ActivityType.CALENDAR_WORKOUTS);
        mWorkoutFileFormat = workoutFileFormat;
    }

    @Override
    public void decorate(VSearchInput<VUserWorkoutFileSearch> input, VUserWorkoutFileSearch filter) {
        // The field names are sent as written, including "modifedTime". Those names match the
        // getModifedTime getter that getLastModifiedTime reads, and "scheduled.simple" is the
        // field that discard checks.
        input.setFields(Arrays.asList(
            "name",
            "state",
            "modifedTime",
            "workout",
            "scheduled.durationSecs",
            "scheduled.time",
            "scheduled.preDescr",
            "scheduled.tscorepwr",
            "ts",
            "tz",
            "scheduled.simple"
        ));

        // download cannot work without a workoutId, so results lacking one are filtered out at the
        // server.
        filter.setIsNull(Arrays.asList("fileId"));
        filter.setIsNotNull(Arrays.asList("workoutId"));
        // This needs a logged-in user, because mUser is dereferenced without a null check.
        filter.setUserIds(Arrays.asList(UserManager.SINGLETON.mUser.getId()));

        filter.setState(UserWorkoutState.pending);
        filter.setExcludeWorkouts(Arrays.asList(WorkoutType.rest));

        filter.setRanges(new HashMap<>());

        filter.setSports(Arrays.asList(ActivityType.ride));
    }

    @Override
    public long getLastModifiedTime(VUserWorkoutResult result) {
        // A missing modified time becomes 0, which avoids unboxing a null Long.
        return result.getModifedTime() != null ? result.getModifedTime() : 0;
    }

    @Override
    public String getExtn() {
        return mWorkoutFileFormat.mExtension;
    }

    @Override
    public String getFilename(VUserWorkoutResult workout) {
        // For an id of "123", FIT_DASH gives "123-dash.fit" and STAGES_WORKOUT gives "123.swo".
        return String.format(Locale.US, "%s%s%s", getId(workout), mWorkoutFileFormat.mFileNameSuffix, getExtn());
    }

    @Override
    public DeviceState.TaskType getTaskState() {
        return DeviceState.TaskType.workouts;
    }

    @Override
    public boolean discard(VUserWorkoutResult result) {
        // Only workouts with a schedule whose simple flag is explicitly false are kept. A missing
        // schedule, a missing flag or a true flag all discard the result.
        return result.getScheduled() == null || result.getScheduled().getSimple() == null
            || result.getScheduled().getSimple();
    }

    @Override
    public boolean isPreferenceEnabled(Context context) {
        boolean enabled = GlobalConfig.SettingsKey.ENABLE_WORKOUT_DOWNLOADS_BOOL.getBool(context);
        int lookaheadDays = getLookAheadDays();
        // A look-ahead of zero or fewer days disables the worker even when the setting is on.
        return enabled && lookaheadDays > 0;
    }

    @Override
    public int getMaxFiles() {
        return 100;
    }

    @Override
    public String getDisplayname(VUserWorkoutResult file) {
        return file.getName();
    }

    @Override
    public String getDashIndexDisplayName(VUserWorkoutResult file) {
        return getDashDisplayAsDate(file);
    }

    @Override
    public boolean download(VUserWorkoutResult workout, File destinationFile) {
        boolean success = false;
        if (workout != null && workout.getWorkoutId() != null) {
            TPResponse response = null;
            // For the FIT format and workoutId 987, the path is
            // "/rest/workouts/download/power/fit/987".
            String downloadPath = String.format(Locale.US, "/rest/workouts/download/power/%s/%d", mWorkoutFileFormat.mCloudPath, workout.getWorkoutId());

            try {
                // The file is first downloaded under the inherited dir, and the response result is
                // then cast to a File. The download counts only with code 200 and a file that
                // exists on disk.
                response = TPClient.SINGLETON.doGetDownload(dir, downloadPath);
                if (response != null && response.code == 200 && response.result != null && ((File)response.result).exists()) {
                    // If the rename fails, the downloaded file is deleted so it does not stay
                    // behind in dir.
                    if (((File)response.result).renameTo(destinationFile)) {
                        success = true;
                    } else {
                        success = false;
                        Log.w(TAG, String.format("download Error renaming result to %s", destinationFile));
                        ((File)response.result).delete();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, String.format(Locale.US, "Failed to download workout. workoutId=%d from %s",
                     workout.getWorkoutId(), downloadPath), e);
            }

            // This runs for every failure, including a non-200 code or a caught exception, and in
            // those cases response may still be null.
            if (!success) {
                Log.w(TAG, String.format("download Error downloading %s response=%s", downloadPath, response));
            }
        }
        return success;
    }
}
