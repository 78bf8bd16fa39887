/*
 * Gives Gson the full generic type of a map from string keys to nullable values.
 */
package com.drabetec.dash2.ui.hybrid.platform

import com.google.gson.reflect.TypeToken

class DashUpdateTypeToken : TypeToken<Map<String, Any?>>()
