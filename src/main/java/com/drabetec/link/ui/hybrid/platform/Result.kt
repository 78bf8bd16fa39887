package com.drabetec.link.ui.hybrid.platform

/**
 * Callback for answering a call from the hybrid UI. Success, error and notImplemented are the
 * three possible outcomes.
 */
interface Result {
    /**
     * Handles a successful result.
     *
     * @param result The result.
     */
    fun success(result: Any? = null)

    /**
     * Handles an error condition.
     *
     * @param errorCode Error code, or null.
     * @param errorMessage Error message, or null.
     * @param errorDetails Details, or null.
     */
    fun error(errorCode: String? = null, errorMessage: String? = null, errorDetails: Any? = null)

    /**
     * Handles a call to an unimplemented method.
     */
    fun notImplemented()
}
