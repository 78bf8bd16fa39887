/*
 * Task with no device and a fixed class-name id that runs UpdateDashBotText with
 * ConnectivityType.basic.
 */
package valderex.com.au.services.tasks;

import android.content.Context;

import valderex.com.au.dao.ConnectivityType;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.Task;
import valderex.com.au.services.tasks.workers.UpdateDashBotText;

public class UpdateDashBotTextTask extends Task {

    public UpdateDashBotTextTask(Context context) {
        super(UpdateDashBotTextTask.class.getSimpleName(),
                new UpdateDashBotText(),
                true,
                ConnectivityType.basic);
    }

    @Override
    public TPDevice getDevice() {
        return null;
    }

    @Override
    public long getDelayMsOnSuccess(Context context) {
        // 12 * 60 * 60 * 1000 = 43,200,000 ms, twelve hours after a success.
        return 12 * 60 * 60 * 1000L;
    }

    @Override
    public long getDelayMsOnError(Context context) {
        // One hour, 3,600,000 ms, after an error.
        return 60 * 60 * 1000L;
    }

    @Override
    public long getMinDelayBetweenRun() {
        // Runs are kept at least one hour apart.
        return 60 * 60 * 1000L;
    }
}
