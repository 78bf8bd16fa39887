/*
 * Syncs upcoming workouts in several steps. run first checks that a Dash of mDashVersion is saved,
 * that downloads are enabled and that there are days to look ahead. It then queries the cloud for
 * pending ride workouts in that range and passes the results to refreshCache. refreshCache calls
 * getFilename and download for each workout, keeps copies that are still current, writes
 * activities.js and the details cache, deletes files that are no longer listed and replaces the
 * index only when it changed. Progress and errors go to the DeviceState that run stores in state.
 * cancel sets a flag that run reads only when it starts.
 */
package com.drabetec.link.tasks.tasks.workers.cloud;

import android.content.Context;
import android.util.Log;

import au.com.valderex.enums.ActivityType;
import au.com.valderex.enums.UserWorkoutState;
import au.com.valderex.enums.WorkoutType;

import com.google.gson.reflect.TypeToken;
import com.drabetec.link.api.UserManager;
import com.drabetec.link.device.Dash;
import com.drabetec.link.device.Device;
import com.drabetec.link.device.DeviceManager;
import com.drabetec.link.device.DeviceState;
import com.drabetec.link.tasks.tasks.workers.ActivityDetailsCache;
import com.drabetec.link.tasks.tasks.workers.CachedActivity;
import com.drabetec.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

import net.valderex.services.VSearchInput;
import net.valderex.services.VSearchResult;
import net.valderex.services.activities.VUserWorkoutResult;
import net.valderex.services.files.VUserWorkoutFileSearch;
import net.valderex.services.users.VUser;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.utils.GlobalConfig;
import valderex.com.au.utils.GsonManager;

/**
 * Syncs the user's pending ride workouts of the coming days (the longest workout-days setting of
 * the saved Dash units) into the "workouts" directory: one file per workout, activities.js, the
 * details cache and an index file named by mIndexFileName, one "file name, tab, date" line each.
 */
public abstract class AbstractSyncUpcomingActivitiesCloudWorker extends AbstractCloudWorker {
    /**
     * Taken from the runtime class, so log lines carry the subclass's name.
     */
    public final String TAG = getClass().getSimpleName();
    public final File dir;
    /**
     * Set by cancel, possibly from another thread. It is checked only at the start of run, so a
     * sync already under way runs to its end.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final String mIndexFileName;
    public final int mDashVersion;
    /**
     * Set by run and read by refreshCache for progress and errors, so refreshCache needs a run to
     * have set it first.
     */
    public DeviceState state = null;
    public final ActivityDetailsCache mActivityDetailsCache;

    /**
     * The sync runs only while a Dash of the given version is saved.
     */
    public AbstractSyncUpcomingActivitiesCloudWorker(Context context, int dashVersion, String indexFilename, ActivityDetailsCache.ActivityType activityType) {
        mDashVersion = dashVersion;
        // The cached workout files, activities.js, the index and its temporary copy all live in
        // this one directory under the app's files folder.
        dir = new File(context.getFilesDir(), "workouts");
        mIndexFileName = indexFilename;
        mActivityDetailsCache = new ActivityDetailsCache(context, activityType);
    }

    /**
     * Name of the cached file of the given workout.
     */
    public abstract String getFilename(VUserWorkoutResult workout);

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    /**
     * Downloads the workout in the subclass's file format into destinationFile.
     */
    public final boolean download(VUserWorkoutResult workout, File destinationFile) {
        // Because of this cast, download works only when this worker is a
        // SyncWorkoutFilesCloudWorker. That class's file format gives the path segment, and the
        // workout id ends the path.
        final String downloadPath = String.format(Locale.US, "/rest/workouts/download/power/%s/%d",
                ((SyncWorkoutFilesCloudWorker) this).mWorkoutFileFormat.getCloudPath(), workout.getWorkoutId());
        try {
            // The client saves the download into dir. The file it returns is then moved onto
            // destinationFile.
            final TPResponse<File> response = TPClient.SINGLETON.doGetDownload(dir, downloadPath);
            if (response != null && response.code == 200 && response.result != null && response.result.exists()) {
                if (response.result.renameTo(destinationFile)) {
                    return true;
                }
                // When the rename fails, the downloaded file is removed so it is not left in dir,
                // and the method falls through to the warning and returns false.
                response.result.delete();
            }
            Log.w(TAG, String.format("download Error downloading %s response=%s", downloadPath, response));
        } catch (Exception e) {
            // Exceptions from the request or the file move are logged and end in false, like a bad
            // response.
            Log.e(TAG, String.format(Locale.US, "Failed to download workout. workoutId=%d from %s", workout.getWorkoutId(), downloadPath), e);
        }
        return false;
    }

    /**
     * Downloads new or changed workouts, writes activities.js, the details cache and the index,
     * and deletes cached workouts no longer listed.
     */
    public final boolean refreshCache(List<VUserWorkoutResult> activities) {
        // Only files that end in the format's extension are collected, so the deletion below
        // leaves any other file in dir alone.
        final String extension = ((SyncWorkoutFilesCloudWorker) this).mWorkoutFileFormat.getExtension();
        final Map<String, File> existingFiles = new HashMap<>();
        final File[] listFiles = dir.listFiles();
        if (listFiles != null) {
            for (final File file : listFiles) {
                if (file.getName().endsWith(extension)) {
                    existingFiles.put(file.getName(), file);
                }
            }
        }

        // A LinkedHashSet keeps the workouts in list order for the details cache.
        final Set<CachedActivity> cachedActivities = new LinkedHashSet<>();
        // Collects the index text, with one line for each workout kept.
        final StringWriter sw = new StringWriter();
        int i = 0;
        // An explicit iterator lets workouts be removed while walking the list. The list must
        // therefore be mutable, and activities.js receives the pruned list.
        for (Iterator<VUserWorkoutResult> it = activities.iterator(); it.hasNext(); ) {
            final VUserWorkoutResult activity = it.next();
            // Only workouts explicitly marked as not simple are kept.
            if (activity.getWorkoutId() == null || activity.getScheduled() == null || activity.getScheduled().getSimple() == null || activity.getScheduled().getSimple()) {
                it.remove();
                continue;
            }

            final String fileName = getFilename(activity);
            // A missing server time counts as 0.
            final long lastModifiedOnServer = activity.getModifedTime() != null ? activity.getModifedTime() : 0L;
            // Removing the map entry marks the file as still listed, and whatever remains in the
            // map is deleted later. A second workout with the same file name finds no entry and
            // downloads again.
            File resultFile = existingFiles.remove(fileName);

            // Times are compared in whole seconds, since file systems may keep coarser times.
            if (resultFile == null || resultFile.lastModified() / 1000 != lastModifiedOnServer / 1000) {
                // For example, a file time of 5000 ms and a server time of 5999 ms both give 5 s,
                // so no download happens. A server time of 6000 ms would trigger one.
                final File fileCopy = new File(dir, fileName);
                // If the download fails, resultFile keeps the old cached copy when there was one.
                // The stale file then stays listed and the workout is not dropped.
                if (download(activity, fileCopy)) {
                    // Stamping the server time on the file makes the next sync see this copy as
                    // current.
                    fileCopy.setLastModified(lastModifiedOnServer);
                    resultFile = fileCopy;
                }
            }

            // resultFile is null only when there was no cached copy and the download failed. Such
            // workouts are removed from the list.
            if (resultFile != null) {
                cachedActivities.add(new CachedActivity(activity, resultFile));
                // A new formatter is made for each workout, since each may carry its own time
                // zone. The result is the weekday, day number and month, abbreviated in US
                // English.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM", Locale.US);
                if (activity.getTz() != null) {
                    dateFormat.setTimeZone(TimeZone.getTimeZone(activity.getTz()));
                }
                // Without a start time, the workout's name is shown instead.
                final String displayName = activity.getTs() != null ? dateFormat.format(new Date(activity.getTs())) : activity.getName();
                sw.append(String.format("%s\t%s\n", resultFile.getName(), displayName));
            } else {
                it.remove();
            }

            // Progress counts this workout out of the current list size plus two final steps.
            // Removals shrink the total as the loop goes on.
            state.update(state.getMac(), DeviceState.TaskType.workouts, null, DeviceState.TaskState.downloading, null, DeviceState.percent(++i, activities.size() + 2));
        }

        // The index is written to a temporary file first so it can be compared with the current
        // one.
        final File tmpIndex = new File(dir, mIndexFileName + ".tmp");
        final File indexFile = new File(dir, mIndexFileName);
        try {
            // Written after the loop, so it holds only the workouts that were kept, with the
            // fields the query returned.
            FileUtils.writeStringToFile(new File(dir, "activities.js"), GsonManager.getInstance(true).toJson(activities), StandardCharsets.UTF_8);
            mActivityDetailsCache.saveActivitiesDetails(cachedActivities);

            // Whatever is left was not listed any more.
            for (File file : existingFiles.values()) {
                file.delete();
            }
            // Second-to-last progress step: the files are written and old ones deleted.
            state.update(state.getMac(), DeviceState.TaskType.workouts, null, DeviceState.TaskState.downloading, null, DeviceState.percent(++i, activities.size() + 2));

            // The index is only replaced when its content changed.
            FileUtils.writeStringToFile(tmpIndex, sw.toString(), StandardCharsets.UTF_8);
            // Compares the MD5 of both files. An unchanged index is not copied, so it keeps its
            // modification time.
            if (!indexFile.exists() || !Utils.md5(tmpIndex).equals(Utils.md5(indexFile))) {
                FileUtils.copyFile(tmpIndex, indexFile);
            }
            state.update(state.getMac(), DeviceState.TaskType.workouts, null, DeviceState.TaskState.downloading, null, 100);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error writing index file", e);
            // Reports the failure on the device state before returning false. The finally block
            // still runs.
            state.onError();
            return false;
        } finally {
            // Runs on success and on failure, so the temporary index is always removed. The device
            // state is also reset, even after the update to 100.
            tmpIndex.delete();
            state.reset();
        }
    }

    @Override
    public boolean run(Context context, DeviceState state) {
        // A cancelled worker reports success without doing anything.
        if (cancelled.get()) {
            return true;
        }

        this.state = state;

        boolean dashAvailable = false;
        for (Device device : DeviceManager.getInstance().devices()) {
            // Any saved Dash with a matching version enables the sync.
            if (device instanceof Dash && ((Dash) device).getDashVersion() == mDashVersion) {
                dashAvailable = true;
            }
        }
        final int lookAheadDays = DeviceManager.getInstance().getMaxSyncAheadDays();
        // Nothing to do without such a Dash, with downloads turned off or with no days to look
        // ahead.
        if (!dashAvailable || !Utils.getBool(context, GlobalConfig.SettingsKey.ENABLE_WORKOUT_DOWNLOADS_BOOL) || lookAheadDays <= 0) {
            // These cases return true, since there is nothing to sync.
            return true;
        }

        // When the client is not ready or no user with an id is signed in, run returns false
        // without touching the device state.
        if (!TPClient.SINGLETON.ready()) {
            return false;
        }

        final VUser user = UserManager.get() != null ? UserManager.get().getUser() : null;
        if (user == null || user.getId() == null) {
            return false;
        }

        // The directory is created when first needed. Failing to create it counts as an error.
        if (!dir.exists() && !dir.mkdirs()) {
            state.onError();
            return false;
        }

        // Progress starts at 0 only once the query is actually going to be made.
        state.update(state.getMac(), DeviceState.TaskType.workouts, null, DeviceState.TaskState.downloading, null, 0);

        // From the start of today to the end of the last look-ahead day
        final Calendar calendar = new GregorianCalendar();
        // Truncates the current time to midnight today in local time.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        final double floorTs = calendar.getTimeInMillis();
        // The end is midnight lookAheadDays later. For example, 2 days covers today and tomorrow.
        calendar.add(Calendar.DAY_OF_YEAR, lookAheadDays);

        final VUserWorkoutFileSearch filter = new VUserWorkoutFileSearch();
        filter.ranges = new HashMap<>();
        // The range on ts is given as two doubles, start then end, in epoch milliseconds.
        filter.ranges.put("ts", Arrays.asList(floorTs, (double) calendar.getTimeInMillis()));
        filter.userIds = Arrays.asList(user.getId());
        filter.state = UserWorkoutState.pending;
        filter.sports = Arrays.asList(ActivityType.ride);
        filter.excludeWorkouts = Arrays.asList(WorkoutType.rest);
        // Only workouts with a workoutId and no fileId, since download builds its path from the
        // workoutId.
        filter.isNull = Arrays.asList("fileId");
        filter.isNotNull = Arrays.asList("workoutId");

        final VSearchInput<VUserWorkoutFileSearch> input = new VSearchInput<>(filter);
        // Only these fields are requested. refreshCache relies on workoutId, scheduled.simple,
        // modifedTime, ts and tz among them.
        input.setFields(Arrays.asList("name", "state", "modifedTime", "workout", "workoutId", "activityId",
                "scheduled.durationSecs", "scheduled.time", "scheduled.preDescr", "scheduled.tscorepwr", "ts", "tz", "scheduled.simple"));

        final Type type = new TypeToken<VSearchResult<VUserWorkoutResult>>() {}.getType();
        try {
            final TPResponse<VSearchResult<VUserWorkoutResult>> response = TPClient.SINGLETON.doPost(type, input, String.format(Locale.US, "/rest/users/workouts/search/0/%d", 100));
            // Any other status or an empty result falls through to the error log.
            if (response.code == 200 && response.result != null && response.result.getResults() != null) {
                // refreshCache resets the device state itself, so this path returns without
                // reaching the reset below.
                return refreshCache(response.result.getResults());
            }
            Log.e(TAG, "Failed to query upcoming activities");
        } catch (IOException e) {
            Log.e(TAG, "Failed to query upcoming activities", e);
        }
        // A failed query leaves the state reset. Only IOException is caught here.
        state.reset();
        return false;
    }
}
