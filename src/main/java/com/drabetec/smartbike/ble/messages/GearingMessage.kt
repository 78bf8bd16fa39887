/*
 * Exposes the gearing operation as a standalone constant.
 */
package com.drabetec.smartbike.ble.messages

object GearingMessage {
    val OPERATION = Operation.GEARING
}
