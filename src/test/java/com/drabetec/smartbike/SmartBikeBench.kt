package com.drabetec.smartbike

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.drabetec.AppHost
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.SmartBike
import com.drabetec.link.services.GlobalService
import com.drabetec.link.ui.hybrid.HybridPageActivity
import com.drabetec.smartbike.ble.messages.AntSensor
import com.drabetec.stubs.cloud.CloudStandIn
import com.drabetec.stubs.devices.BleDeviceStandIn
import com.drabetec.stubs.devices.PowerMeterStandIn
import com.drabetec.stubs.devices.SmartBikeStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ScheduledFuture
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.lang3.StringEscapeUtils
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import valderex.com.au.utils.Config

/**
 * The app started from its icon, with a smart bike and two ANT+ power meters in reach and the
 * cloud stand-in serving the firmware lists and files; calls NativeSmartBike as the page does.
 */
class SmartBikeBench {
    val bike = SmartBikeStandIn("D0:5B:00:00:00:01")
    /**
     * zeroOffset is what a zero reset reports back as the meter's calibration.
     */
    val leftMeter = PowerMeterStandIn("D0:5B:00:00:01:01", antId = 1234, serial = 100001L, firmwareVersion = "1.6.1", zeroOffset = 12)
    val rightMeter = PowerMeterStandIn("D0:5B:00:00:01:02", antId = 1235, serial = 100002L, firmwareVersion = "1.6.1", zeroOffset = -7)
    lateinit var page: HybridPageActivity
    val mac get() = bike.address
    val device get() = DeviceManager.instance.getByMac(mac) as SmartBike
    /**
     * Counts calls so each callback id is unique within a bench: sb1, sb2 and so on.
     */
    private var calls = 0

    /** Starts the app; with [metersPaired] the bike already holds both power meters. */
    fun start(metersPaired: Boolean = true): SmartBikeBench {
        // Granted before the app starts, so it finds location permission already held.
        shadowOf(AppHost.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        listOf(bike, leftMeter, rightMeter).forEach { it.install() }
        // Both meters are in the bike's reach either way; metersPaired only decides whether the
        // bike already holds them.
        bike.powerMeters += listOf(leftMeter, rightMeter)
        if (metersPaired) {
            bike.leftPowerMeter = AntSensor(leftMeter.antId)
            bike.rightPowerMeter = AntSensor(rightMeter.antId)
            bike.powerMetersPaired = true
        }
        page = AppHost.start()
        // The first use of the shared cloud starts it, so the firmware addresses are set right
        // after launch.
        Config.SINGLETON.set("smartbike_firmware_url", cloud.fileUrl(""))
        Config.SINGLETON.set("powermeter_firmware_url", cloud.fileUrl("powermeter/firmware"))
        return this
    }

    /** Pairs as the page does; returns once the firmware version sync that pairing starts has run. */
    fun pair(): SmartBikeBench {
        assertEquals("null, null", call("pairSmartBike", mac, bike.name))
        // The task id carries the MAC, so each bike has its own firmware sync entry.
        firmwareSync = AppHost.waitFor {
            GlobalService.instance!!.taskScheduler!!.rescheduledTasks.entries.firstOrNull { it.key.id == "SyncFirmwareVersionCloudTask#$mac" }
        }.value
        return this
    }

    /** The next run of the firmware version sync. */
    lateinit var firmwareSync: ScheduledFuture<*>

    /** Calls a NativeSmartBike method as the page does and returns its callback id. */
    fun invoke(method: String, vararg args: String): String {
        val id = "sb${++calls}"
        AppHost.bridge(page, "NativeSmartBike").invokeMethod(id, method, arrayOf(*args))
        return id
    }

    /** The page's onNativeComplete arguments for [id] after the id, unescaped: "result, error". */
    fun result(id: String, seconds: Int = 30): String {
        val prefix = "onNativeComplete('$id',"
        // Waits up to [seconds] for the page's completion script.
        val script = AppHost.waitFor(seconds) { AppHost.scripts.firstOrNull { it.startsWith(prefix) } }
        // For example, "onNativeComplete('sb1',null, null)" gives "null, null"; escaped quotes in
        // results come back plain.
        return StringEscapeUtils.unescapeEcmaScript(script.removePrefix(prefix).removeSuffix(")"))
    }

    fun call(method: String, vararg args: String) = result(invoke(method, *args))

    /**
     * Matches on "(" alone, so calls with any arguments count.
     */
    fun scripts(function: String) = AppHost.scripts.filter { it.startsWith("$function(") }

    /** Advertises [standIn] once the app runs a scan. */
    fun advertiseToNextScan(standIn: BleDeviceStandIn) {
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // Polls until the shadow scanner has at least one active scan.
        AppHost.waitFor { scanner.activeScans.takeIf { it.isNotEmpty() } }
        standIn.advertise()
    }

    /**
     * The page is unset when start was never called; stop gets null then.
     */
    fun close() = AppHost.stop(if (::page.isInitialized) page else null)

    companion object {
        const val BIKE_RELEASE = "3.0.1"
        const val METER_RELEASE = "1.7.2"
        // Fixed patterns that wrap as bytes. For example, index 40 gives 280, which is stored as
        // 24.
        val bikeImage = ByteArray(5000) { (it * 7).toByte() }
        val meterImage = ByteArray(1500) { (it * 3).toByte() }

        /** One cloud stand-in for the whole run, serving the firmware: the app reads the firmware list address once. */
        val cloud: CloudStandIn by lazy {
            // Lives in the companion, so every bench in the run shares one cloud and its files are
            // written once.
            AppHost.startCloud().also { cloud ->
                val bikeZip = dfuZip(byteArrayOf(1, 2, 3, 4), bikeImage)
                cloud.serve("stages_bike/firmware/sb_3_0_1.zip", bikeZip)
                // The md5 is of the exact zip served above, so the listed checksum matches the
                // download.
                cloud.serve("stages_bike/firmware/bike_versions.json", """{"alpha":[],"release":[{"version":"$BIKE_RELEASE",
                    "date":"2024-05-01","version_code":3000001,"url":"${cloud.fileUrl("stages_bike/firmware/sb_3_0_1.zip")}",
                    "comment":"","md5":"${md5(bikeZip)}","product":"Smart Bike","model":["SB20"]}]}""".toByteArray())
                cloud.serve("powermeter/firmware/pm_1_7_2.zip", dfuZip(byteArrayOf(5, 6), meterImage))
                // full_file names the zip within the folder that powermeter_firmware_url points
                // at.
                cloud.serve("powermeter/firmware/versions.json", """[{"firmware_beta_version":false,"firmware_current_version":true,
                    "firmware_version":"$METER_RELEASE","full_file":"pm_1_7_2.zip"}]""".toByteArray())
            }
        }

        private fun CloudStandIn.serve(path: String, bytes: ByteArray) = File(rootDir, path).apply { parentFile.mkdirs() }.writeBytes(bytes)

        // Lowercase hex, two digits per byte, so 16 bytes give 32 characters. For example, 0x0a
        // gives "0a".
        private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A Nordic DFU package: manifest, init packet and image. */
        private fun dfuZip(initPacket: ByteArray, image: ByteArray): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("manifest.json"))
                // The manifest names app.bin and app.dat, which the next entries supply.
                zip.write("""{"manifest":{"application":{"bin_file":"app.bin","dat_file":"app.dat"}}}""".toByteArray())
                zip.putNextEntry(ZipEntry("app.dat"))
                zip.write(initPacket)
                zip.putNextEntry(ZipEntry("app.bin"))
                // The use block closes the zip and writes its directory before toByteArray reads
                // the stream; read any earlier, the archive would be incomplete.
                zip.write(image)
            }
        }.toByteArray()
    }
}
