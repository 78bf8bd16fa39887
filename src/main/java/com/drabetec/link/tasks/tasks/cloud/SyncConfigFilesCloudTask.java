/*
 * Schedules a cloud sync of configuration files for one Dash device by pairing a
 * SyncConfigFilesCloudWorker with an id built from the class name and the device MAC. The task
 * needs data connectivity, retries 30 s after an error, runs again an hour after a success and
 * waits at least a minute between runs.
 */
package com.drabetec.link.tasks.tasks.cloud;

import android.content.Context;

import com.drabetec.link.device.Dash;
import com.drabetec.link.device.Device;
import com.drabetec.link.tasks.Task;
import com.drabetec.link.tasks.tasks.workers.cloud.SyncConfigFilesCloudWorker;

import valderex.com.au.dao.ConnectivityType;

public class SyncConfigFilesCloudTask extends Task
{
    public static String getId(Device device)
    {
        // The id has the form SyncConfigFilesCloudTask#<mac>, so tasks for different devices get
        // distinct ids.
        return String.format("%s#%s", SyncConfigFilesCloudTask.class.getSimpleName(), device.getMac());
    }

    public final Device device;

    public SyncConfigFilesCloudTask(Context context, Dash device)
    {
        super(getId(device), new SyncConfigFilesCloudWorker(context, device), true, ConnectivityType.data);
        this.device = device;
    }

    @Override
    public Device getDevice()
    {
        return device;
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
