/*
 * Gson type token that DeviceManager uses to read the dash1_devices list from Config.
 */
package com.drabetec.link.device

import com.google.gson.reflect.TypeToken

internal class Dash1ListToken : TypeToken<List<Dash1?>?>()
