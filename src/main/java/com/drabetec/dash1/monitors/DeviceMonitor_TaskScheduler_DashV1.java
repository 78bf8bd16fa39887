/*
 * Specialises the task scheduler monitor for a Dash1 device, handing the device to the superclass
 * and exposing the given DashIO_V1 as a final field.
 */
package com.drabetec.dash1.monitors;

import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.link.device.Dash1;

public class DeviceMonitor_TaskScheduler_DashV1 extends DeviceMonitor_TaskScheduler {

    public final DashIO_V1 dashio;

    public DeviceMonitor_TaskScheduler_DashV1(DashIO_V1 dio, Dash1 device) {
       super(device);
       this.dashio = dio;
    }
}
