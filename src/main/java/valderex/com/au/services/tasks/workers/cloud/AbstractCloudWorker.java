/*
 * Adapts the TaskWorker entry point for cloud workers: runTask forwards its context and device
 * state to the abstract run and returns its result unchanged.
 */
package valderex.com.au.services.tasks.workers.cloud;

import android.content.Context;

import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.TaskWorker;

public abstract class AbstractCloudWorker implements TaskWorker {
    @Override
    public boolean runTask(Context context, DeviceState state) {
        return run(context, state);
    }

    public abstract boolean run(Context context, DeviceState state);
}
