/*
 * Common base for start, middle and end fragments, passing the id and packet size through.
 */
package com.drabetec.dash2.ble.events

abstract class LongMessage (
    fragmentId: Int,
    maxPacketSize: Int
) : BaseEventMessage(fragmentId, maxPacketSize) {

    companion object
}
