/*
 * Base for sensor kinds, each with a size and its own byte encoding.
 */
package com.drabetec.smartbike.ble.messages

sealed class Sensor(
        val size: Int
) {
    abstract fun toByteArray(): ByteArray
}
