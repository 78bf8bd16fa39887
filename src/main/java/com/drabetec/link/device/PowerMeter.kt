package com.drabetec.link.device

/**
 * A power meter found by its advertised cycling power service; Device.create builds it from the
 * scanned name and address.
 */
class PowerMeter(name: String, mac: String) : Device(name = name, mac = mac) {


}
