/*
 * Configures the inherited cloud workout sync for version 2 by passing the FIT_DASH format, the
 * number 2 and an index file name to the superclass constructor, keeping workouts in the
 * internal-storage folder "workouts2".
 */
package valderex.com.au.services.tasks.workers.v2;

import android.content.Context;

import java.io.File;

import net.valderex.services.activities.VUserWorkoutResult;

import valderex.com.au.api.UserManager;
import valderex.com.au.services.tasks.workers.cloud.SyncWorkoutFilesCloudWorker;

public class SyncWorkoutFilesCloudV2Worker extends SyncWorkoutFilesCloudWorker {

    public final static WorkoutFileFormat WORKOUT_FILE_FORMAT = WorkoutFileFormat.FIT_DASH;

    public SyncWorkoutFilesCloudV2Worker(final Context context) {
        super(context, 2, WORKOUT_FILE_FORMAT, "v2workouts.index.dif");
    }

    public static File getCachedWorkoutsDir(final Context context) {
        return new File(context.getFilesDir(), "workouts2");
    }

    @Override
    public String getId(final VUserWorkoutResult w) {
        // Must match the domain-activity id that SyncWorkoutFilesDashV2Worker builds, or index
        // entries won't pair.
        return UserManager.SINGLETON.mDomain + "-" + w.getActivityId();
    }

    @Override
    public String getDirectory() {
        // Keep equal to getCachedWorkoutsDir's folder name.
        return "workouts2";
    }
}
