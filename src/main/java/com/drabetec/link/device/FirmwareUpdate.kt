/*
 * Holds version name, numeric version code, download URL and MD5 checksum.
 */
package com.drabetec.link.device

data class FirmwareUpdate(val version: String, val versionCode: Int,  val url:String, val md5: String)
