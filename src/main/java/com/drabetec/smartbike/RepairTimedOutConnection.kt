package com.drabetec.smartbike

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Scans for the device with the given address and replaces the device object
 * held by the BLE control with the one found by the scan.
 */
internal class RepairTimedOutConnection(
   private val control: SmartBikeDeviceControl,
   private val deviceAddress: String
) {

   /** Suspends until the device has been found again, then returns an empty string. */
   suspend fun run(): String {
      val bleAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
      // Fails with IOException when no LE scanner is available, for example while Bluetooth is
      // off.
      val scanner = bleAdapter.bluetoothLeScanner ?: throw IOException("BLE Scanner not available.")

      return suspendCoroutine { continuation ->
         val scanSettings = ScanSettings.Builder().apply { setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY) }
         val scanCallback = object : ScanCallback() {
            private val resumed = AtomicBoolean(false)

            override fun onScanFailed(errorCode: Int) {
               if (!resumed.compareAndSet(false, true)) return
               continuation.resumeWithException(IOException("BLE scan failed: $errorCode"))
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
               if (!resumed.compareAndSet(false, true)) return
               // The device is replaced before resuming, so the caller sees the new device object
               // as soon as it continues.
               control.bleControl.device = result.device
               continuation.resume("")
               scanner.stopScan(this)
            }
         }

         // The address filter means only results for this one device reach the callback.
         scanner.startScan(
            listOf(
               ScanFilter.Builder().setDeviceAddress(deviceAddress).build()
            ),
            scanSettings.build(),
            scanCallback
         )
      }
   }

}
