/*
 * Task for one device's shared files that is built with no worker and keyed by class simple name
 * plus '#' and the device MAC.
 */
package com.drabetec.link.tasks.tasks;

import android.content.Context;

import com.drabetec.dash1.ble.commands.DashIO;
import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.link.device.Device;
import com.drabetec.link.tasks.Task;

public class SyncSharedFilesDashTask extends Task {

	final public DashIO dashio;

	public SyncSharedFilesDashTask(final Context context, final DashIO dashio) {
		super(String.format("%s#%s", SyncSharedFilesDashTask.class.getSimpleName(), ((DashIO_V1) dashio).device.getMac()), null, true, null);
		this.dashio = dashio;
	}

	@Override
	public Device getDevice() {
		return ((DashIO_V1) dashio).device;
	}

	/**
	 * Accepts any preference key and returns true only when the device is connected and prefValue
	 * is true; prefValue must be a Boolean, and a null would throw when unboxed.
	 */
	@Override
	public boolean reschedule(String prefKey, Object prefValue) {
		return ((DashIO_V1) dashio).device.isConnected() && (Boolean) prefValue;
	}

	@Override
	public String[] rescheduleOnPreferenceChanges() {
		return new String[0];
	}

}
