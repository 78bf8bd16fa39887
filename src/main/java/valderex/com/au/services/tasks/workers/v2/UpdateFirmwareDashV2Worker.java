/*
 * Firmware update worker whose run does no device work: it logs an error naming this class and
 * returns true, and its superclass is given no sync type.
 */
package valderex.com.au.services.tasks.workers.v2;

import android.content.Context;

import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.services.tasks.DeviceState;

public class UpdateFirmwareDashV2Worker extends AbstractDashV2Worker {

    public UpdateFirmwareDashV2Worker(final DashIO_V2 dashIO) {
        super(dashIO, null);
    }

    @Override
    public boolean run(final Context context, final DeviceState _state) {
        log_e(UpdateFirmwareDashV2Worker.class.getSimpleName() + " not implemented");
        return true;
    }
}
