/*
 * Answers device method calls from the web side. The init block registers an anonymous handler
 * that runs each call on an IO coroutine and dispatches on the method name to the member functions
 * below. Each lookup takes the MAC address from the first call argument, resolves it through
 * DeviceManager and replies through the Result, with device data serialised to JSON as
 * TPDeviceExt. Any exception thrown by a branch becomes an InvokeMethodError reply.
 */
package com.drabetec.link.ui.hybrid.platform

import android.content.Context
import android.webkit.WebView

import com.drabetec.link.Link
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.device.DeviceManager

import java.io.Closeable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import valderex.com.au.dao.headunit.TPDeviceExt
import valderex.com.au.utils.GsonManager

/** Methods for retrieving or modifying a device from the native side.  */
class DevicePlatformHandler(context: Context, webView: WebView) : PlatformHandler(context, webView), Closeable {

    companion object {
        const val ID = "NativeDevice"
    }

    private val handler = object : MethodCallHandler {

        override fun onMethodCall(call: MethodCall, result: Result) {
            // Calls run on Dispatchers.IO, so onMethodCall returns before the reply is sent;
            // connect and disconnect are suspend functions and need this coroutine.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    when (call.method) {
                        "getDevices" -> getDevices(result)
                        "getDevice" -> getDevice(call, result)
                        "disconnect" -> disconnect(call, result)
                        "connect" -> connect(call, result)
                        "initialised" -> platformInitialised()
                        else -> result.notImplemented()
                    }
                } catch (ex: Exception) {
                    // The exception text becomes the error details; for example, a missing control
                    // in connect reports "Failed requirement.".
                    result.error("InvokeMethodError", "Platform method failed for ${call.method}", ex.toString())
                }
            }
        }
    }

    init {
        // Route incoming method calls to the handler.
        setMethodCallHandler(handler)
    }

    private fun checkDeviceControl(deviceControl: DeviceControl?) {
        // A null control throws IllegalArgumentException, which onMethodCall turns into an error
        // reply, so the !! in the callers never fails after this check.
        requireNotNull(deviceControl) { "Failed requirement." }
    }

    suspend fun connect(call: MethodCall, result: Result) {
        val arguments = call.arguments
        val macAddress = arguments[0]

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)

        deviceControl!!.connect(Link.instance.applicationContext, true)
        result.success()
    }

    suspend fun disconnect(call: MethodCall, result: Result) {
        val arguments = call.arguments
        val macAddress = arguments[0]

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)

        deviceControl!!.disconnect()
        result.success()
    }

    fun getDevice(call: MethodCall, result: Result) {
        val arguments = call.arguments
        val macAddress = arguments[0]

        val device = DeviceManager.instance.getByMac(macAddress)
        if (device != null) {
            result.success(GsonManager.SINGLETON.toJson(TPDeviceExt.Factory.create(device)))
        } else {
            // An unknown MAC gets a NoDeviceExists error reply instead of an exception.
            result.error("NoDeviceExists", "No device found for $macAddress")
        }
    }

    fun getDevices(result: Result) {
        val devices = ArrayList<TPDeviceExt>()
        // When DeviceManager holds no devices, the reply is an empty JSON array.
        for (device in DeviceManager.instance.devices()) {
            val deviceEx = TPDeviceExt.Factory.create(device)
            devices.add(deviceEx)
        }
        result.success(GsonManager.SINGLETON.toJson(devices))
    }

    private fun platformInitialised() {
        ready = true
    }

    override fun close() {
    }
}
