/*
 * Device-less periodic task that runs UpdateDashBotText under basic connectivity.
 */
package com.drabetec.link.tasks.tasks;

import android.content.Context;

import com.drabetec.link.device.Device;
import com.drabetec.link.tasks.Task;
import com.drabetec.link.tasks.tasks.workers.UpdateDashBotText;

import valderex.com.au.dao.ConnectivityType;

public class UpdateDashBotTextTask extends Task {

	public UpdateDashBotTextTask(final Context context) {
		super(UpdateDashBotTextTask.class.getSimpleName(), new UpdateDashBotText(), true, ConnectivityType.basic);
	}

	/**
	 * All delays are in milliseconds: 60 * 60 * 1000 = 3,600,000 ms is one hour, used after a
	 * failure and as the minimum gap, and twelve hours follow a success.
	 */
	@Override
	public long getDelayMsOnError(Context context) {
		return 60 * 60 * 1000;
	}

	@Override
	public long getDelayMsOnSuccess(Context context) {
		return 12 * 60 * 60 * 1000;
	}

	@Override
	public Device getDevice() {
		return null;
	}

	@Override
	public long getMinDelayBetweenRun() {
		return 60 * 60 * 1000;
	}

}
