package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.ErrorMessage
import com.drabetec.smartbike.ble.messages.ExceptionMessage
import com.drabetec.smartbike.ble.messages.Message

/**
 * An ApiCommand whose reply is returned as T. A failed execution or an error reported by the bike
 * is thrown as ApiException.
 */
open class ApiWithResponseCommand<T : Message>(
    request: Message
) : ApiCommand(request) {

  @Suppress("UNCHECKED_CAST")
  override suspend fun getResponse(timeoutMillis: Long): T {
    val response = super.getResponse(timeoutMillis)
    if (response is ExceptionMessage) {
      throw ApiException(response)
    }
    if (response is ErrorMessage) {
      throw ApiException("Bike reported an error: $response")
    }
    // Unchecked: a matching reply of another class surfaces as ClassCastException where the caller
    // uses it as T.
    return response as T
  }
}
