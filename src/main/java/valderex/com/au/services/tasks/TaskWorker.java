/*
 * Unit of work run with a Context and the shared DeviceState, plus cancel.
 */
package valderex.com.au.services.tasks;

import android.content.Context;

public interface TaskWorker {
    boolean runTask(Context context, DeviceState state);
    void cancel();
}
