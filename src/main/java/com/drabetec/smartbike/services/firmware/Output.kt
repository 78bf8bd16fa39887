/*
 * Success holds a value and Error holds an exception; Nothing lets Error fit any Output<T>.
 */
package com.drabetec.smartbike.services.firmware

sealed class Output<out T : Any> {
  data class Success<out T : Any>(val output: T) : Output<T>()
  data class Error(val exception: Exception) : Output<Nothing>()
}
