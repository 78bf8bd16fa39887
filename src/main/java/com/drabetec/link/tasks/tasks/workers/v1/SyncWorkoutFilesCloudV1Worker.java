/*
 * Configures the cloud workout sync with the Stages workout format, the number 1 and the index
 * name "index.dif", and keeps cached workouts in "workouts" under the app's files directory.
 */
package com.drabetec.link.tasks.tasks.workers.v1;

import android.content.Context;

import com.drabetec.link.tasks.tasks.workers.cloud.SyncWorkoutFilesCloudWorker;

import java.io.File;

public class SyncWorkoutFilesCloudV1Worker extends SyncWorkoutFilesCloudWorker {

    public static final WorkoutFileFormat WORKOUT_FILE_FORMAT = WorkoutFileFormat.STAGES_WORKOUT;

    public SyncWorkoutFilesCloudV1Worker(Context context) {
        super(context, 1, WORKOUT_FILE_FORMAT, "index.dif");
    }

    public static File getCachedWorkoutsDir(Context context) {
        return new File(context.getFilesDir(), "workouts");
    }
}
