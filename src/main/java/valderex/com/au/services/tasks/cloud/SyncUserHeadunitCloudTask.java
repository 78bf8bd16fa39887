/*
 * Schedules one cloud sync worker per head unit, built from the device alone, and needs only basic
 * connectivity rather than data. Its timing is 30 s after an error, one hour after success and a
 * one-minute minimum between runs.
 */
package valderex.com.au.services.tasks.cloud;

import android.content.Context;

import valderex.com.au.dao.ConnectivityType;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.Task;
import valderex.com.au.services.tasks.workers.cloud.SyncUserHeadunitCloudWorker;

public class SyncUserHeadunitCloudTask extends Task {

    public final TPDevice device;

    public SyncUserHeadunitCloudTask(TPDevice device) {
        super(getId(device),
                new SyncUserHeadunitCloudWorker(device),
                true,
                ConnectivityType.basic);
        this.device = device;
    }

    /**
     * The id joins the class name and the device MAC with '#', giving each device its own task id.
     * A null device throws here.
     */
    public static String getId(TPDevice device) {
        return String.format("%s#%s", SyncUserHeadunitCloudTask.class.getSimpleName(), device.getMac());
    }

    @Override
    public TPDevice getDevice() {
        return device;
    }



    @Override
    public long getDelayMsOnError(Context context) {
        return 30000l;
    }

    @Override
    public long getDelayMsOnSuccess(Context context) {
        return 3600000l;
    }

    @Override
    public long getMinDelayBetweenRun() {
        return 60000l;
    }
}
