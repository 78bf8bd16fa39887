/*
 * Routes method calls from the hybrid UI to the device and platform handlers reached through
 * DashPlatformHandler, and answers through the supplied Result. Each call runs in its own
 * coroutine on the IO dispatcher, so onMethodCall returns at once and the reply comes later from a
 * background thread.
 */
package com.drabetec.dash2.ui.hybrid.platform

import com.drabetec.link.ui.hybrid.platform.MethodCall
import com.drabetec.link.ui.hybrid.platform.MethodCallHandler
import com.drabetec.link.ui.hybrid.platform.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DashPlatformMethodCallHandler(
    private val platformHandler: DashPlatformHandler,
) : MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: Result) {
        // GlobalScope ties the coroutine to no lifecycle, so a started call keeps running even if
        // its caller goes away.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // A method name outside this list gets notImplemented, not an error.
                when (call.method) {
                    "getDevice" -> platformHandler.deviceHandler.getDevice(call, result)
                    "getDevices" -> platformHandler.deviceHandler.getDevices(result)
                    "connect" -> platformHandler.deviceHandler.connect(call, result)
                    "disconnect" -> platformHandler.deviceHandler.disconnect(call, result)
                    "pairDevice" -> platformHandler.pairDevice(call, result)
                    "pairQrDevice" -> platformHandler.pairQrDevice(call, result)
                    "startBleScan" -> platformHandler.startBleScan(call, result)
                    "stopBleScan" -> platformHandler.stopBleScan(call, result)
                    "getTileSets" -> platformHandler.getTileSets(call, result)
                    "deleteTileSet" -> platformHandler.deleteTileSet(call, result)
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Any exception a handler throws inside the coroutine becomes an error with code
                // InvokeMethodError, naming the method and carrying the exception text as details.
                result.error(
                    "InvokeMethodError", "Platform method failed for ${call.method}", e.toString()
                )
            }
        }
    }
}
