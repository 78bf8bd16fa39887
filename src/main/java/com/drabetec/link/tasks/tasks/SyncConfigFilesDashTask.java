/*
 * Task for config-file sync on one device, with SyncConfigFilesDashV1Worker doing the work. The id
 * is the class simple name, '#', then the device MAC. The DashIO passed in must be a DashIO_V1,
 * because both the constructor and getDevice cast it.
 */
package com.drabetec.link.tasks.tasks;

import android.content.Context;

import com.drabetec.dash1.ble.commands.DashIO;
import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.link.device.Device;
import com.drabetec.link.tasks.Task;
import com.drabetec.link.tasks.tasks.workers.v1.SyncConfigFilesDashV1Worker;

public class SyncConfigFilesDashTask extends Task {

	final public DashIO dashio;

	public SyncConfigFilesDashTask(final Context context, final DashIO dashio) {
		super(String.format("%s#%s", SyncConfigFilesDashTask.class.getSimpleName(), ((DashIO_V1) dashio).device.getMac()), new SyncConfigFilesDashV1Worker(context, (DashIO_V1) dashio), false, null);
		this.dashio = dashio;
	}

	@Override
	public Device getDevice() {
		return ((DashIO_V1) dashio).device;
	}

}
