/*
 * Drives one Bluetooth LE peripheral that exposes Dash2Service. It covers bonding and pairing,
 * GATT setup, and a set of suspend requests for files, user id, sync status, change sets and
 * events. Most request methods build a command object, send it into the inherited channel (or
 * eventCommandChannel for events) and suspend in the command's getResponse, then cast the reply
 * and turn an unwanted status into an IOException. queryServicesAndSubscribe enables the three
 * characteristics and opens the subscriptions later read by readEvent and released by close.
 * Incoming pub/sub packets become event messages, and multi-packet long messages are reassembled
 * fragment by fragment.
 */
package com.drabetec.dash2.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.ScanFilter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelUuid
import android.util.Log
import com.google.protobuf.GeneratedMessageV3
import com.norlenex.able.experimental.messenger.OnCharacteristicChanged
import com.norlenex.able.experimental.messenger.OnConnectionStateChange
import com.drabetec.ble.BleCommand
import com.drabetec.ble.BleDeviceControl
import com.drabetec.ble.BleDeviceListener
import com.drabetec.ble.Common
import com.drabetec.dash2.ble.commands.ApiCommand
import com.drabetec.dash2.ble.commands.ConcatFileCommand
import com.drabetec.dash2.ble.commands.CopyFileCommand
import com.drabetec.dash2.ble.commands.DeleteFileCommand
import com.drabetec.dash2.ble.commands.EventCommand
import com.drabetec.dash2.ble.commands.GetApiVersionCommand
import com.drabetec.dash2.ble.commands.GetChangesCommand
import com.drabetec.dash2.ble.commands.GetFileCommand
import com.drabetec.dash2.ble.commands.GetFileInfoCommand
import com.drabetec.dash2.ble.commands.GetSetupTimeCommand
import com.drabetec.dash2.ble.commands.GetUserIdCommand
import com.drabetec.dash2.ble.commands.PairingCommand
import com.drabetec.dash2.ble.commands.PutChangesCommand
import com.drabetec.dash2.ble.commands.PutFileCommand
import com.drabetec.dash2.ble.commands.SetUserIdCommand
import com.drabetec.dash2.ble.commands.SubscribeCommand
import com.drabetec.dash2.ble.commands.SyncStatusCommand
import com.drabetec.dash2.ble.events.BaseEventMessage
import com.drabetec.dash2.ble.events.EndLongMessage
import com.drabetec.dash2.ble.events.EventMessage
import com.drabetec.dash2.ble.events.LongMessage
import com.drabetec.dash2.ble.events.LongMessageBuilder
import com.drabetec.dash2.ble.events.MiddleLongMessage
import com.drabetec.dash2.ble.events.StartLongMessage
import com.drabetec.dash2.ble.messages.ConcatFileRequest
import com.drabetec.dash2.ble.messages.ConcatFileResponse
import com.drabetec.dash2.ble.messages.CopyFileMessage
import com.drabetec.dash2.ble.messages.DeleteFileMessage
import com.drabetec.dash2.ble.messages.GetApiVersionResponse
import com.drabetec.dash2.ble.messages.GetFileInfoRequest
import com.drabetec.dash2.ble.messages.GetFileInfoResponse
import com.drabetec.dash2.ble.messages.GetSetupTimeResponse
import com.drabetec.dash2.ble.messages.OpenGetChangesRequest
import com.drabetec.dash2.ble.messages.PairingMessage
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.dash2.ble.messages.UserIdMessage
import com.drabetec.dash2.protobuf.Event
import com.drabetec.dash2.protobuf.Model
import com.drabetec.dash2.utils.isEmpty
import com.drabetec.link.tasks.ProgressUpdater
import java.io.File
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import com.drabetec.link.services.GlobalService

/**
 * run blocks its thread in runControl, while the suspend methods below are called from coroutines;
 * the channels and subscriptions declared here are the state they share.
 */
class Dash2BleControl constructor(
        device: BluetoothDevice,
        listener: BleDeviceListener? = null
) : BleDeviceControl(device, listener) {

    /**
     * The two outgoing channels are closed, and the subscriptions and bond channel are cancelled;
     * those three stay null until queryServicesAndSubscribe or registerBondListener set them. The
     * receiver is unregistered from the GlobalService application context and cleared only when
     * both exist, so with a null context the field keeps it. Because run calls this from its
     * finally block, it also runs after any failure in runControl.
     */
    override fun close() {
        super.close()
        eventChannel.close()
        eventCommandChannel.close()
        onConnectionStateChangeChannel?.cancel()
        eventReceiveChannel?.cancel()
        bondStateChannel?.cancel()
        val globalService = GlobalService.instance
        val context = globalService?.applicationContext
        val receiver = bondChangedReceiver
        if (receiver != null && context != null) {
            context.unregisterReceiver(receiver)
            bondChangedReceiver = null
        }
    }

    /**
     * Set by registerBondListener and cleared by close; keeping the object lets a later
     * registration or close unregister the same receiver.
     */
    var bondChangedReceiver: BroadcastReceiver? = null
    var onConnectionStateChangeChannel: ReceiveChannel<OnConnectionStateChange>? = null
    var eventReceiveChannel: ReceiveChannel<OnCharacteristicChanged>? = null
    /**
     * Buffers up to 100 parsed events, and send suspends once the buffer is full. After close,
     * further sends on either channel throw ClosedSendChannelException.
     */
    val eventChannel = Channel<EventMessage>(100)
    /**
     * Queue used only by sendEvent and processFiles, kept apart from the inherited channel that
     * the other requests use.
     */
    val eventCommandChannel = Channel<BleCommand>(100)
    /**
     * Conflated, so only the latest bond state waits to be read; a quick BONDING then BONDED may
     * reach bond as BONDED alone.
     */
    var bondStateChannel: Channel<Int>? = null

    companion object {
        private val TAG: String = Dash2BleControl::class.java.simpleName

        /**
         * Matches advertisements that carry Dash2Service.SERVICE_UUID, so a scan using it reports
         * only this kind of peripheral.
         */
        val bondFilter: ScanFilter =
                ScanFilter.Builder().setServiceUuid(ParcelUuid(Dash2Service.SERVICE_UUID)).build()

        /**
         * This is the name sent to the peripheral in pairing commands: the adapter name, else the
         * adapter address, else the literal "Android".
         */
        fun getPhoneName(): String = BluetoothAdapter.getDefaultAdapter()
                .let { it.name ?: it.address ?: "Android" }

        /**
         * Used for log lines only; any value outside the three bond constants,
         * BluetoothDevice.ERROR included, becomes UNKNOWN.
         */
        fun bondStateToString(state: Int): String = when (state) {
            BluetoothDevice.BOND_NONE -> "BOND_NONE"
            BluetoothDevice.BOND_BONDING -> "BOND_BONDING"
            BluetoothDevice.BOND_BONDED -> "BOND_BONDED"
            else -> "UNKNOWN"
        }
    }

    /**
     * An interrupt ends processing quietly, while any other exception still propagates; in both
     * cases close runs in the finally block.
     */
    override fun run() {
        try {
            runBlocking {
                runControl(this@Dash2BleControl)
            }
        } catch (exception: InterruptedException) {
            // Interrupted while processing commands; the connection is closed below
        } finally {
            close()
        }
    }

    internal fun registerBondListener(context: Context) {
        // Drops the previous receiver first, so repeated calls leave at most one registered per
        // instance.
        bondChangedReceiver?.let { context.unregisterReceiver(it) }
        // A fresh channel on each call means states queued for an earlier attempt are not read by
        // the next one.
        bondStateChannel = Channel(Channel.CONFLATED)
        bondChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val bondDevice: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                // The broadcast covers every device, so states for other addresses are ignored.
                if (bondDevice?.address != device.address) return
                // A missing extra yields BluetoothDevice.ERROR, which bond logs as UNKNOWN before
                // it keeps waiting. On a conflated channel, offer replaces the older value and
                // never waits.
                bondStateChannel?.offer(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR))
            }
        }
        context.registerReceiver(bondChangedReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
    }

    /**
     * With the default of Long.MAX_VALUE the wait has in effect no limit. An already bonded device
     * returns at once, but the receiver stays registered until close. Otherwise createBond starts
     * bonding and states are read in order: BOND_BONDING and unknown values continue, BOND_BONDED
     * ends normally, and BOND_NONE throws IOException. Running out of time throws
     * TimeoutCancellationException.
     */
    suspend fun bond(context: Context, timeMillis: Long = Long.MAX_VALUE) = withTimeout(timeMillis) {
        // Registered before createBond so that the first state change cannot be missed.
        registerBondListener(context)
        val bondStates = bondStateChannel!!
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            device.createBond()
            for (state in bondStates) {
                Log.d(TAG, "Bond state: ${bondStateToString(state)}")
                if (state == BluetoothDevice.BOND_BONDED) break
                if (state == BluetoothDevice.BOND_NONE) throw IOException("Bonding failed")
            }
        }
    }

    /**
     * Asks for 517, but the peer may grant less, so only the mtu from a successful result is
     * stored. On failure mtu keeps its previous value and only an error is logged.
     */
    override suspend fun configureMtu() {
        gatt.requestMtu(517)
                .takeIf { it.status == BluetoothGatt.GATT_SUCCESS }
                ?.let { mtu = it.mtu }
                ?: Log.e(TAG, "Failed to change mtu")
    }

    /**
     * Any status other than SUCCESS becomes an IOException that names both paths.
     */
    suspend fun copyFile(fromFilename: String, toFilename: String) {
        val command = CopyFileCommand(fromFilename, toFilename)
        channel.send(command)
        val response = command.getResponse() as CopyFileMessage
        if (response.status == CopyFileMessage.Status.SUCCESS) return
        throw IOException("Failed to copy file $fromFilename to $toFilename")
    }

    suspend fun deleteFile(path: String) {
        val command = DeleteFileCommand(path)
        channel.send(command)
        val response = command.getResponse() as DeleteFileMessage
        if (response.status == DeleteFileMessage.Status.SUCCESS) return
        throw IOException("Failed to delete file $path")
    }

    /**
     * The ModelType is looked up by its protobuf number in ChangesType.map, so a type with no
     * entry fails before anything is sent. The reply is returned without any status check.
     */
    suspend fun getChanges(since: Long, type: Model.ModelType): Model.Changes {
        val changesType = OpenGetChangesRequest.ChangesType.map[type.number]
                ?: throw IllegalArgumentException("Bad type: $type")
        return GetChangesCommand(since, changesType)
                .let {
                    channel.send(it)
                    it.getResponse()
                }
    }

    /**
     * Only SUCCESS_INFO counts; any other status, including the combine success status, throws
     * with the status in the message.
     */
    suspend fun getConcatFileInfo(filename: String): ConcatFileResponse {
        val command = ConcatFileCommand(ConcatFileRequest.Command.GET_INFO, filename)
        channel.send(command)
        val info = command.getResponse() as ConcatFileResponse
        if (info.status == ConcatFileResponse.Status.SUCCESS_INFO) return info
        throw IOException("Failed to get concat file info. status: ${info.status}")
    }

    /**
     * Asks the peripheral to combine the chunks of path and delete them, passing the expected
     * CRC32 and total size. Only SUCCESS_COMBINE_AND_DELETE returns normally.
     */
    suspend fun concatFile(path: String, expectedCrc32: Long, expectedFileSize: Long) {
        val concatCommand = ConcatFileCommand(
                ConcatFileRequest.Command.COMBINE_CHUNKS_AND_DELETE,
                path, expectedCrc32, expectedFileSize
        )
        channel.send(concatCommand)
        val concatResponse = concatCommand.getResponse() as ConcatFileResponse
        if (concatResponse.status != ConcatFileResponse.Status.SUCCESS_COMBINE_AND_DELETE) throw IOException(
                "Failed to concatenate file $path. status: ${concatResponse.status}"
        )
    }

    /**
     * Sends a GetApiVersionCommand and returns the version string as reported, with no status
     * check.
     */
    suspend fun getDatabaseVersion(): String {
        val database = GetApiVersionCommand()
        channel.send(database)
        return (database.getResponse() as GetApiVersionResponse).version
    }

    suspend fun getFile(
            fromPath: String,
            toFile: File,
            onProgress: ProgressUpdater?
    ) {
        // onStart runs before the command is queued and onFinish only after the reply, so if
        // getResponse throws, onFinish is never called.
        onProgress?.onStart()
        // Transfer progress reaches onProgress through a GetFileProgress wrapper, and no wrapper
        // is made for a null updater.
        val command = GetFileCommand(fromPath, toFile, onProgress?.let { GetFileProgress(it) })
        channel.send(command)
        command.getResponse()
        onProgress?.onFinish()
    }

    suspend fun getFileInfo(command: GetFileInfoRequest.Command, path: String): GetFileInfoResponse {
        val fileInfoCommand = GetFileInfoCommand(command, path)
        channel.send(fileInfoCommand)
        val info = fileInfoCommand.getResponse() as GetFileInfoResponse
        // Only GET_CRC32 and GET_FILE_SIZE are checked, each against its own success status; for
        // example, GET_FILE_SIZE answered with SUCCESS_CRC32 throws. Any other command returns the
        // reply whatever its status.
        when {
            (command == GetFileInfoRequest.Command.GET_CRC32 && info.status != GetFileInfoResponse.Status.SUCCESS_CRC32) ||
                    (command == GetFileInfoRequest.Command.GET_FILE_SIZE && info.status != GetFileInfoResponse.Status.SUCCESS_SIZE) ->
                throw IOException("Failed to get file info for $path. response status: ${info.status}")
            else ->
                return info
        }
    }

    /**
     * Throws through getFileInfo unless the status is SUCCESS_SIZE.
     */
    suspend fun getFileSize(path: String) = getFileInfo(GetFileInfoRequest.Command.GET_FILE_SIZE, path).fileSize

    /**
     * Returns the reply's timestamp field without a status check.
     */
    suspend fun getSetupTime(): Long = GetSetupTimeCommand()
            .let {
                channel.send(it)
                it.getResponse() as GetSetupTimeResponse
            }
            .timestamp

    suspend fun getUserId(): String {
        val command = GetUserIdCommand()
        channel.send(command)
        val response = command.getResponse() as UserIdMessage
        // The id is returned only on SUCCESS; any other status goes into the exception.
        if (response.status == UserIdMessage.Status.SUCCESS) return response.userId
        throw IOException("Failed to get userId, status:${response.status}")
    }

    suspend fun putChanges(changes: Model.Changes, purgeDeletes: Boolean = false) {
        // An empty change set returns without a round trip to the device.
        if (changes.isEmpty()) return
        val command = PutChangesCommand(changes, purgeDeletes)
        channel.send(command)
        command.getResponse()
    }

    suspend fun processFiles() {
        val command = EventCommand(Event.UserFilesProcess.newBuilder().build())
        // Uses eventCommandChannel, as sendEvent does, and awaits the reply without inspecting it.
        eventCommandChannel.send(command)
        command.getResponse()
    }

    /**
     * Sends the whole file as one chunk with offset 0 and chunk size source.length(); a 2048-byte
     * file becomes putFileChunk(source, toFilename, 0, 2048, ...). A missing file has length 0.
     */
    suspend fun putFile(
            toFilename: String, source: File, isTempSave: Boolean,
            onProgress: ProgressUpdater?
    ) = source.length()
            .let {
                putFileChunk(
                        source, toFilename, 0,
                        it, isTempSave, onProgress
                )
            }

    suspend fun putFileChunk(
            source: File,
            toFilename: String,
            offset: Long,
            chunkSize: Long,
            isTempSave: Boolean,
            onProgress: ProgressUpdater?
    ) {
        // As in getFile, a failed reply skips onFinish.
        onProgress?.onStart()
        val command = PutFileCommand(
                source, toFilename, offset, chunkSize,
                isTempSave, onProgress?.let { PutFileChunkProgress(it) }
        )
        channel.send(command)
        command.getResponse()
        onProgress?.onFinish()
    }

    override suspend fun queryServicesAndSubscribe() {
        // A missing service or characteristic throws IOException, and characteristics enabled
        // before the failing one stay enabled.
        val service = gatt.getService(Dash2Service.SERVICE_UUID)
                ?: throw IOException("Service not found: ${Dash2Service.SERVICE_UUID}")

        service.getCharacteristic(Dash2Service.API_CHARACTERISTIC_UUID)
                ?.also {
                    gatt.setCharacteristicNotification(it, true)
                    val descriptor = it.getDescriptor(Common.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID)
                    // Only the API characteristic uses indications, which the BLE stack
                    // acknowledges packet by packet; file transfer and pub/sub below use
                    // unacknowledged notifications.
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                }
                ?: throw IOException("Characteristic not found: ${Dash2Service.API_CHARACTERISTIC_UUID}")

        service.getCharacteristic(Dash2Service.FILE_TRANSFER_CHARACTERISTIC_UUID)
                ?.also {
                    gatt.setCharacteristicNotification(it, true)
                    val descriptor = it.getDescriptor(Common.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID)
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                }
                ?: throw IOException("Characteristic not found: ${Dash2Service.FILE_TRANSFER_CHARACTERISTIC_UUID}")

        service.getCharacteristic(Dash2Service.PUB_SUB_CHARACTERISTIC_UUID)
                ?.also {
                    gatt.setCharacteristicNotification(it, true)
                    val descriptor = it.getDescriptor(Common.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID)
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                }
                ?: throw IOException("Characteristic not found: ${Dash2Service.PUB_SUB_CHARACTERISTIC_UUID}")

        // Both subscriptions open only after all three descriptors are written and are stored so
        // close can cancel them. eventReceiveChannel carries changes from every characteristic,
        // not only pub/sub.
        eventReceiveChannel = gatt.onCharacteristicChanged.openSubscription()
        onConnectionStateChangeChannel = gatt.onConnectionStateChange.openSubscription()
    }

    /** Skips notifications until one arrives on the pub/sub characteristic. */
    private suspend fun receivePubSub(channel: ReceiveChannel<OnCharacteristicChanged>): OnCharacteristicChanged {
        // API and file transfer notifications read here are consumed and lost to this channel's
        // other readers. A closed or cancelled channel makes receive throw, which ends the loop.
        while (true) {
            val response = channel.receive()
            if (response.characteristic.uuid == Dash2Service.PUB_SUB_CHARACTERISTIC_UUID) return response
        }
    }

    /**
     * A short event is returned as parsed. A start fragment hands the same channel to
     * buildLongMessage, which reads on until the end fragment. A middle or end fragment with no
     * start, or any other packet type, raises IOException.
     */
    suspend fun readEvent(channel: ReceiveChannel<OnCharacteristicChanged>): EventMessage = receivePubSub(channel)
            .let {
                BaseEventMessage.fromPacket(it.value)
            }
            .let {
                when (it) {
                    is StartLongMessage -> buildLongMessage(it, channel)
                    is EventMessage -> it
                    else -> throw IOException("Unexpected message $it")
                }
            }

    /**
     * Joins a long message's fragments into one payload and parses that as an EventMessage. The
     * builder holds the declared size, the payload array, the fragment count and the done flag
     * across iterations.
     */
    private suspend fun buildLongMessage(
            startMessage: StartLongMessage,
            channel: ReceiveChannel<OnCharacteristicChanged>
    ): EventMessage = LongMessageBuilder()
            .let {
                var message: LongMessage = startMessage
                while (true) {
                    require(!it.done) { "Received unexpected message: $message" }
                    when (message) {
                        is StartLongMessage -> {
                            // A negative size is rejected before it sizes the payload array, where
                            // it would throw NegativeArraySizeException.
                            if (message.totalPayloadSize < 0) throw IOException(
                                    "Invalid total payload size: ${message.totalPayloadSize}"
                            )
                            it.totalPayloadSize = message.totalPayloadSize
                            // A second start fragment arriving mid-message reaches this line again
                            // and replaces both size and payload array.
                            it.payload = ByteArray(it.totalPayloadSize)
                            it.addFragment(message.fragment)
                        }
                        is MiddleLongMessage -> {
                            // Fragments must arrive in order: each middle id has to equal the
                            // builder's fragmentCount, so a dropped or repeated packet aborts the
                            // whole message.
                            if (message.fragmentId != it.fragmentCount) throw IOException(
                                    "Unexpected fragment number. Expected: ${it.fragmentCount}, Found: ${message.fragmentId}"
                            )
                            it.addFragment(message.fragment)
                        }
                        is EndLongMessage -> {
                            // The end fragment's declared total is compared before its fragment is
                            // added; after that, the payload size is checked against the size from
                            // the start fragment.
                            if (message.totalFragmentCount != it.fragmentCount) throw IOException(
                                    "Unexpected total fragment count. Expected: ${message.totalFragmentCount}, Found: ${it.fragmentCount}"
                            )
                            it.addFragment(message.fragment)
                            if (it.totalPayloadSize != it.payload.size) throw IOException(
                                    "Unexpected total payload size. Expected: ${it.totalPayloadSize}, " +
                                            "Found: ${it.payload.size}"
                            )
                            it.done = true
                        }
                    }
                    if (it.done) break
                    // Only pub/sub packets are read, and a packet that does not parse as a long
                    // message ends reassembly with IOException.
                    message = BaseEventMessage.fromPacket(receivePubSub(channel).value) as? LongMessage
                            ?: throw IOException("Expected a long message, found $message")
                }
                require(it.done) { "Attempt to build without all messages." }
                // The joined payload is parsed as one complete event packet.
                EventMessage.fromPacket(it.payload)
            }

    suspend fun sendPairingRequest() {
        val command = PairingCommand(PairingMessage.Command.START_PAIRING, getPhoneName())
        // Runs the command directly on gatt with maxPacketSize instead of sending it into channel
        // like the other requests.
        val pairingMessage = command.execute(gatt, maxPacketSize) as PairingMessage
        // Response codes by ordinal: 2 and 3 are rejections, 0 and 4 are unexpected, the rest succeed
        when (pairingMessage.command.ordinal) {
            2, 3 -> throw IOException("Bonding failed: $pairingMessage.status")
            0, 4 -> throw IOException("Unexpected status: $pairingMessage.status")
        }
    }

    /**
     * Wraps any protobuf message in an EventCommand on eventCommandChannel and waits for the reply
     * without checking it.
     */
    suspend fun sendEvent(event: GeneratedMessageV3) {
        val command = EventCommand(event)
        eventCommandChannel.send(command)
        command.getResponse()
    }

    /**
     * Generic path for an ApiCommand built by the caller; the reply is awaited and then discarded.
     */
    suspend fun sendCommand(command: ApiCommand) {
        channel.send(command)
        command.getResponse()
    }

    suspend fun setUserId(userId: String) {
        val command = SetUserIdCommand(userId)
        channel.send(command)
        val response = command.getResponse() as UserIdMessage
        // Any status but SUCCESS throws, and the message includes the requested id.
        if (response.status == UserIdMessage.Status.SUCCESS) return
        throw IOException("Failed to set userId: `$userId`, status:${response.status}")
    }

    /**
     * Awaits the reply to the subscribe request for topic without checking it.
     */
    suspend fun subscribe(topic: EventMessage.Topic) {
        val command = SubscribeCommand(topic)
        channel.send(command)
        command.getResponse()
    }

    /**
     * Sends END for type; this pairs with syncStarted's START.
     */
    suspend fun syncFinished(type: SyncStatusMessage.SyncType) {
        val command = SyncStatusCommand(SyncStatusMessage.SyncAction.END, type)
        channel.send(command)
        command.getResponse()
    }

    /**
     * Sends START for type; the reply is awaited but not checked.
     */
    suspend fun syncStarted(type: SyncStatusMessage.SyncType) {
        val command = SyncStatusCommand(SyncStatusMessage.SyncAction.START, type)
        channel.send(command)
        command.getResponse()
    }

    /**
     * When connected, a DELETE_PAIRING request goes through channel, and its result only decides
     * what is logged. Every exception inside the try is caught and logged, including the
     * IOExceptions for rejected ordinals. removeBond runs in the finally block, so the local bond
     * is removed whether the peripheral agreed, refused or was disconnected.
     */
    suspend fun unbond(context: Context, timeMillis: Long) {
        withTimeout(timeMillis) {

            // removeBond is hidden from the public API, so it is called reflectively
            fun removeBond() {
                try {
                    // The Boolean result is discarded, and any reflection or invocation failure
                    // only logs a warning.
                    device.javaClass.getMethod("removeBond").invoke(device) as Boolean
                } catch (exception: Exception) {
                    Log.w(TAG, "Failed to removeBond for device ${device.address}")
                }
            }

            try {
                // isConnected comes from the base class; when it is false no request is sent and
                // only the local bond is removed.
                if (isConnected(context)) {

                    // Sends a pairing command carrying this phone's name through the request
                    // channel and casts the reply.
                    suspend fun getResponse(command: PairingMessage.Command): PairingMessage {
                        val unbondCommand = PairingCommand(command, getPhoneName())
                        channel.send(unbondCommand)
                        return unbondCommand.getResponse() as PairingMessage
                    }

                    val response = getResponse(PairingMessage.Command.DELETE_PAIRING)

                    // Response codes by ordinal: 2 and 3 are rejections, 0 and 4 are unexpected, the rest succeed
                    when (response.command.ordinal) {
                        2, 3 ->
                            throw IOException("Unbonding failed: $response.status")
                        0, 4 ->
                            throw IOException("Unexpected status: $response.status")
                        else ->
                            Log.d(TAG, "Unbonding successful: ${getPhoneName()} <-> ${device.address}")
                    }
                } else {
                    Log.w(TAG, "Device is currently disconnected. Unablle to deWhiteList")
                }
            } catch (exception: Exception) {
                Log.e(TAG, "Failed to deWhiteList", exception)
            } finally {
                removeBond()
            }
        }
    }

}
