/*
 * Builds an exception from an events ExceptionMessage, taking only its cause's message, or
 * "exception" when there is none.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.events.ExceptionMessage

class EventException(ex: ExceptionMessage) : Exception(ex.cause?.message ?: "exception")
