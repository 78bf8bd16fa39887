/*
 * Single shared sensor instance whose byte form is a zero-filled array of length size.
 */
package com.drabetec.smartbike.ble.messages

object NoSensor : Sensor(0) {

    override fun toByteArray() = ByteArray(size)
}
