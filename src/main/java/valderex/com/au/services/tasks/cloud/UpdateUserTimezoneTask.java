/*
 * Schedules the user-timezone update worker under its class name with basic connectivity. Every
 * timing value is one hour: after an error, after success and as the minimum gap between runs, so
 * a failure retries no sooner than a success.
 */
package valderex.com.au.services.tasks.cloud;

import android.content.Context;

import valderex.com.au.dao.ConnectivityType;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.Task;
import valderex.com.au.services.tasks.workers.cloud.UpdateUserTimezoneWorker;

public class UpdateUserTimezoneTask extends Task {

    public UpdateUserTimezoneTask(Context context) {
        super(UpdateUserTimezoneTask.class.getSimpleName(), new UpdateUserTimezoneWorker(context), true, ConnectivityType.basic);
    }

    @Override
    public TPDevice getDevice() {
        return null;
    }



    @Override
    public long getDelayMsOnError(Context context) {
        return 3600000l;
    }

    @Override
    public long getDelayMsOnSuccess(Context context) {
        return 3600000l;
    }

    @Override
    public long getMinDelayBetweenRun() {
        return 3600000l;
    }
}
