/*
 * Runs Retrofit suspend calls and converts the Response into an Output. safeApiCall unwraps that
 * Output into the body, or into null after logging the error.
 */
package com.drabetec.smartbike.services.firmware

import android.util.Log
import com.drabetec.utils.TAG
import java.io.IOException
import retrofit2.Response

open class BaseRepository  {

    suspend fun <T : Any> s3ApiOutput(
        call: suspend () -> Response<T>,
        error: String
    ): Output<T> {
        // Exceptions thrown by the call itself are not caught and propagate to the caller.
        val response = call.invoke()

        return if (response.isSuccessful) {
            val output = response.body()
            // A successful response with a null body throws a NullPointerException here instead of
            // becoming an Error.
            Output.Success(output!!)

        } else {
            Output.Error(IOException("OOps .. Something went wrong due to  $error"))
        }
    }

    suspend fun <T : Any> safeApiCall(call: suspend () -> Response<T>, error: String): T? {

        return when (val output = s3ApiOutput(call, error)) {
            is Output.Success -> output.output
            is Output.Error -> null.also {
                Log.e(TAG, "The $error and the ${output.exception}")
            }
        }
    }

}
