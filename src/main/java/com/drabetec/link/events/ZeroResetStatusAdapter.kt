/*
 * Moshi adapter mapping ZeroResetStatus to and from its integer code; reading an unknown code
 * throws.
 */
package com.drabetec.link.events

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class ZeroResetStatusAdapter {
    @FromJson
    fun fromJson(value: Int): ZeroResetStatus = ZeroResetStatus.valueOf(value)

    @ToJson
    fun toJson(status: ZeroResetStatus): Int = status.value
}
