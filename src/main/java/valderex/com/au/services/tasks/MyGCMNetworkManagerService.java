/*
 * Runs when GcmNetworkManager fires a scheduled task and passes its tag to GlobalService if an
 * instance exists.
 */
package valderex.com.au.services.tasks;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import valderex.com.au.services.GlobalService;

public class MyGCMNetworkManagerService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams taskParams){
        String tag = taskParams.getTag();
        String.format("onRunTask %s",tag);

        GlobalService service = GlobalService.getInstance();
        if (service != null) {
            service.onGcmTaskReady(tag);
        }
        // Success is returned even when no service was there to receive the tag.
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
