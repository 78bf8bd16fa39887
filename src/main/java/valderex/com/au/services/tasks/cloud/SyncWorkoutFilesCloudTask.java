/*
 * Shared base for the workout-file cloud sync tasks. Subclasses supply the task name and the
 * worker. This class fixes data connectivity, the preference hooks and the timing: 30 s after an
 * error, one hour after success and one minute between runs. It carries no device.
 */
package valderex.com.au.services.tasks.cloud;

import android.content.Context;

import valderex.com.au.dao.ConnectivityType;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.Task;
import valderex.com.au.services.tasks.workers.cloud.SyncWorkoutFilesCloudWorker;

public abstract class SyncWorkoutFilesCloudTask extends Task {

    public SyncWorkoutFilesCloudTask(String name, SyncWorkoutFilesCloudWorker syncWorkoutFilesCloudWorker) {
        super(name,
                syncWorkoutFilesCloudWorker,
                true,
                ConnectivityType.data);
    }

    @Override
    public boolean reschedule(String key, Object newValue) {
        // Asks for a reschedule when Wi-Fi-only is switched off or workout downloads are switched
        // on. The opposite switches and any other key return false.
        if (key.equals("only_use_wifi")) {
            return !(Boolean) newValue;
        } else if (key.equals("enable_workout_downloads")) {
            return (Boolean) newValue;
        }
        return false;
    }

    @Override
    public String[] rescheduleOnPreferenceChanges() {
        return new String[] {"enable_workout_downloads", "only_use_wifi"};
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
        return 3600000l;
    }

    @Override
    public long getMinDelayBetweenRun() {
        return 60000l;
    }

}
