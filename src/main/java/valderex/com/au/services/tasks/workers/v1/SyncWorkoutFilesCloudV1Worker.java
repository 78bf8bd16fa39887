/*
 * Sets up the V1 cloud worker for workouts: results are cached in the app's "workouts" directory,
 * keyed by activity id, in STAGES_WORKOUT format, with "index.dif" as the index name.
 */
package valderex.com.au.services.tasks.workers.v1;

import android.content.Context;

import java.io.File;

import net.valderex.services.activities.VUserWorkoutResult;

import valderex.com.au.services.tasks.workers.cloud.SyncWorkoutFilesCloudWorker;

public class SyncWorkoutFilesCloudV1Worker extends SyncWorkoutFilesCloudWorker {
    public static final WorkoutFileFormat WORKOUT_FILE_FORMAT = WorkoutFileFormat.STAGES_WORKOUT;

    public static File getCachedWorkoutsDir(Context context) {
        return new File(context.getFilesDir(), "workouts");
    }

    public SyncWorkoutFilesCloudV1Worker(Context context) {
        super(context, 1, WORKOUT_FILE_FORMAT, "index.dif");
    }

    @Override
    public String getId(VUserWorkoutResult r) {
        // The activity id becomes each workout's identifier.
        return String.valueOf(r.getActivityId());
    }

    @Override
    public String getDirectory() {
        return "workouts";
    }
}
