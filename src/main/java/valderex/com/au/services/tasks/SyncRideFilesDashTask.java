/*
 * Builds a per-device Task that picks SyncRideFilesDashV1Worker for a DashIO_V1 and
 * SyncRideFilesDashV2Worker for everything else. Unlike the other dash tasks here, it overrides no
 * reschedule methods, so Task's own handling applies.
 */
package valderex.com.au.services.tasks;

import android.content.Context;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.Task;
import valderex.com.au.services.tasks.workers.v1.SyncRideFilesDashV1Worker;
import valderex.com.au.services.tasks.workers.v2.SyncRideFilesDashV2Worker;

public class SyncRideFilesDashTask extends Task {

    public final DashIO dashio;

    public SyncRideFilesDashTask(Context context, DashIO dashio) {
        // The V1 worker receives null as its second argument. A non-V1 DashIO is cast to DashIO_V2
        // and throws if it is some other subtype.
        super(getId(dashio.device),
                dashio instanceof DashIO_V1 ? new SyncRideFilesDashV1Worker((DashIO_V1) dashio, null) :
                    new SyncRideFilesDashV2Worker(context, (DashIO_V2) dashio),
                    true,
                    null);
        this.dashio = dashio;
    }

    public static String getId(TPDevice device) {
        // The class name, '#' and MAC, so each device gets one id.
        return String.format("%s#%s", SyncRideFilesDashTask.class.getSimpleName(), device.getMac());
    }

    @Override
    public TPDevice getDevice() {
        return dashio.device;
    }
}
