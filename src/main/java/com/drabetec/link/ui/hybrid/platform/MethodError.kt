/*
 * Error payload with optional code, message and details, serialized to JSON by HybridResult.
 */
package com.drabetec.link.ui.hybrid.platform

data class MethodError(val code : String?, val message : String?, val details : Any? = null) {
}
