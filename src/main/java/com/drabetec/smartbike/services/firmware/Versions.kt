/*
 * Groups version entries into two lists, read from the JSON keys alpha and release.
 */
package com.drabetec.smartbike.services.firmware

import com.squareup.moshi.Json

data class Versions(
        @Json(name = "alpha")
        val alphas: List<Version>,
        @Json(name = "release")
        val releases: List<Version>)
