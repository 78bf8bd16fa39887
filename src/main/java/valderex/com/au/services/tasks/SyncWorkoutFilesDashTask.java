/*
 * Builds a per-device Task that picks the V1 or V2 workout-file worker from the DashIO type. It
 * watches the enable_workout_downloads preference: a change to that key reschedules only while the
 * device is connected.
 */
package valderex.com.au.services.tasks;

import android.content.Context;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.Task;
import valderex.com.au.services.tasks.workers.v1.SyncWorkoutFilesDashV1Worker;
import valderex.com.au.services.tasks.workers.v2.SyncWorkoutFilesDashV2Worker;

public class SyncWorkoutFilesDashTask extends Task {

    public final DashIO dashio;

    public SyncWorkoutFilesDashTask(Context context, DashIO dashio) {
        // DashIO_V1 selects SyncWorkoutFilesDashV1Worker. Anything else is cast to DashIO_V2 and
        // throws if it is a different subtype.
        super(getId(dashio.device),
                dashio instanceof DashIO_V1 ? new SyncWorkoutFilesDashV1Worker((DashIO_V1) dashio) :
                    new SyncWorkoutFilesDashV2Worker(context, (DashIO_V2) dashio),
                    true,
                    null);
        this.dashio = dashio;
    }

    public static String getId(TPDevice device) {
        return String.format("%s#%s", SyncWorkoutFilesDashTask.class.getSimpleName(), device.getMac());
    }

    @Override
    public TPDevice getDevice() {
        return dashio.device;
    }

    @Override
    public String[] rescheduleOnPreferenceChanges() {
        // This key is the only one reschedule answers true for.
        return new String[] { "enable_workout_downloads" };
    }

    @Override
    public boolean reschedule(String key, Object value) {

        if (key.equals("enable_workout_downloads")) {
            return dashio.device.isConnected() ? (Boolean) value : false ;
        } else {
            return false;
        }
    }
}
