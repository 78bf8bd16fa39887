package com.drabetec.link.tasks.tasks;

import com.drabetec.dash1.ble.commands.DashIO;
import com.drabetec.link.device.Device;
import com.drabetec.link.tasks.Task;
import com.drabetec.link.tasks.tasks.workers.OnConnectDeviceWorker;

/**
 * Task that runs OnConnectDeviceWorker for one Dash; getDevice reports the device the given DashIO
 * is bound to.
 */
public class OnConnectDeviceTask extends Task {

	final public DashIO dashio;

	/**
	 * The id is the class name plus the device MAC, so each Dash gets its own connect task.
	 */
	public OnConnectDeviceTask(final DashIO dashio, final boolean requiresPin) {
		super(String.format("%s#%s", OnConnectDeviceTask.class.getSimpleName(), dashio.device.getMac()), new OnConnectDeviceWorker(dashio, requiresPin), false, null);
		this.dashio = dashio;
	}

	@Override
	public Device getDevice() {
		return dashio.device;
	}

}
