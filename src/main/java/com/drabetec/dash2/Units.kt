/*
 * Measurement system choice, serialized by Gson as its lower-case value string.
 */
package com.drabetec.dash2

import com.google.gson.annotations.SerializedName

enum class Units(val value: String) {
    @SerializedName("imperial") IMPERIAL("imperial"),
    @SerializedName("metric") METRIC("metric")
}
