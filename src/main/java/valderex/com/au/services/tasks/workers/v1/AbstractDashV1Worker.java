/*
 * Base class for dash workers that use the V1 command set; it keeps the DashIO_V1 it was given and
 * returns it as the generic DashIO its parent asks for.
 */
package valderex.com.au.services.tasks.workers.v1;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.services.tasks.workers.AbstractDashWorker;

public abstract class AbstractDashV1Worker extends AbstractDashWorker {
    public final DashIO_V1 dashio;

    public AbstractDashV1Worker(DashIO_V1 dashio) {
        this.dashio = dashio;
    }

    @Override
    public DashIO getDashIO() {
        return dashio;
    }
}
