/*
 * Adapts the generic BLE control to Dash1 and supplies a scan filter for finding Dash1 units by
 * their advertised service.
 */
package com.drabetec.dash1.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid
import com.drabetec.ble.BleDeviceControl
import com.drabetec.ble.BleDeviceListener

class Dash1BleControl(
    device: BluetoothDevice,
    controlListener: BleDeviceListener? = null
    ): BleDeviceControl(device, controlListener) {

    companion object {
        /**
         * One shared filter matches only advertisements that carry Dash1Service.SERVICE_UUID.
         */
        val mFilter: ScanFilter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(Dash1Service.SERVICE_UUID))
                .build()
    }

    override suspend fun configureMtu() {
        TODO("not implemented")
    }

    override suspend fun queryServicesAndSubscribe() {
        TODO("not implemented")
    }

}
