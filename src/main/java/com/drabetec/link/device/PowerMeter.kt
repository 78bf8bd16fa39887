package com.drabetec.link.device

/**
 * Passes null for name and mac and 0 for antId to Device, so instances start without a name or
 * address.
 */
class PowerMeter protected constructor() : Device(name = null, mac = null, antId = 0) {


}
