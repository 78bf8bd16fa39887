/*
 * Schedules one config-file cloud sync per head unit, with a worker built from a context and the
 * device, and needs data connectivity. Its timing is 30 s after an error, one hour after success
 * and one minute minimum between runs.
 */
package valderex.com.au.services.tasks.cloud;

import android.content.Context;

import valderex.com.au.dao.ConnectivityType;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.Task;
import valderex.com.au.services.tasks.workers.cloud.SyncConfigFilesCloudWorker;

public class SyncConfigFilesCloudTask extends Task {

    public final TPDevice device;

    public SyncConfigFilesCloudTask(Context context, TPDevice device) {
        super(getId(device),
                new SyncConfigFilesCloudWorker(context, device),
                true,
                ConnectivityType.data);
        this.device = device;
    }

    /**
     * The id joins the class name and the device MAC with '#', so each device gets its own task. A
     * null device throws here.
     */
    public static String getId(TPDevice device) {
        return String.format("%s#%s", SyncConfigFilesCloudTask.class.getSimpleName(), device.getMac());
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
