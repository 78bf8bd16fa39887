/*
 * Gson type token that DeviceManager uses to read the dash2_devices list from Config.
 */
package com.drabetec.link.device

import com.google.gson.reflect.TypeToken

internal class Dash2ListToken : TypeToken<List<Dash2?>?>()
