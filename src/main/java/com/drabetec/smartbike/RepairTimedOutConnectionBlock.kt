package com.drabetec.smartbike

import kotlinx.coroutines.CoroutineScope

/**
 * The block SmartBikeDeviceControl runs under its repair timeout: it scans for the device again
 * through RepairTimedOutConnection.
 */
internal class RepairTimedOutConnectionBlock(
    private val control: SmartBikeDeviceControl,
    private val deviceAddress: String
) : suspend CoroutineScope.() -> String {

    /**
     * The scope is not used; the result is the String returned by RepairTimedOutConnection.run.
     */
    override suspend fun invoke(scope: CoroutineScope): String =
        RepairTimedOutConnection(control, deviceAddress).run()
}
