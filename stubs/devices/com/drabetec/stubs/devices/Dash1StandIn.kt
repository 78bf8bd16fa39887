/*
 * Stands in for a Dash v1 head unit (the bike computer with the "Dash 1" BLE service, the battery
 * service and the device information service). It keeps a small FAT-like filesystem in memory and
 * answers the v1 control commands the app writes (framed [1, len, op, args...], split in 20-byte
 * blobs): set filesystem mode, chdir, list, read, write, delete, mkdir, rmdir, change attributes,
 * STM version, reset, ride state, reload, push button, notice, dismiss notice; replies are status
 * frames [1, 3, 6, op, code] and the data frames each command expects. It raises the v1 async
 * events [1, len, 14, event, data...] (ride resumed 46, ride paused 47, button 108). The notices it
 * is sent are what its screen shows (the pairing PIN among them); a reset installs the firmware
 * found in /nrf_update.
 */
package com.drabetec.stubs.devices

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.drabetec.dash1.ble.BleDeviceControl
import com.drabetec.dash1.ble.BleDeviceControlDashV1
import com.drabetec.dash1.ble.commands.v1.AbstractBleCommand_Dash_V1.StatusCode
import org.robolectric.Shadows.shadowOf
import valderex.com.au.dao.headunit.dash.v1.BLEFile
import valderex.com.au.utils.ArrayUtils
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class Dash1StandIn(address: String, name: String = "Drabetec_Dash") : BleDeviceStandIn(address, name) {

    /** A file or directory of the head unit's filesystem. */
    class Node(val isDirectory: Boolean) {
        var data = ByteArray(0)
        var atts = if (isDirectory) BLEFile.DIRECTORY else ARCHIVE
        var modified = fatTime(System.currentTimeMillis())
        val children = TreeMap<String, Node>()
    }

    private val root = Node(true)
    @Volatile var cwd = "/"
    @Volatile var fsMode = false
    @Volatile var rideState = RIDE_IDLE
    var stmApi = 3
    var stmVersion = intArrayOf(1, 4, 2)
    var stmBuild = 42
    /** Every command it was sent, as op code and the text of its arguments, in order. */
    val received = CopyOnWriteArrayList<Pair<Int, String>>()
    /** Every notice text the screen has shown, in order. */
    val notices = CopyOnWriteArrayList<String>()
    val buttonsPushed = CopyOnWriteArrayList<Pair<Int, Int>>()
    @Volatile var dismissed = 0
    @Volatile var reloads = 0
    @Volatile var resets = 0
    /** The firmware image the last reset installed. */
    @Volatile var installedFirmware: ByteArray? = null

    private val control = BluetoothGattCharacteristic(BleDeviceControlDashV1.DASH_1_CONTROL_CHARACTERISTIC_UUID,
            PROPERTY_WRITE or PROPERTY_NOTIFY, PERMISSION_WRITE).withConfigDescriptor()
    private val batteryLevel = BluetoothGattCharacteristic(BleDeviceControl.BATTERY_LEVEL_CHARACTERISTIC_UUID,
            PROPERTY_READ or PROPERTY_NOTIFY, PERMISSION_READ).withConfigDescriptor()
    private val deviceInfo = BluetoothGattService(BleDeviceControl.DEVICE_INFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)

    /** A v1 link keeps ATT's default MTU: one write carries one 20-byte frame. */
    override val maxMtu = 23

    override val services: List<BluetoothGattService> = listOf(
            BluetoothGattService(BleDeviceControl.DASH_1_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(control) },
            BluetoothGattService(BleDeviceControl.BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(batteryLevel) },
            deviceInfo.apply {
                for (uuid in listOf(BleDeviceControl.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID, BleDeviceControl.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID,
                        BleDeviceControl.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID, BleDeviceControl.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID,
                        BleDeviceControl.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID, BleDeviceControl.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID)) {
                    addCharacteristic(BluetoothGattCharacteristic(uuid, PROPERTY_READ, PERMISSION_READ))
                }
            })

    /** Device information strings, as "<version>+<build>" for the firmware. */
    var firmware by info(BleDeviceControl.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID)
    var serial by info(BleDeviceControl.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID)
    var battery: Int
        get() = batteryLevel.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
        set(value) { batteryLevel.value = byteArrayOf(value.toByte()) }

    init {
        firmware = "1.6.2+3100"
        serial = "D1" + address.replace(":", "").takeLast(6)
        battery = 80
        mapOf(BleDeviceControl.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID to "L10", BleDeviceControl.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID to "B",
                BleDeviceControl.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID to "1.6.2", BleDeviceControl.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID to "Drabetec")
                .forEach { (uuid, text) -> deviceInfo.getCharacteristic(uuid).setValue(text) }
    }

    private fun info(uuid: UUID) = object : kotlin.properties.ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = deviceInfo.getCharacteristic(uuid).getStringValue(0)
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: String) { deviceInfo.getCharacteristic(uuid).setValue(value) }
    }

    // -------------------------------------------------------------------------------------------
    // The filesystem, as the test sees it
    // -------------------------------------------------------------------------------------------

    /** Puts a file at an absolute path, making its directories, with the given modification time. */
    fun put(path: String, data: ByteArray, modified: Long = System.currentTimeMillis()) = synchronized(root) {
        var dir = root
        val parts = split(path)
        for (part in parts.dropLast(1)) dir = dir.children.getOrPut(part) { Node(true) }
        dir.children[parts.last()] = Node(false).also { it.data = data; it.modified = fatTime(modified) }
    }

    fun read(path: String): ByteArray? = synchronized(root) { node(path)?.takeIf { !it.isDirectory }?.data }

    fun exists(path: String): Boolean = synchronized(root) { node(path) != null }

    fun attributes(path: String): Int? = synchronized(root) { node(path)?.atts }

    /** The names in a directory, or null when there is no such directory. */
    fun list(path: String): List<String>? = synchronized(root) { node(path)?.takeIf { it.isDirectory }?.children?.keys?.toList() }

    /** The PIN the screen shows: the last four-digit notice. */
    fun pin(): String? = notices.lastOrNull { it.matches(Regex("\\d{4}")) }

    // -------------------------------------------------------------------------------------------
    // Async events
    // -------------------------------------------------------------------------------------------

    fun startRide() { rideState = RIDE_IN_RIDE; event(EVENT_RIDE_RESUMED) }

    fun stopRide() { rideState = RIDE_IDLE; event(EVENT_RIDE_PAUSED) }

    /** A press on the head unit's buttons, as button and press ordinals (e.g. select = 3, long press = 2). */
    fun pressButton(button: Int, press: Int) = event(EVENT_BUTTON, button, press)

    /** The link drops as when the head unit goes out of range (supervision timeout); the app reconnects by itself. */
    fun dropLink() = gatt?.let { shadowOf(it).gattCallback.onConnectionStateChange(it, CONNECTION_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED) }

    private fun event(code: Int, vararg data: Int) =
            send(byteArrayOf(1, (2 + data.size).toByte(), OP_EVENT.toByte(), code.toByte()) + ByteArray(data.size) { data[it].toByte() })

    // -------------------------------------------------------------------------------------------
    // The control characteristic
    // -------------------------------------------------------------------------------------------

    private val command = ByteArrayOutputStream()
    private var incoming: IncomingFile? = null

    /** A file the app is writing: [2, length(4)] first, then the data, then [4]. */
    private inner class IncomingFile(val path: String) {
        var length = -1L
        val data = ByteArrayOutputStream()

        fun take(frame: ByteArray) {
            if (length < 0) {
                length = if (frame.size == 5 && frame[0].toInt() == 2) ArrayUtils.uint32(frame, 1) else 0
            } else if (data.size() < length) {
                data.write(frame)
            } else if (frame.size == 1 && frame[0].toInt() == 4) {
                incoming = null
                status(OP_WRITE, if (write(path, data.toByteArray())) StatusCode.SUCCESS else StatusCode.NOT_FOUND)
            }
        }
    }

    override fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (characteristic.uuid != control.uuid) return
        incoming?.let { it.take(value); return }
        command.write(value)
        val bytes = command.toByteArray()
        if (bytes[0].toInt() != 1) { command.reset(); return }
        if (bytes.size < 2 || bytes.size < u8(bytes[1]) + 2) return
        command.reset()
        run(u8(bytes[2]), bytes.copyOfRange(3, u8(bytes[1]) + 2))
    }

    private fun run(op: Int, args: ByteArray) {
        val text = String(args)
        received.add(op to text)
        when (op) {
            OP_SET_FS_MODE -> { fsMode = args[0].toInt() == 1; status(op, StatusCode.SUCCESS) }
            OP_CHDIR -> synchronized(root) {
                val path = resolve(text)
                status(op, if (node(path)?.isDirectory == true) StatusCode.SUCCESS.also { cwd = path } else StatusCode.NOT_FOUND)
            }
            OP_LIST -> {
                for (frame in listing()) send(frame)
                status(op, StatusCode.SUCCESS)
            }
            OP_READ -> {
                val data = read(resolve(text))
                if (data == null) {
                    status(op, StatusCode.NOT_FOUND)
                } else {
                    send(byteArrayOf(2) + ArrayUtils.uint32(data.size.toLong()))
                    for (frame in ArrayUtils.frame(data, FRAME)) send(frame)
                    send(byteArrayOf(4))
                }
            }
            OP_WRITE -> incoming = IncomingFile(resolve(text))
            OP_DELETE -> status(op, remove(resolve(text), false))
            OP_STM_VERSION -> send(byteArrayOf(1, 6, OP_STM_VERSION.toByte(), stmApi.toByte(),
                    stmVersion[0].toByte(), stmVersion[1].toByte(), stmVersion[2].toByte(), stmBuild.toByte()))
            OP_MKDIR -> status(op, mkdir(resolve(text)))
            OP_RMDIR -> status(op, remove(resolve(text), true))
            OP_CHATTS -> synchronized(root) {
                val node = node(resolve(String(args, 1, args.size - 1)))
                node?.let { it.atts = (it.atts and BLEFile.DIRECTORY) or u8(args[0]) }
                status(op, if (node != null) StatusCode.SUCCESS else StatusCode.NOT_FOUND)
            }
            OP_RESET -> { status(op, StatusCode.SUCCESS); reboot() }
            OP_RIDE_STATE -> send(byteArrayOf(1, 3, 6, op.toByte(), rideState.toByte()))
            OP_RELOAD -> { reloads++; status(op, StatusCode.SUCCESS) }
            OP_PUSH_BUTTON -> { buttonsPushed.add(u8(args[0]) to u8(args[1])); status(op, StatusCode.SUCCESS) }
            OP_NOTICE -> { notices.add(String(args, 4, u8(args[3]))); status(op, StatusCode.SUCCESS) }
            OP_DISMISS -> { dismissed++; status(op, StatusCode.SUCCESS) }
            else -> status(op, StatusCode.NOT_SUPPORTED)
        }
    }

    private fun status(op: Int, code: StatusCode) = send(byteArrayOf(1, 3, 6, op.toByte(), code.code.toByte()))

    /** One notification at a time: the control characteristic holds the value being sent. */
    @Synchronized private fun send(frame: ByteArray) = notify(control, frame)

    /** One entry per child of the current directory: [1, len, 2, atts, length(4), date(2), time(2), name...] in 20-byte frames. */
    private fun listing(): List<ByteArray> = synchronized(root) {
        val frames = ArrayList<ByteArray>()
        for ((name, node) in node(cwd)!!.children) {
            val entry = ByteArrayOutputStream()
            entry.write(byteArrayOf(1, (10 + name.length).toByte(), OP_LIST.toByte(), node.atts.toByte()))
            entry.write(ArrayUtils.uint32(if (node.isDirectory) 0 else node.data.size.toLong()))
            val time = Calendar.getInstance().apply { timeInMillis = node.modified }
            entry.write(ArrayUtils.uint16(time.get(Calendar.DATE) or ((time.get(Calendar.MONTH) + 1) shl 5) or ((time.get(Calendar.YEAR) - 1980) shl 9)))
            entry.write(ArrayUtils.uint16(time.get(Calendar.SECOND) / 2 or (time.get(Calendar.MINUTE) shl 5) or (time.get(Calendar.HOUR_OF_DAY) shl 11)))
            entry.write(name.toByteArray())
            frames.addAll(ArrayUtils.frame(entry.toByteArray(), FRAME))
        }
        frames
    }

    private fun write(path: String, data: ByteArray): Boolean = synchronized(root) {
        val parent = node(path.substringBeforeLast('/').ifEmpty { "/" })
        val name = path.substringAfterLast('/')
        if (parent?.isDirectory != true || parent.children[name]?.isDirectory == true) return false
        parent.children[name] = Node(false).also { it.data = data; it.atts = parent.children[name]?.atts ?: ARCHIVE }
        true
    }

    private fun mkdir(path: String): StatusCode = synchronized(root) {
        val parent = node(path.substringBeforeLast('/').ifEmpty { "/" })
        val name = path.substringAfterLast('/')
        when {
            parent?.isDirectory != true -> StatusCode.NOT_FOUND
            parent.children.containsKey(name) -> StatusCode.FORBIDDEN
            else -> { parent.children[name] = Node(true); StatusCode.SUCCESS }
        }
    }

    private fun remove(path: String, directory: Boolean): StatusCode = synchronized(root) {
        val parent = node(path.substringBeforeLast('/').ifEmpty { "/" })
        val name = path.substringAfterLast('/')
        if (parent?.children?.get(name)?.isDirectory != directory) return StatusCode.NOT_FOUND
        parent.children.remove(name)
        if (directory && (cwd == path || cwd.startsWith("$path/"))) cwd = "/"
        StatusCode.SUCCESS
    }

    /** Restarts the head unit: a firmware image left in /nrf_update with its update.cfg is installed. */
    private fun reboot() = synchronized(root) {
        resets++
        val update = root.children["nrf_update"]
        if (update != null && update.children.containsKey("update.cfg")) {
            installedFirmware = update.children.entries.firstOrNull { it.key.startsWith("dash") && it.key.endsWith(".bin") }?.value?.data
            root.children.remove("nrf_update")
        }
        cwd = "/"
        fsMode = false
    }

    private fun node(path: String): Node? {
        var node = root
        for (part in split(path)) node = node.children[part] ?: return null
        return node
    }

    /** An absolute path for a name given relative to the current directory (or absolute). */
    private fun resolve(name: String): String {
        val parts = ArrayList<String>()
        for (part in split(if (name.startsWith("/")) name else "$cwd/$name")) {
            if (part == "..") parts.removeLastOrNull() else if (part != ".") parts.add(part)
        }
        return "/" + parts.joinToString("/")
    }

    private fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

    private fun BluetoothGattCharacteristic.withConfigDescriptor() = apply {
        addDescriptor(BluetoothGattDescriptor(BleDeviceControl.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    companion object {
        const val FRAME = 20
        const val CONNECTION_TIMEOUT = 0x08
        const val ARCHIVE = 0x20
        const val RIDE_IDLE = 0
        const val RIDE_IN_RIDE = 1
        const val OP_SET_FS_MODE = 0
        const val OP_CHDIR = 1
        const val OP_LIST = 2
        const val OP_READ = 3
        const val OP_WRITE = 4
        const val OP_DELETE = 5
        const val OP_STM_VERSION = 8
        const val OP_MKDIR = 9
        const val OP_RMDIR = 10
        const val OP_CHATTS = 11
        const val OP_RESET = 13
        const val OP_EVENT = 14
        const val OP_RIDE_STATE = 15
        const val OP_RELOAD = 16
        const val OP_PUSH_BUTTON = 17
        const val OP_NOTICE = 18
        const val OP_DISMISS = 19
        const val EVENT_RIDE_RESUMED = 46
        const val EVENT_RIDE_PAUSED = 47
        const val EVENT_BUTTON = 108

        private fun u8(b: Byte) = b.toInt() and 0xff

        /** FAT keeps times to 2 seconds. */
        fun fatTime(ms: Long) = ms - Math.floorMod(ms, 2000L)
    }
}
