/*
 * Defines a cloud worker for calendar workouts that stores each workout under a filename built
 * from its activity id and a chosen file format. The superclass does the fetching and storage.
 * This class fixes the activity type to CALENDAR_WORKOUTS and supplies getFilename, using the
 * WorkoutFileFormat passed in, which holds the extension, the name suffix and the cloud path.
 */
package com.drabetec.link.tasks.tasks.workers.cloud;

import android.content.Context;

import com.drabetec.link.tasks.tasks.workers.ActivityDetailsCache;

import java.util.Locale;

import net.valderex.services.activities.VUserWorkoutResult;

public abstract class SyncWorkoutFilesCloudWorker extends AbstractSyncUpcomingActivitiesCloudWorker {

    /**
     * FIT and FIT_DASH share the .fit extension; the "-dash" suffix keeps their filenames distinct
     * for the same activity.
     */
    public enum WorkoutFileFormat {
        STAGES_WORKOUT(".swo", "stages", ""),
        FIT_DASH(".fit", "fitdash", "-dash"),
        FIT(".fit", "fit", "");

        public final String mExtension;
        public final String mCloudPath;
        public final String mFileNameSuffix;


        WorkoutFileFormat(String extension, String cloudPath, String fileNameSuffix) {
            mExtension = extension;
            mCloudPath = cloudPath;
            mFileNameSuffix = fileNameSuffix;
        }

        public String getCloudPath() {
            return mCloudPath;
        }

        public String getExtension() {
            return mExtension;
        }

        public String getFileNameSuffix() {
            return mFileNameSuffix;
        }

    }

    /**
     * Chosen at construction and read by getFilename to build each stored name.
     */
    public final WorkoutFileFormat mWorkoutFileFormat;

    public SyncWorkoutFilesCloudWorker(
            final Context context,
            final int maxDaysToFetch,
            final WorkoutFileFormat workoutFileFormat,
            final String localStorageName) {
        super(context, maxDaysToFetch, localStorageName, ActivityDetailsCache.ActivityType.CALENDAR_WORKOUTS);
        this.mWorkoutFileFormat = workoutFileFormat;
    }

    @Override
    public String getFilename(final VUserWorkoutResult workoutResult) {

        final Locale locale = Locale.US;
        return String.format(
                locale,
                "%s%s%s",
                String.valueOf(workoutResult.getActivityId()),
                mWorkoutFileFormat.getFileNameSuffix(),
                mWorkoutFileFormat.getExtension()
        );
    }

}
