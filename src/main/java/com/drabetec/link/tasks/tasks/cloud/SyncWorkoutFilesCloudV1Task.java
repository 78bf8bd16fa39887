/*
 * Version-1 workout-file sync that uses its class name as the task id and runs a
 * SyncWorkoutFilesCloudV1Worker.
 */
package com.drabetec.link.tasks.tasks.cloud;

import android.content.Context;

import com.drabetec.link.tasks.tasks.workers.v1.SyncWorkoutFilesCloudV1Worker;

public class SyncWorkoutFilesCloudV1Task extends SyncWorkoutFilesCloudTask
{
    public SyncWorkoutFilesCloudV1Task(Context context)
    {
        super(SyncWorkoutFilesCloudV1Task.class.getSimpleName(), new SyncWorkoutFilesCloudV1Worker(context));
    }
}
