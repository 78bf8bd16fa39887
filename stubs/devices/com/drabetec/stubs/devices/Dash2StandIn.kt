/*
 * Stand-in for the Dash v2 head unit. Over Robolectric's Bluetooth (see BleDeviceStandIn) it answers
 * the Dash v2 API, file-transfer and publish/subscribe characteristics as the app's message classes
 * (com.drabetec.dash2.ble.messages / events) lay them out: each request is read by its layout and
 * checked against the app's own class for it, each answer is encoded by the app's class (long
 * messages fragmented by the app's iterators). It keeps what it is sent: its user id, clock, setup
 * time, paired phones, subscriptions, sync status, the events drawn on its screen, a file system
 * (path -> bytes) and a store of its models (Model.Changes records with a sequence number), and
 * answers from them. It shows the PIN the app draws for pairing, takes part in the Bluetooth bond
 * (Android's bond-state broadcasts), and raises the events a rider causes (ride action, sync request).
 */
package com.drabetec.stubs.devices

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import com.drabetec.ble.Common
import com.drabetec.ble.services.bas.BatteryService
import com.drabetec.ble.services.dis.DeviceInformationService
import com.drabetec.dash2.ble.Dash2Service
import com.drabetec.dash2.ble.events.BaseEventMessage
import com.drabetec.dash2.ble.events.EventMessage
import com.drabetec.dash2.ble.messages.ClosePutChangesRequest
import com.drabetec.dash2.ble.messages.ClosePutChangesResponse
import com.drabetec.dash2.ble.messages.ClosePutFileRequest
import com.drabetec.dash2.ble.messages.ClosePutFileResponse
import com.drabetec.dash2.ble.messages.ConcatFileRequest
import com.drabetec.dash2.ble.messages.ConcatFileResponse
import com.drabetec.dash2.ble.messages.CopyFileMessage
import com.drabetec.dash2.ble.messages.DeleteFileMessage
import com.drabetec.dash2.ble.messages.GetApiVersionRequest
import com.drabetec.dash2.ble.messages.GetApiVersionResponse
import com.drabetec.dash2.ble.messages.GetFileInfoRequest
import com.drabetec.dash2.ble.messages.GetFileInfoResponse
import com.drabetec.dash2.ble.messages.GetSetupTimeRequest
import com.drabetec.dash2.ble.messages.GetSetupTimeResponse
import com.drabetec.dash2.ble.messages.LongMessageBuilder
import com.drabetec.dash2.ble.messages.Message
import com.drabetec.dash2.ble.messages.OpenGetChangesRequest
import com.drabetec.dash2.ble.messages.OpenGetChangesRequest.ChangesType
import com.drabetec.dash2.ble.messages.OpenGetChangesResponse
import com.drabetec.dash2.ble.messages.OpenGetFileRequest
import com.drabetec.dash2.ble.messages.OpenGetFileResponse
import com.drabetec.dash2.ble.messages.OpenPutChangesRequest
import com.drabetec.dash2.ble.messages.OpenPutChangesResponse
import com.drabetec.dash2.ble.messages.OpenPutFileRequest
import com.drabetec.dash2.ble.messages.OpenPutFileResponse
import com.drabetec.dash2.ble.messages.Operation
import com.drabetec.dash2.ble.messages.PairingMessage
import com.drabetec.dash2.ble.messages.SetTimeMessage
import com.drabetec.dash2.ble.messages.StartLongMessage
import com.drabetec.dash2.ble.messages.SubscribeMessage
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.dash2.ble.messages.TransferGetChangesRequest
import com.drabetec.dash2.ble.messages.TransferGetChangesResponse
import com.drabetec.dash2.ble.messages.TransferGetFileRequest
import com.drabetec.dash2.ble.messages.TransferGetFileResponse
import com.drabetec.dash2.ble.messages.UserIdMessage
import com.drabetec.dash2.protobuf.Event
import com.drabetec.dash2.protobuf.Model
import com.google.protobuf.Descriptors
import com.google.protobuf.GeneratedMessageV3
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import com.drabetec.dash2.ble.events.EndLongMessage as EventEnd
import com.drabetec.dash2.ble.events.LongMessageBuilder as EventBuilder
import com.drabetec.dash2.ble.events.MiddleLongMessage as EventMiddle
import com.drabetec.dash2.ble.events.StartLongMessage as EventStart
import com.google.protobuf.Message as Proto

class Dash2StandIn(address: String, name: String = "Dash L2", val serial: String = "SD2-004711") :
        BleDeviceStandIn(address, name) {

    /** The API version it reports (the app syncs a head unit of version 0.48 or lower). */
    @Volatile var apiVersion = "0.48"
    /** Its firmware build, as its Device Information service reads. */
    @Volatile var firmwareBuild = "1000006400"
    @Volatile var batteryLevel = 87
    /** The user it is linked to ("domain_id"), "0" for none. */
    @Volatile var userId = "0"
    /** When it was set up (ms), 0 until the app sends the initial setup. */
    @Volatile var setupTime = 0L
    /** Its clock, as the app last set it (s). */
    @Volatile var clock = 0L
    /** Its packet size: the MTU the app asks for (517) less the ATT header. */
    @Volatile var packetSize = 514
    /** Phones it is paired with, by name; it holds [maxPhones]. */
    val pairedPhones = CopyOnWriteArrayList<String>()
    var maxPhones = 4
    val subscriptions: MutableSet<EventMessage.Topic> = ConcurrentHashMap.newKeySet()
    val syncStatus = CopyOnWriteArrayList<SyncStatusMessage>()
    /** Every event the app published to it, in order. */
    val received = CopyOnWriteArrayList<GeneratedMessageV3>()
    /** What its screen shows: notification id -> text (pairing PIN, toasts) or the mobile notification. */
    val screen = ConcurrentHashMap<Int, Any>()
    /** Its file system. */
    val files = ConcurrentHashMap<String, ByteArray>()
    /** The files it took in on "process user files". */
    val processed = CopyOnWriteArrayList<String>()
    val store = ModelStore()

    /** The PIN on its screen while the app pairs (notification 1, PAIRING_CODE). */
    val pin: String? get() = screen[1] as? String

    override val services: List<BluetoothGattService> = listOf(
            service(Dash2Service.SERVICE_UUID, Dash2Service.API_CHARACTERISTIC_UUID,
                    Dash2Service.FILE_TRANSFER_CHARACTERISTIC_UUID, Dash2Service.PUB_SUB_CHARACTERISTIC_UUID),
            readable(DeviceInformationService.SERVICE_UUID, mapOf(
                    DeviceInformationService.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID to { "SDL2".toByteArray() },
                    DeviceInformationService.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID to { serial.toByteArray() },
                    DeviceInformationService.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID to { firmwareBuild.toByteArray() },
                    DeviceInformationService.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID to { "2.4.$firmwareBuild".toByteArray() },
                    DeviceInformationService.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID to { "B".toByteArray() },
                    DeviceInformationService.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID to { "Drabetec".toByteArray() })),
            readable(BatteryService.SERVICE_UUID, mapOf(
                    BatteryService.BATTERY_LEVEL_CHARACTERISTIC_UUID to { byteArrayOf(batteryLevel.toByte()) })))

    override val advertisedServices: List<UUID> get() = listOf(Dash2Service.SERVICE_UUID)

    private val api get() = characteristic(Dash2Service.SERVICE_UUID, Dash2Service.API_CHARACTERISTIC_UUID)
    private val fileTransfer get() = characteristic(Dash2Service.SERVICE_UUID, Dash2Service.FILE_TRANSFER_CHARACTERISTIC_UUID)
    private val pubSub get() = characteristic(Dash2Service.SERVICE_UUID, Dash2Service.PUB_SUB_CHARACTERISTIC_UUID)

    /** Makes it reachable and ready to bond. */
    fun start(): Dash2StandIn {
        install()
        shadowOf(device).setCreatedBond(true)
        bondWatch.start()
        return this
    }

    /** Stops its part in the bond. */
    fun stop() = bondWatch.interrupt()

    /**
     * Android tells apps of bond changes by broadcast: when the bond the app asked for is made (the
     * head unit accepts every bond) or removed, this announces it; a removed bond may be made again.
     */
    private val bondWatch = Thread {
        var state = BluetoothDevice.BOND_NONE
        try {
            while (true) {
                val now = device.bondState
                if (now != state) {
                    RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, state)
                            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, now))
                    if (now == BluetoothDevice.BOND_NONE) shadowOf(device).setCreatedBond(true)
                    state = now
                }
                Thread.sleep(10)
            }
        } catch (e: InterruptedException) {
        }
    }.apply { isDaemon = true }

    // ---- what a rider does on the head unit

    /** Records a ride: its file and its activity record, as the head unit does when a ride is saved. */
    fun recordRide(path: String, data: ByteArray) {
        files[path] = data
        val now = System.currentTimeMillis()
        store.put(Model.Changes.newBuilder().addActivities(Model.Activity.newBuilder().setId(path).setFilename(path)
                .setCrc32(crc(data).toInt()).setCreatedAt(now).setUpdatedAt(now)).build(), false)
    }

    /** Publishes an event the rider caused; only a subscribed topic is published. */
    fun raise(event: GeneratedMessageV3): Boolean = synchronized(this) {
        val message = EventMessage(event).also { it.maxPacketSize = packetSize }
        if (message.topic !in subscriptions) return false
        for (packet in message) notify(pubSub, packet.toPacket())
        return true
    }

    // ---- the link

    private var linked = false
    private var apiLong: LongMessageBuilder? = null
    private var eventLong: EventBuilder? = null
    private var outgoing: Outgoing? = null
    private var incoming: Incoming? = null
    private val deleted = ConcurrentHashMap<String, Long>()

    private class Outgoing(val data: ByteArray, val changes: Boolean, val packetSize: Int, val path: String) {
        val total = (data.size + packetSize - 1) / packetSize.toLong()
    }

    private class Incoming(val path: String?, val size: Long) {
        val data = ByteArrayOutputStream()
    }

    // subscriptions hold for one link only
    override fun onLinkDropped() = subscriptions.clear()

    override fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // The stub adds the head unit to BluetoothManager's connected GATT devices only when the
        // first write arrives, and `linked` is not reset here. On Android, a GATT device is listed
        // as connected as soon as the connection is up, before any data is written, and it leaves
        // the list when the link drops.
        if (!linked) {
            // Android lists the link as connected once it carries data.
            linked = true
            val manager = RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
        }
        synchronized(this) {
            when (characteristic.uuid) {
                Dash2Service.API_CHARACTERISTIC_UUID -> apiPacket(value)
                Dash2Service.FILE_TRANSFER_CHARACTERISTIC_UUID -> incoming?.data?.write(value)
                Dash2Service.PUB_SUB_CHARACTERISTIC_UUID -> eventPacket(value)
                else -> Unit
            }
        }
    }

    private fun apiPacket(packet: ByteArray) {
        if (packet[0].toUByte().toInt() != Operation.LONG_MESSAGE_FRAGMENT.code) return request(packet)
        val part = Message.fromPacket(packet)
        val builder = (if (part is StartLongMessage) LongMessageBuilder().also { apiLong = it } else apiLong)
                ?: throw IllegalStateException("Fragment without a start: $part")
        builder.addMessage(part)
        if (builder.done) {
            apiLong = null
            request(builder.payload)
        }
    }

    private fun eventPacket(packet: ByteArray) {
        when (val part = BaseEventMessage.fromPacket(packet)) {
            is EventMessage -> eventReceived(part.event)
            is EventStart -> eventLong = EventBuilder().apply {
                totalPayloadSize = part.totalPayloadSize
                payload = ByteArray(totalPayloadSize)
                addFragment(part.fragment)
            }
            is EventMiddle -> eventLong!!.addFragment(part.fragment)
            is EventEnd -> eventLong!!.let {
                check(part.totalFragmentCount == it.fragmentCount) { "Fragment count ${part.totalFragmentCount} != ${it.fragmentCount}" }
                it.addFragment(part.fragment)
                eventLong = null
                eventReceived(EventMessage.fromPacket(it.payload).event)
            }
        }
    }

    private fun eventReceived(event: GeneratedMessageV3) {
        received.add(event)
        when (event) {
            is Event.UiDrawNotificationEvent -> screen[event.notificationId] = event.textStr
            is Event.UiDismissNotificationEvent -> screen.remove(event.notificationId)
            is Event.MobileNotifEvent -> screen[event.notificationId] = event
            is Model.InitialSetupSetting -> setupTime = System.currentTimeMillis()
            // Takes in the files put into its root folder and its user files folder.
            is Event.UserFilesProcess -> processed.addAll(files.keys.filter { !it.contains('/') || it.startsWith("add_files/") })
        }
    }

    /** Sends [message] on the API characteristic, in fragments when its class says it is long at this packet size. */
    private fun answer(message: Message) {
        message.maxPacketSize = packetSize
        for (packet in message) notify(api, packet.toPacket())
    }

    /** Reads [packet] as [message]: the app's class for the request must lay it out byte for byte. */
    private fun <T : Message> read(packet: ByteArray, message: T): T {
        check(message.toPacket().contentEquals(packet)) { "Not a ${message.javaClass.simpleName}: ${packet.toList()}" }
        return message
    }

    private fun request(packet: ByteArray) {
        val b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        val code = b.u8()
        when (Operation.values().first { it.code == code }) {
            Operation.SUBSCRIBE_TO_EVENTS -> {
                val topic = b.u8()
                val request = read(packet, SubscribeMessage(SubscribeMessage.Command.map.getValue(b.u8()), topic))
                when (request.cmd) {
                    SubscribeMessage.Command.SUBSCRIBE -> subscriptions.add(EventMessage.Topic.valueOf(topic))
                    SubscribeMessage.Command.UNSUBSCRIBE -> subscriptions.remove(EventMessage.Topic.valueOf(topic))
                    SubscribeMessage.Command.UNSUBSCRIBE_ALL -> subscriptions.clear()
                }
            }
            Operation.SET_TIME -> clock = read(packet, SetTimeMessage(b.long)).timestamp
            Operation.OPEN_GET_FILE -> {
                val request = read(packet, OpenGetFileRequest(OpenGetFileRequest.Command.fromCode(b.u8())!!, b.string()))
                val data = files[request.path]
                if (request.command == OpenGetFileRequest.Command.ABORT || data == null) {
                    outgoing = null
                    val status = if (data == null) OpenGetFileResponse.Status.ERROR_INVALID_PATH else OpenGetFileResponse.Status.ERROR_ABORTED
                    return answer(OpenGetFileResponse(status, 0, 0, 0, request.path))
                }
                val open = Outgoing(data, false, packetSize, request.path).also { outgoing = it }
                answer(OpenGetFileResponse(OpenGetFileResponse.Status.SUCCESS_READY, open.total, data.size.toLong(), crc(data), request.path))
            }
            Operation.TRANSFER_GET_FILE, Operation.TRANSFER_GET_CHANGES -> {
                val changes = code == Operation.TRANSFER_GET_CHANGES.code
                val range = b.u32()..b.u32()
                read(packet, if (changes) TransferGetChangesRequest(range) else TransferGetFileRequest(range))
                transfer(changes, range)
            }
            Operation.OPEN_PUT_FILE -> {
                val request = read(packet, OpenPutFileRequest(b.u32(), b.u32(), b.string()))
                incoming = Incoming(request.path, request.fileSize)
                answer(OpenPutFileResponse(OpenPutFileResponse.Status.SUCCESS, request.totalFragmentCount, request.fileSize, request.path))
            }
            Operation.CLOSE_PUT_FILE -> {
                val request = read(packet, ClosePutFileRequest(ClosePutFileRequest.Command.values()[b.u8()], b.u32()))
                val put = incoming
                incoming = null
                val data = put?.data?.toByteArray()
                answer(ClosePutFileResponse(when {
                    put?.path == null || request.command == ClosePutFileRequest.Command.DROP -> ClosePutFileResponse.Status.ERROR_DATA_DELETED
                    data!!.size.toLong() != put.size -> ClosePutFileResponse.Status.ERROR_INVALID_SIZE
                    crc(data) != request.crc32 -> ClosePutFileResponse.Status.ERROR_INVALID_CRC
                    else -> ClosePutFileResponse.Status.SUCCESS_SAVE.also { files[put.path] = data }
                }))
            }
            Operation.GET_SETUP_TIME -> {
                read(packet, GetSetupTimeRequest())
                answer(GetSetupTimeResponse(setupTime))
            }
            Operation.GET_FILE_INFO -> {
                val request = read(packet, GetFileInfoRequest(GetFileInfoRequest.Command.map.getValue(b.u8()), b.string()))
                val data = files[request.path]
                answer(when {
                    data == null -> GetFileInfoResponse(GetFileInfoResponse.Status.STATUS_NOT_FOUND, sinceWhen = deleted[request.path] ?: 0L)
                    request.command == GetFileInfoRequest.Command.GET_CRC32 -> GetFileInfoResponse(GetFileInfoResponse.Status.SUCCESS_CRC32, crc(data))
                    else -> GetFileInfoResponse(GetFileInfoResponse.Status.SUCCESS_SIZE, data.size.toLong())
                })
            }
            Operation.OPEN_GET_CHANGES -> {
                val request = read(packet, OpenGetChangesRequest(b.long, ChangesType.map.getValue(b.u8())))
                val data = store.get(request.since, request.type, serial).toByteArray()
                val open = Outgoing(data, true, packetSize, "").also { outgoing = it }
                answer(OpenGetChangesResponse(OpenGetChangesResponse.Status.SUCCESS, open.total, data.size.toLong(), store.lastChange))
            }
            Operation.OPEN_PUT_CHANGES -> {
                val request = read(packet, OpenPutChangesRequest(b.u32(), b.u32()))
                incoming = Incoming(null, request.changesSize)
                answer(OpenPutChangesResponse(OpenPutChangesResponse.Status.SUCCESS, request.totalFragmentCount, request.changesSize))
            }
            Operation.CLOSE_PUT_CHANGES -> {
                val command = ClosePutChangesRequest.Command.values()[b.u8()]
                val purgeDeletes = b.u8() == 1
                val request = read(packet, ClosePutChangesRequest(command, b.u32(), purgeDeletes))
                val put = incoming
                incoming = null
                val data = put?.data?.toByteArray()
                answer(ClosePutChangesResponse(when {
                    put == null || put.path != null -> ClosePutChangesResponse.Status.ERROR_INVALID_STATE
                    data!!.size.toLong() != put.size -> ClosePutChangesResponse.Status.ERROR_INVALID_SIZE
                    crc(data) != request.crc32 -> ClosePutChangesResponse.Status.ERROR_INVALID_CRC
                    else -> ClosePutChangesResponse.Status.SUCCESS_SAVE.also {
                        if (request.command == ClosePutChangesRequest.Command.APPLY_CHANGES) {
                            store.put(Model.Changes.parseFrom(data), request.purgeDeletes)
                        }
                    }
                }))
            }
            Operation.USER_ID -> {
                val status = UserIdMessage.Status.map.getValue(b.u8())
                val request = read(packet, UserIdMessage(status, String(ByteArray(b.remaining()).also { b.get(it) }, Message.STRING_ENCODING)))
                if (request.status == UserIdMessage.Status.SET_ID) userId = request.userId
                answer(UserIdMessage(UserIdMessage.Status.SUCCESS, userId))
            }
            Operation.PAIRING -> {
                val request = read(packet, PairingMessage(PairingMessage.Command.map.getValue(b.u8()), b.string()))
                answer(PairingMessage(when {
                    request.command == PairingMessage.Command.DELETE_PAIRING ->
                        if (pairedPhones.remove(request.name)) PairingMessage.Command.DELETE_INITIATED else PairingMessage.Command.NOT_BONDED
                    request.command != PairingMessage.Command.START_PAIRING -> PairingMessage.Command.ERROR_INTERNAL
                    request.name in pairedPhones -> PairingMessage.Command.PAIRING_INITIATED
                    pairedPhones.size >= maxPhones -> PairingMessage.Command.ERROR_FULL
                    else -> PairingMessage.Command.PAIRING_INITIATED.also { pairedPhones.add(request.name) }
                }, request.name))
            }
            Operation.DELETE_FILE -> {
                val request = read(packet, DeleteFileMessage(DeleteFileMessage.Status.map.getValue(b.u8()), b.string()))
                val removed = files.remove(request.path) != null
                if (removed) deleted[request.path] = System.currentTimeMillis()
                answer(DeleteFileMessage(if (removed) DeleteFileMessage.Status.SUCCESS else DeleteFileMessage.Status.ERROR_INVALID_PATH, request.path))
            }
            Operation.SYNC_STATUS -> syncStatus.add(read(packet, SyncStatusMessage(
                    SyncStatusMessage.SyncAction.values()[b.u8()], SyncStatusMessage.SyncType.values()[b.u8()])))
            Operation.API_VERSION -> {
                read(packet, GetApiVersionRequest())
                val (major, minor) = apiVersion.split('.').map { it.toInt() }
                answer(GetApiVersionResponse(major, minor, apiVersion))
            }
            Operation.COPY_FILE -> {
                val request = read(packet, CopyFileMessage(CopyFileMessage.Status.map.getValue(b.u8()), b.string(), b.string()))
                val data = files[request.fromFilename]?.also { files[request.toFilename] = it }
                answer(CopyFileMessage(if (data != null) CopyFileMessage.Status.SUCCESS else CopyFileMessage.Status.ERROR_INVALID_PATH,
                        request.fromFilename, request.toFilename))
            }
            Operation.CONCAT_FILE -> concat(read(packet, ConcatFileRequest(ConcatFileRequest.Command.values()[b.u8()], b.u32(), b.u32(), b.string())))
            else -> throw IllegalArgumentException("Not a request: ${packet.toList()}")
        }
    }

    /** Sends fragments first until last (exclusive) of the open get, then the transfer answer. */
    private fun transfer(changes: Boolean, range: LongRange) {
        val open = outgoing?.takeIf { it.changes == changes }
        val status = when {
            open == null -> TransferGetFileResponse.Status.ERROR_FILE_NOT_OPEN
            range.first > range.last || range.last > open.total -> TransferGetFileResponse.Status.ERROR_INVALID_RANGE
            else -> TransferGetFileResponse.Status.SUCCESS
        }
        if (open != null && status == TransferGetFileResponse.Status.SUCCESS) {
            for (i in range.first until range.last) {
                val from = (i * open.packetSize).toInt()
                notify(fileTransfer, open.data.copyOfRange(from, minOf(from + open.packetSize, open.data.size)))
            }
        }
        answer(if (changes) TransferGetChangesResponse(TransferGetChangesResponse.Status.map.getValue(status.code))
               else TransferGetFileResponse(status))
        if (open != null && status == TransferGetFileResponse.Status.SUCCESS && range.last == open.total) {
            outgoing = null
            val size = open.data.size.toLong()
            answer(if (changes) OpenGetChangesResponse(OpenGetChangesResponse.Status.ALL_FRAGMENTS_SENT, open.total, size, store.lastChange)
                   else OpenGetFileResponse(OpenGetFileResponse.Status.SUCCESS_ALL_SENT, open.total, size, crc(open.data), open.path))
        }
    }

    /** The chunks put as "path/<n>.chnk": counted, or joined in order, cut to the size and checked. */
    private fun concat(request: ConcatFileRequest) {
        val chunks = files.keys.filter { it.startsWith(request.path + "/") && it.endsWith(".chnk") }
                .sortedBy { it.substringAfterLast('/').removeSuffix(".chnk").toInt() }
        val status = when {
            chunks.isEmpty() -> ConcatFileResponse.Status.ERROR_NOT_FOUND
            request.command == ConcatFileRequest.Command.GET_INFO -> ConcatFileResponse.Status.SUCCESS_INFO
            else -> {
                val joined = ByteArrayOutputStream().apply { chunks.forEach { write(files.getValue(it)) } }.toByteArray()
                val data = joined.copyOf(minOf(joined.size.toLong(), request.fileSize).toInt())
                when {
                    data.size.toLong() != request.fileSize -> ConcatFileResponse.Status.ERROR_INVALID_SIZE
                    crc(data) != request.crc32 -> ConcatFileResponse.Status.ERROR_INVALID_CRC
                    else -> ConcatFileResponse.Status.SUCCESS_COMBINE_AND_DELETE.also {
                        files[request.path] = data
                        chunks.forEach { files.remove(it) }
                    }
                }
            }
        }
        answer(ConcatFileResponse(status, chunks.size.toLong(), setupTime, request.path))
    }

    /**
     * The head unit's models: each record of a Model.Changes (user, settings, profiles, sensors,
     * activities, courses, workouts, tile sets) kept by kind and id with the sequence number of its
     * last change; a record older than the one kept is ignored.
     */
    class ModelStore {
        private class Record(val seq: Long, val field: Descriptors.FieldDescriptor, val value: Proto)
        private val records = LinkedHashMap<String, Record>()
        @Volatile var lastSeq = 0L
            private set
        @Volatile var lastChange = 0L
            private set

        @Synchronized fun put(changes: Model.Changes, purgeDeletes: Boolean) {
            for (field in models) {
                val values = if (field.isRepeated) changes.getField(field) as List<*> else if (changes.hasField(field)) listOf(changes.getField(field)) else listOf()
                for (value in values.map { it as Proto }) {
                    val key = field.name + "/" + value["id"]
                    val kept = records[key]?.value
                    if (kept != null && (kept["updated_at"] as Long) > (value["updated_at"] as Long)) continue
                    if (value["deleted"] == true && purgeDeletes) records.remove(key) else records[key] = Record(++lastSeq, field, value)
                    lastChange = System.currentTimeMillis()
                }
            }
        }

        /** The records of [type] changed after sequence [since], deleted ones included. */
        @Synchronized fun get(since: Long, type: ChangesType, sourceId: String): Model.Changes {
            val builder = Model.Changes.newBuilder().setSinceSeq(since).setLastSeq(lastSeq).setSourceId(sourceId)
            val kind = type.name.substringBefore('_')
            val field = when (kind) {
                "ALL" -> null
                "ACTIVITY" -> "activities"
                "COURSE", "WORKOUT" -> kind.lowercase() + "s"
                else -> type.name.lowercase() + if (type.name.endsWith("SENSOR") || type == ChangesType.PROFILE || type == ChangesType.TILE_SET) "s" else ""
            }
            // COURSE_CALENDAR holds the courses of type COURSE_TYPE_CALENDAR, and so on.
            val subtype = if (field != null && kind in listOf("COURSE", "WORKOUT") && type.name != kind) kind + "_TYPE_" + type.name.substringAfter('_') else null
            for (record in records.values.sortedBy { it.seq }) {
                if (record.seq <= since || (field != null && record.field.name != field)) continue
                if (subtype != null && (record.value["type"] as Descriptors.EnumValueDescriptor).name != subtype) continue
                if (record.field.isRepeated) builder.addRepeatedField(record.field, record.value) else builder.setField(record.field, record.value)
            }
            return builder.build()
        }

        /** Its records of one kind (a field of Model.Changes, e.g. "courses"). */
        @Synchronized fun <T> list(field: String): List<T> = records.values.filter { it.field.name == field }.map {
            @Suppress("UNCHECKED_CAST")
            it.value as T
        }

        private operator fun Proto.get(name: String): Any = getField(descriptorForType.findFieldByName(name))

        companion object {
            private val models = Model.Changes.getDescriptor().fields.filter { it.javaType == Descriptors.FieldDescriptor.JavaType.MESSAGE }
        }
    }

    companion object {
        fun crc(data: ByteArray): Long = CRC32().apply { update(data) }.value

        private fun ByteBuffer.u8() = get().toUByte().toInt()
        private fun ByteBuffer.u32() = int.toUInt().toLong()
        private fun ByteBuffer.string(): String {
            val bytes = ByteArrayOutputStream()
            while (true) get().let { if (it.toInt() == 0) return String(bytes.toByteArray(), Message.STRING_ENCODING) else bytes.write(it.toInt()) }
        }

        private fun service(uuid: UUID, vararg characteristics: UUID) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            for (characteristic in characteristics) addCharacteristic(BluetoothGattCharacteristic(characteristic,
                    PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE or PROPERTY_NOTIFY or PROPERTY_INDICATE, PERMISSION_WRITE).apply {
                // The standard Client Characteristic Configuration descriptor must be both
                // readable and writable. Here it is created with PERMISSION_WRITE only, so it
                // gives no read permission.
                addDescriptor(BluetoothGattDescriptor(Common.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID, PERMISSION_WRITE))
            })
        }

        /** A service of read-only characteristics whose values are read from the head unit when read. */
        private fun readable(uuid: UUID, values: Map<UUID, () -> ByteArray>) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            // On Android, BluetoothGattCharacteristic.getValue returns the value stored by the
            // last setValue or completed read. This override instead calls the head unit's lambda
            // on every call, so it returns the current serial, firmware build or battery level
            // even if no read was made.
            for ((characteristic, value) in values) addCharacteristic(object : BluetoothGattCharacteristic(characteristic, PROPERTY_READ, PERMISSION_READ) {
                @Deprecated("Deprecated in Java")
                override fun getValue(): ByteArray = value()
            })
        }
    }
}
