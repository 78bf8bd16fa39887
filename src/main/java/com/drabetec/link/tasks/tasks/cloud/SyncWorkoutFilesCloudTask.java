/*
 * Base class for workout-file cloud sync tasks; each subclass supplies the task name and the
 * worker. Each instance needs data connectivity and is tied to no device. It asks to be
 * rescheduled when workout downloads are turned on or the Wi-Fi-only limit is lifted. It retries
 * 30 s after an error, runs again an hour after a success and waits at least a minute between
 * runs.
 */
package com.drabetec.link.tasks.tasks.cloud;

import android.content.Context;

import com.drabetec.link.device.Device;
import com.drabetec.link.tasks.Task;
import com.drabetec.link.tasks.tasks.workers.cloud.SyncWorkoutFilesCloudWorker;

import valderex.com.au.dao.ConnectivityType;

public abstract class SyncWorkoutFilesCloudTask extends Task
{
    /**
     * The name is passed to Task as the task id, so subclasses that pass distinct names get
     * distinct ids.
     */
    public SyncWorkoutFilesCloudTask(String name, SyncWorkoutFilesCloudWorker worker)
    {
        super(name, worker, true, ConnectivityType.data);
    }

    @Override
    public boolean reschedule(String preferenceKey, Object preferenceValue)
    {
        if(preferenceKey.equals("only_use_wifi"))
        {
            return !((boolean)preferenceValue);
        }
        else if(preferenceKey.equals("enable_workout_downloads"))
        {
            // Turning downloads off returns false, and so does any key other than these two.
            return ((boolean)preferenceValue);
        }

        return false;
    }

    @Override
    public String[] rescheduleOnPreferenceChanges()
    {
        return new String[] {"enable_workout_downloads", "only_use_wifi"};
    }

    @Override
    public Device getDevice()
    {
        return null;
    }

    @Override
    public long getDelayMsOnError(Context context)
    {
        return 30000L;
    }

    @Override
    public long getDelayMsOnSuccess(Context context)
    {
        return 3600000L;
    }

    @Override
    public long getMinDelayBetweenRun()
    {
        return 60000L;
    }
}
