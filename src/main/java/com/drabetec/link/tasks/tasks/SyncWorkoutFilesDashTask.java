/*
 * Task that runs SyncWorkoutFilesDashV1Worker for one device, keyed by getId, and asks to run
 * again when the enable_workout_downloads preference is switched on while the device is connected.
 */
package com.drabetec.link.tasks.tasks;

import android.content.Context;

import com.drabetec.dash1.ble.commands.DashIO;
import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.link.device.Device;
import com.drabetec.link.tasks.Task;
import com.drabetec.link.tasks.tasks.workers.v1.SyncWorkoutFilesDashV1Worker;

public class SyncWorkoutFilesDashTask extends Task {

	final public DashIO dashio;

	public SyncWorkoutFilesDashTask(final Context context, final DashIO dashio) {
		super(SyncWorkoutFilesDashTask.getId(((DashIO_V1) dashio).device), new SyncWorkoutFilesDashV1Worker((DashIO_V1) dashio), true, null);
		this.dashio = dashio;
	}

	@Override
	public Device getDevice() {
		return ((DashIO_V1) dashio).device;
	}

	@Override
	public boolean reschedule(String prefKey, Object prefValue) {
		// The key check runs first, so values of other keys are never cast to Boolean. The key
		// must match the one returned by rescheduleOnPreferenceChanges, otherwise this could never
		// return true.
		return prefKey.equals("enable_workout_downloads") && ((DashIO_V1) dashio).device.isConnected() && (Boolean) prefValue;
	}

	@Override
	public String[] rescheduleOnPreferenceChanges() {
		return new String[] { "enable_workout_downloads" };
	}

	/**
	 * Static, so the id can be computed from a Device alone, for example
	 * "SyncWorkoutFilesDashTask#" followed by the MAC.
	 */
	public static String getId(final Device device) {
		return String.format("%s#%s", SyncWorkoutFilesDashTask.class.getSimpleName(), device.getMac());
	}

}
