/*
 * Base for events tied to a device by MAC address, each subclass supplying its JSON form.
 */
package com.drabetec.link.device

abstract class DeviceEvent(var id:String, val mac: String) {

    abstract fun toJson(): String
}
