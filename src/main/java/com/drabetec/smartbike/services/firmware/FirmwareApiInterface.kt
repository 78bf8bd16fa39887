/*
 * Declares the Retrofit firmware version endpoints. Paths resolve against the base URL configured
 * in FirmwareApiService, and results are awaited through Deferred.
 */
package com.drabetec.smartbike.services.firmware

import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.GET

@JvmSuppressWildcards
interface FirmwareApiInterface {

    @GET("stages_bike/firmware/bike_versions.json")
    fun getVersions(): Deferred<Response<Versions>>

    @GET("powermeter/firmware/versions.json")
    fun getPowerMeterVersions(): Deferred<Response<List<RawPowerMeterVersion>>>

}
