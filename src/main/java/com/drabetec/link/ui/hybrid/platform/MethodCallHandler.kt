/*
 * Contract for handling a MethodCall and reporting its outcome through the supplied Result.
 */
package com.drabetec.link.ui.hybrid.platform

interface MethodCallHandler {
	fun onMethodCall(call : MethodCall, result : Result)
}
