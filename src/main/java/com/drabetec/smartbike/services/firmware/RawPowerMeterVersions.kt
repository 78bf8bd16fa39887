/*
 * Alpha and release version lists, which Moshi maps from the JSON keys "alpha" and "release".
 */
package com.drabetec.smartbike.services.firmware

import com.squareup.moshi.Json

data class RawPowerMeterVersions(
    @Json(name = "alpha") val alphas: List<Version>,
    @Json(name = "release") val releases: List<Version>
)
