/*
 * Gson type token that DeviceManager uses to read the smartbike_devices list from Config.
 */
package com.drabetec.link.device

import com.google.gson.reflect.TypeToken

internal class SmartBikeListToken : TypeToken<List<SmartBike?>?>()
