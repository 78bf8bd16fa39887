/*
 * Binds the workout sync base task to the V2 worker and uses its own simple class name as the id,
 * so it differs from the V1 task.
 */
package valderex.com.au.services.tasks.cloud;

import android.content.Context;

import valderex.com.au.services.tasks.workers.v2.SyncWorkoutFilesCloudV2Worker;

public class SyncWorkoutFilesCloudV2Task extends SyncWorkoutFilesCloudTask {

    public SyncWorkoutFilesCloudV2Task(Context context) {
        super(SyncWorkoutFilesCloudV2Task.class.getSimpleName(),
                new SyncWorkoutFilesCloudV2Worker(context));
    }

}
