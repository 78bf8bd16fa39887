package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.ExceptionMessage

/**
 * Thrown when the bike reports an exception.
 */
class ApiException : Exception {
  /**
   * Falls back to the literal "exception" when the reported cause carries no message.
   */
  constructor(exception: ExceptionMessage) : super(exception.cause?.message ?: "exception", exception.cause)
  constructor(message: String, cause: Exception? = null) : super(message, cause)
}
