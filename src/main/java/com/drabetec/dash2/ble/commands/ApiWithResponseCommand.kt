package com.drabetec.dash2.ble.commands

import com.norlenex.able.experimental.Gatt
import com.drabetec.dash2.ble.messages.ExceptionMessage
import com.drabetec.dash2.ble.messages.Message

/**
 * An ApiCommand whose response is a [T]. A failure passed on by executeNoReturn is thrown from
 * getResponse as ApiException.
 */
open class ApiWithResponseCommand<T : Message>(
    message: Message
) : ApiCommand(message) {

  /**
   * The cast to T is unchecked, so a response of another type fails where the caller uses it, not
   * here.
   */
  @Suppress("UNCHECKED_CAST")
  override suspend fun executeWithTimeout(gatt: Gatt, maxPacketSize: Int, timeoutMillis: Long): T =
      super.executeWithTimeout(gatt, maxPacketSize, timeoutMillis) as T

  /**
   * ExceptionMessage is matched before the cast, so a failure becomes ApiException rather than a
   * wrong T.
   */
  @Suppress("UNCHECKED_CAST")
  override suspend fun getResponse(timeoutMillis: Long): T =
      when (val response = super.getResponse(timeoutMillis)) {
        is ExceptionMessage -> throw ApiException(response)
        else -> response as T
      }
}
