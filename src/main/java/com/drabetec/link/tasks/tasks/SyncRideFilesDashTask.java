/*
 * Task running SyncRideFilesDashV1Worker for one device, keyed by getId. The DashIO is cast to
 * DashIO_V1 for the id and the device, so any other implementation throws ClassCastException.
 */
package com.drabetec.link.tasks.tasks;

import android.content.Context;

import com.drabetec.dash1.ble.commands.DashIO;
import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.link.device.Device;
import com.drabetec.link.tasks.Task;
import com.drabetec.link.tasks.tasks.workers.v1.SyncRideFilesDashV1Worker;

public class SyncRideFilesDashTask extends Task {

	final public DashIO dashio;

	public SyncRideFilesDashTask(final Context context, final DashIO dashio) {
		super(SyncRideFilesDashTask.getId(((DashIO_V1) dashio).device), dashio instanceof DashIO_V1 ? new SyncRideFilesDashV1Worker((DashIO_V1) dashio, null) : null, true, null);
		this.dashio = dashio;
	}

	@Override
	public Device getDevice() {
		return ((DashIO_V1) dashio).device;
	}

	/**
	 * Static, so a device's id can be computed without building the task; the result is the class
	 * simple name, '#', then the MAC.
	 */
	public static String getId(final Device device) {
		return String.format("%s#%s", SyncRideFilesDashTask.class.getSimpleName(), device.getMac());
	}

}
