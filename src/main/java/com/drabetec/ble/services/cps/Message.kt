/*
 * Base type for cycling power messages; each subclass passes its operation to this constructor.
 */
package com.drabetec.ble.services.cps

abstract class Message protected constructor(
    operation: Operation,
    eomValue: Int = 0
) {

    companion object
}
