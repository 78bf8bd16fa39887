/*
 * Exception built from an ExceptionMessage, reusing its cause's message and cause.
 */
package com.drabetec.ble.services.ftms

class ControlPointException(ex: ExceptionMessage) : Exception(ex.cause.message ?: "exception", ex.cause)
