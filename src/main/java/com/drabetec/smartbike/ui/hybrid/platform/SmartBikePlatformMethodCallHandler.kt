/*
 * Routes platform method calls from the hybrid UI bridge, by method name, to matching operations
 * on a SmartBikePlatformHandler. Each call runs in a coroutine on the IO dispatcher, so
 * onMethodCall returns before the work is done and the handler replies later through the Result it
 * is passed. Names with no match get notImplemented, and an exception thrown by a handler becomes
 * an error reply.
 */
package com.drabetec.smartbike.ui.hybrid.platform

import com.drabetec.link.ui.hybrid.platform.MethodCall
import com.drabetec.link.ui.hybrid.platform.MethodCallHandler
import com.drabetec.link.ui.hybrid.platform.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SmartBikePlatformMethodCallHandler(
    private val handler: SmartBikePlatformHandler
) : MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Launching returns at once, so the caller gets no value back; every reply, success or
        // error, arrives later from a thread in the IO pool via result.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Matching is exact and case-sensitive on the wire name, which need not equal the
                // handler method, e.g. "subscribeToDeviceService" calls subscribeToService and
                // "unsubscribeToDeviceService" calls unsubscribeToService.
                when (call.method) {
                    "startPowerMeterScan" -> handler.startPowerMeterScan(call, result)
                    "pairPowerMeters" -> handler.pairPowerMeters(call, result)
                    "stopBleScan" -> handler.stopBleScan(call, result)
                    "subscribeToDeviceService" -> handler.subscribeToService(call, result)
                    "setSettings" -> handler.setSettings(call, result)
                    "getSettings" -> handler.getSettings(call, result)
                    "updateSmartBike" -> handler.updateSmartBike(call, result)
                    "setTargetPower" -> handler.setTargetPower(call, result)
                    "zeroReset" -> handler.zeroReset(call, result)
                    "startBleScan" -> handler.startBleScan(call, result)
                    "setControlMode" -> handler.setControlMode(call, result)
                    "updateFirmware" -> handler.updateFirmware(call, result)
                    "isDiscoverable" -> handler.isDiscoverable(call, result)
                    "setPairPowerMeterWithBluetooth" -> handler.setPairPowerMeterWithBluetooth(call, result)
                    "setWeight" -> handler.setWeight(call, result)
                    "updateSmartBikePowerMeterFirmware" -> handler.updateSmartBikePowerMeterFirmware(call, result)
                    "getPowerMeterPairingStatus" -> handler.getPowerMeterPairingStatus(call, result)
                    "pairSmartBike" -> handler.pairSmartBike(call, result)
                    "setCrankLength" -> handler.setCrankLength(call, result)
                    "initialised" -> handler.initialised(call, result)
                    "saveSettings" -> handler.saveSettings(call, result)
                    "setGrade" -> handler.setGrade(call, result)
                    "setLevel" -> handler.setLevel(call, result)
                    "setGradeScalingFactor" -> handler.setGradeScalingFactor(call, result)
                    "unsubscribeToDeviceService" -> handler.unsubscribeToService(call, result)
                    "setVirtualSetup" -> handler.setVirtualSetup(call, result)
                    "isSetup" -> handler.isSetup(call, result)
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Only Exception subclasses are caught here; the reply uses the fixed code
                // "InvokeMethodError", names the failing method in the message and puts
                // e.toString() in the details.
                result.error("InvokeMethodError", "Platform method failed for ${call.method}", e.toString())
            }
        }
    }

}
