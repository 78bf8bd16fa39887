package com.drabetec.link.tasks.tasks;

import android.content.Context;

import com.drabetec.link.device.Device;
import com.drabetec.link.tasks.Task;

public class PutFirmwareTask extends Task {

	/**
	 * Passes null for id, worker and connectivity, so this task does no work of its own.
	 */
	protected PutFirmwareTask() {
		super(null, null, false, null);
	}

	@Override
	public long getDelayMsOnError(Context context) {
		// Retries one minute after a failure: 60 × 1000 ms.
		return 60 * 1000;
	}

	@Override
	public Device getDevice() {
		// No device: this task carries no worker of its own.
		return null;
	}

}
