/*
 * Builds one Retrofit-backed FirmwareApiInterface. Its base URL comes from Config, falling back to
 * BASE_URL. Moshi with Kotlin reflection parses JSON, and the OkHttp client has no cache.
 */
package com.drabetec.smartbike.services.firmware

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import valderex.com.au.utils.Config

object FirmwareApiService {

    const val BASE_URL = "https://firmware-files.example"

    /**
     * This is derived from the constant BASE_URL, not from the Config override.
     */
    const val POWER_METER_BASE_URL = "${BASE_URL}/powermeter/firmware"

    private val apiClient: OkHttpClient = OkHttpClient().newBuilder()
        .cache(null)
        .build()

    val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * The getter builds a new Retrofit on every access. It is read only once, when API is
     * initialized.
     */
    private val retrofit: Retrofit
        get() = Retrofit.Builder()
            .baseUrl(Config.SINGLETON.get(String::class.java, "smartbike_firmware_url", BASE_URL))
            .client(apiClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()

    /**
     * Config is read when the object initializes, so later changes to smartbike_firmware_url do
     * not affect API.
     */
    val API: FirmwareApiInterface = retrofit.create(FirmwareApiInterface::class.java)
}
