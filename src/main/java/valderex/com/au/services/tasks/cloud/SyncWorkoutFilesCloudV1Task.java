/*
 * Binds the workout sync base task to the V1 worker and uses its own simple class name as the id,
 * so it differs from the V2 task.
 */
package valderex.com.au.services.tasks.cloud;

import android.content.Context;

import valderex.com.au.services.tasks.workers.v1.SyncWorkoutFilesCloudV1Worker;

public class SyncWorkoutFilesCloudV1Task extends SyncWorkoutFilesCloudTask {

    public SyncWorkoutFilesCloudV1Task(Context context) {
        super(SyncWorkoutFilesCloudV1Task.class.getSimpleName(),
                new SyncWorkoutFilesCloudV1Worker(context));
    }

}
