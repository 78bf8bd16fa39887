/*
 * Base class for workers that talk to a device through one DashIO_V1 channel, which the
 * constructor stores in a public final field.
 */
package com.drabetec.link.tasks.tasks.workers.v1;

import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.link.tasks.tasks.workers.AbstractDashWorker;

public abstract class AbstractDashV1Worker extends AbstractDashWorker {
    public final DashIO_V1 dashio;

    public AbstractDashV1Worker(final DashIO_V1 dashio) {
        super();
        this.dashio = dashio;
    }
}
