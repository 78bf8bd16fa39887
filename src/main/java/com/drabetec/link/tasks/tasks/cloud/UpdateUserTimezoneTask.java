/*
 * Schedules an update of the user's timezone through UpdateUserTimezoneWorker. Unlike the
 * file-sync tasks, it asks for basic connectivity rather than data and is tied to no device. The
 * retry delay, the delay after a success and the minimum gap between runs are each one hour.
 */
package com.drabetec.link.tasks.tasks.cloud;

import android.content.Context;

import com.drabetec.link.device.Device;
import com.drabetec.link.tasks.Task;
import com.drabetec.link.tasks.tasks.workers.cloud.UpdateUserTimezoneWorker;

import valderex.com.au.dao.ConnectivityType;

public class UpdateUserTimezoneTask extends Task
{
    public UpdateUserTimezoneTask(Context context)
    {
        super(UpdateUserTimezoneTask.class.getSimpleName(), new UpdateUserTimezoneWorker(context), true, ConnectivityType.basic);
    }

    @Override
    public Device getDevice()
    {
        return null;
    }

    @Override
    public long getDelayMsOnError(Context context)
    {
        return 3600000L;
    }

    @Override
    public long getDelayMsOnSuccess(Context context)
    {
        return 3600000L;
    }

    @Override
    public long getMinDelayBetweenRun()
    {
        return 3600000L;
    }
}
