/*
 * Turns an ExceptionMessage into a throwable, keeping its cause and using that cause's message, or
 * "exception" when there is none.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.ExceptionMessage

class ApiException(ex: ExceptionMessage) : java.lang.Exception(ex.cause?.message ?: "exception", ex.cause)
