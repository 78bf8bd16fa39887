package com.drabetec.link.device

import com.google.gson.reflect.TypeToken

/**
 * Carries the generic list type for reading the "powermeter_devices" entry.
 */
internal class PowerMeterListToken : TypeToken<List<PowerMeter?>?>()
