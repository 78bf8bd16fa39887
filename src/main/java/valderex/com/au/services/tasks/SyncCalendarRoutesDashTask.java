/*
 * Wraps SyncCalendarRoutesDashV2Worker as a Task keyed to one device's MAC. A DashIO_V1 connection
 * gets no worker. Rescheduling returns false whenever the device is disconnected.
 */
package valderex.com.au.services.tasks;

import android.content.Context;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.Task;
import valderex.com.au.services.tasks.workers.v2.SyncCalendarRoutesDashV2Worker;

public class SyncCalendarRoutesDashTask extends Task {

    public final DashIO dashio;

    public SyncCalendarRoutesDashTask(Context context, DashIO dashio) {
        // DashIO_V1 gets null as the worker. Any other DashIO is cast to DashIO_V2, so a different
        // subtype throws ClassCastException.
        super(getId(dashio.device),
                dashio instanceof DashIO_V1 ? null :
                new SyncCalendarRoutesDashV2Worker(context, (DashIO_V2) dashio),
                    true,
                    null);
        this.dashio = dashio;
    }

    /**
     * The class name, '#', then the device MAC, giving one id per device.
     */
    public static String getId(TPDevice device) {
        return String.format("%s#%s", SyncCalendarRoutesDashTask.class.getSimpleName(), device.getMac());
    }

    public Boolean hasWorker() {
        // Tests the inherited task field.
        return task != null;
    }

    @Override
    public TPDevice getDevice() {
        return dashio.device;
    }

    @Override
    public String[] rescheduleOnPreferenceChanges() {
        return new String[0];
    }

    @Override
    public boolean reschedule(String key, Object value) {
        // While connected, returns value unboxed as a Boolean, and a null or non-Boolean value
        // throws. Otherwise it returns false. No preference keys are listed above.
        return dashio.device.isConnected() ? (Boolean) value : false ;
    }
}
