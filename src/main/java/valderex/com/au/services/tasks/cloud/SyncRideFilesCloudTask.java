/*
 * Schedules the ride-file cloud sync worker under its simple class name and needs data
 * connectivity. It listens to two preferences and retries 30 s after an error. Unlike the other
 * cloud tasks here, it returns zero delay after success and keeps the inherited minimum gap
 * between runs.
 */
package valderex.com.au.services.tasks.cloud;

import android.content.Context;

import valderex.com.au.dao.ConnectivityType;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.Task;
import valderex.com.au.services.tasks.workers.cloud.SyncRideFilesCloudWorker;

public class SyncRideFilesCloudTask extends Task {

    public SyncRideFilesCloudTask(Context context) {
        super(SyncRideFilesCloudTask.class.getSimpleName(),
                new SyncRideFilesCloudWorker(context),
                true,
                ConnectivityType.data);
    }

    @Override
    public boolean reschedule(String key, Object newValue) {
        // Asks for a reschedule when Wi-Fi-only turns off or file uploads turn on. Turning uploads
        // off or Wi-Fi-only on returns false, and so does any other key.
        if (key.equals("only_use_wifi")) {
            return !(Boolean) newValue;
        } else if (key.equals("enable_file_uploads")) {
            return (Boolean) newValue;
        }
        return false;
    }

    @Override
    public String[] rescheduleOnPreferenceChanges() {
        return new String[] {"enable_file_uploads", "only_use_wifi"};
    }

    @Override
    public TPDevice getDevice() {
        return null;
    }

    @Override
    public long getDelayMsOnError(Context context) {
        return 30000l;
    }

    @Override
    public long getDelayMsOnSuccess(Context context) {
        return 0;
    }

}
