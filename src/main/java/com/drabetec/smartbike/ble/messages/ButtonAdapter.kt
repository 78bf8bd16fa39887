package com.drabetec.smartbike.ble.messages

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Maps Button to and from its Int value in JSON.
 */
class ButtonAdapter {
    /**
     * An unknown Int throws IllegalArgumentException from Button.valueOf, so the parse fails.
     */
    @FromJson
    fun fromJson(value: Int): Button = Button.valueOf(value)

    @ToJson
    fun toJson(button: Button): Int = button.value
}
