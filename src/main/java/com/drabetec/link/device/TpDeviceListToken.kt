/*
 * Gson type token for the legacy "devices" list of TPDevice entries in Config.
 */
package com.drabetec.link.device

import com.google.gson.reflect.TypeToken

import valderex.com.au.dao.headunit.TPDevice

internal class TpDeviceListToken : TypeToken<List<TPDevice?>?>()
