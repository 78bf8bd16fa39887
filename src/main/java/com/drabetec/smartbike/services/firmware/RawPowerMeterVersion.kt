/*
 * One raw power meter firmware entry with its beta and current flags, version string and file
 * name.
 */
package com.drabetec.smartbike.services.firmware

data class RawPowerMeterVersion(
    val firmware_beta_version: Boolean,
    val firmware_current_version: Boolean,
    val firmware_version: String,
    val full_file: String
)
