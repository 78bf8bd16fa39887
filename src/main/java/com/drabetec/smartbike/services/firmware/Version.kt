/*
 * Holds one version entry's fields as decoded from JSON by Moshi.
 */
package com.drabetec.smartbike.services.firmware

import com.squareup.moshi.Json

/**
 * JSON keys version_code and model map to versionCode and models.
 */
data class Version(
        val version: String,
        val date: String,
        @Json(name = "version_code")
        val versionCode: Int,
        val url: String,
        val comment: String,
        val md5: String,
        val product: String,
        @Json(name = "model")
        val models: List<String>)
