/*
 * Turns raw BLE characteristic values into typed messages and back, with Message as the abstract
 * base for every concrete packet class. Outgoing messages produce bytes through toPacket, and
 * toValidPacket checks them against maxPacketSize before they are sent. Incoming bytes go through
 * fromPacket, which switches on the first byte, wraps the array in a little-endian ByteBuffer,
 * re-checks the operation code and reads the fields in a fixed order for each operation.
 * Fragmented long messages come back as start, middle or end objects depending on the second byte,
 * and the caller has to reassemble them.
 */
package com.drabetec.dash2.ble.messages

import android.bluetooth.BluetoothGattCharacteristic
import com.drabetec.dash2.protobuf.Event
import com.drabetec.utils.uint16
import com.drabetec.utils.uint32
import com.drabetec.utils.uint8
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * maxPacketSize starts at 20 and is an open var, so it can be raised once a larger MTU is agreed;
 * every size check in toValidPacket reads its current value.
 */
abstract class Message(
        val operation: Operation,
        // Packet size can be 20 until mtu negotiated
        open var maxPacketSize: Int = 20
) : Iterable<Message> {

    abstract fun isLong(): Boolean

    /**
     * Returns the raw bytes for one write; the size limit is enforced only by toValidPacket, not
     * here.
     */
    abstract fun toPacket(): ByteArray

	/**
	 * Defaults to the GATT write type that asks for a response; subclasses can override it
	 * together with hasResponse.
	 */
	open val writeType: Int = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

	open val hasResponse: Boolean = true

    /**
     * Builds the packet and rejects it if it does not fit one write, e.g. a 21-byte packet with
     * the default maxPacketSize of 20 throws IOException instead of being sent.
     */
    fun toValidPacket(): ByteArray {
        val packet = toPacket()
        if (packet.size > maxPacketSize) throw IOException("Invalid packet size: ${packet.size} max: $maxPacketSize")
        return packet
    }

    /**
     * Makes every Message iterable over Message values, delegating the sequence entirely to
     * MessageIterator.
     */
    override fun iterator(): Iterator<Message> {
        return MessageIterator(this)
    }

    companion object {
        @JvmField
        val STRING_ENCODING: Charset = Charsets.UTF_8

        /**
         * Decodes one received packet. A packet too short for its fields fails with ByteBuffer's
         * BufferUnderflowException, and an empty array fails on packet[0]. Unknown status codes
         * and operations that are not handled throw instead of returning null.
         */
        fun fromPacket(packet: ByteArray): Message {

            // The byte is widened through UByte so codes at or above 0x80 dispatch as 128..255
            // rather than as negative numbers, e.g. 0xFF becomes 255, not -1.
            return when (Operation.valueOf(packet[0].toUByte().toInt())) {
                // These operations are never decoded by this method, so receiving one surfaces as
                // an exception to the caller.
                Operation.BIKE_IRESURRECTED -> throw IllegalStateException()

                Operation.MSG_ACKNOWLEDGED -> throw IllegalStateException()

                Operation.OPEN_GET_FILE_RESPONSE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    // Every branch re-reads packet[0] and compares it with the target class's
                    // OPERATION code, so a mismatch between the enum case and that constant fails
                    // loudly instead of building the wrong type.
                    if (messageOperation != OpenGetFileResponse.OPERATION.code) throw IOException("Wrong operation code, expected: ${OpenGetFileResponse.OPERATION}, found: $messageOperation")
                    val statusByte = b.uint8
                    // The status is found by scanning all values rather than a map lookup; the
                    // return inside this inline forEach leaves fromPacket directly, so the
                    // remaining fields are read only once a status matches.
                    OpenGetFileResponse.Status.values().forEach { status ->
                        if (status.code == statusByte) {
                            val fileHandle = b.uint32
                            val setupTime = b.uint32
                            val fileSize = b.uint32
                            // The final remaining byte is dropped before decoding the name, e.g. 6
                            // remaining bytes give a 5-byte string; with nothing left the name is
                            // "".
                            val targetName = if (b.remaining() > 0) String(ByteArray(b.remaining() - 1).also { b.get(it, 0, b.remaining() - 1) }, STRING_ENCODING) else ""
                            return OpenGetFileResponse(status, fileHandle, setupTime, fileSize, targetName)
                        }
                    }
                    // Reached only when no Status value has the code, after the whole enum has
                    // been scanned.
                    throw IllegalArgumentException("Bad status: $statusByte")
                }

                Operation.TRANSFER_GET_FILE_RESPONSE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != TransferGetFileResponse.OPERATION.code) throw IOException("Wrong operation code, expected: ${TransferGetFileResponse.OPERATION}, found: $messageOperation")
                    val statusCode = b.uint8
                    // The transfer response carries only a status byte; an unmapped code throws
                    // instead of producing a null status.
                    return TransferGetFileResponse(
                            TransferGetFileResponse.Status.map[statusCode] ?: throw IllegalArgumentException("Bad code: $statusCode"))
                }

                Operation.OPEN_PUT_FILE_RESPONSE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != OpenPutFileResponse.OPERATION.code) throw IOException("Wrong operation code, expected: ${OpenPutFileResponse.OPERATION}, found: $messageOperation")
                    val statusCode = b.uint8
                    // The status is resolved before the handle and setup time are read, so a bad
                    // code throws without consuming the rest of the packet.
                    val status = OpenPutFileResponse.Status.map[statusCode] ?: throw IllegalArgumentException("Bad code: $statusCode")
                    val fileHandle = b.uint32
                    val setupTime = b.uint32
                    val targetName = if (b.remaining() > 0) String(ByteArray(b.remaining() - 1).also { b.get(it, 0, b.remaining() - 1) }, STRING_ENCODING) else ""
                    return OpenPutFileResponse(status, fileHandle, setupTime, targetName)
                }

                Operation.CLOSE_PUT_FILE_RESPONSE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != ClosePutFileResponse.OPERATION.code) throw IOException("Wrong operation code, expected: ${ClosePutFileResponse.OPERATION}, found: $messageOperation")
                    val statusCode = b.uint8
                    return ClosePutFileResponse(
                            ClosePutFileResponse.Status.map[statusCode] ?: throw IllegalArgumentException("Bad code: $statusCode"))
                }

                Operation.GET_SETUP_TIME_RESPONSE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != GetSetupTimeResponse.OPERATION.code) throw IOException("Wrong operation code, expected: ${GetSetupTimeResponse.OPERATION}, found: $messageOperation")
                    // This response has no status byte; the 8 bytes after the operation code are
                    // read directly as a little-endian long.
                    return GetSetupTimeResponse(b.long)
                }

                Operation.OPEN_GET_CHANGES_RESPONSE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != OpenGetChangesResponse.OPERATION.code) throw IOException("Wrong operation code, expected: ${OpenGetChangesResponse.OPERATION}, found: $messageOperation")
                    val statusCode = b.uint8
                    val status = OpenGetChangesResponse.Status.map[statusCode] ?: throw IllegalArgumentException("Bad code: $statusCode")
                    val fileHandle = b.uint32
                    val fileSize = b.uint32
                    // Unlike the open get file response, setupTime here is a full 8-byte long read
                    // after the two uint32 fields.
                    val setupTime = b.long

                    return OpenGetChangesResponse(status, fileHandle, fileSize, setupTime)
                }

                Operation.TRANSFER_GET_CHANGES_RESPONSE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != TransferGetChangesResponse.OPERATION.code) throw IOException("Wrong operation code, expected: ${TransferGetChangesResponse.OPERATION}, found: $messageOperation")
                    val statusCode = b.uint8
                    val status = TransferGetChangesResponse.Status.map[statusCode] ?: throw IllegalArgumentException("Bad code: $statusCode")
                    return TransferGetChangesResponse(status)
                }

                Operation.OPEN_PUT_CHANGES_RESPONSE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != OpenPutChangesResponse.OPERATION.code) throw IOException("Wrong operation code, expected: ${OpenPutChangesResponse.OPERATION}, found: $messageOperation")
                    val statusCode = b.uint8
                    val status =  OpenPutChangesResponse.Status.map[statusCode] ?: throw IllegalArgumentException("Bad code: $statusCode")
                    // The two size limits are read in this order, compressed first, and passed on
                    // unchanged.
                    val maxCompressedDataSize = b.uint32
                    val maxUncompressedDataSize = b.uint32

                    return OpenPutChangesResponse(status, maxCompressedDataSize, maxUncompressedDataSize)
                }

                Operation.CLOSE_PUT_CHANGES_RESPONSE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != ClosePutChangesResponse.OPERATION.code) throw IOException("Wrong operation code, expected: ${ClosePutChangesResponse.OPERATION}, found: $messageOperation")
                    val statusCode = b.uint8
                    val status =  ClosePutChangesResponse.Status.map[statusCode] ?: throw IllegalArgumentException("Bad code: $statusCode")
                    return ClosePutChangesResponse(status)
                }

                Operation.GET_FILE_INFO_RESPONSE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != GetFileInfoResponse.OPERATION.code) throw IOException("Wrong operation code, expected: ${GetFileInfoResponse.OPERATION}, found: $messageOperation")
                    val statusCode = b.uint8
                    val status =  GetFileInfoResponse.Status.map[statusCode] ?: throw IllegalArgumentException("Bad code: $statusCode")
                    // What follows the status depends on it: success carries a 4-byte size, not
                    // found carries an 8-byte time, and every other status carries nothing more.
                    return when (status) {
                        // The int is reinterpreted as unsigned before widening, so sizes above
                        // Int.MAX_VALUE stay positive, e.g. bytes FF FF FF FF give 4294967295
                        // rather than -1.
                        GetFileInfoResponse.Status.STATUS_SUCCESS -> GetFileInfoResponse(status, fileSize = b.int.toUInt().toLong())
                        GetFileInfoResponse.Status.STATUS_NOT_FOUND -> GetFileInfoResponse(status, sinceWhen = b.long)
                        else -> GetFileInfoResponse(status)
                    }
                }

                Operation.REQUEST_FILE_CONCATENATION_RESPONSE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != ConcatFileResponse.OPERATION.code) throw IOException("Wrong operation code, expected: ${ConcatFileResponse.OPERATION}, found: $messageOperation")
                    val statusCode = b.uint8
                    val status =  ConcatFileResponse.Status.map[statusCode] ?: throw IllegalArgumentException("Bad code: $statusCode")
                    val fileHandle = b.uint32
                    // setupTime is read as an 8-byte long here, and the name again drops the final
                    // remaining byte.
                    val setupTime = b.long
                    val targetName = if (b.remaining() > 0) String(ByteArray(b.remaining() - 1).also { b.get(it, 0, b.remaining() - 1) }, STRING_ENCODING) else ""
                    return ConcatFileResponse(status, fileHandle, setupTime, targetName)
                }

                // This branch returns a UserIdMessage, the same class a request carries, so one
                // type covers both directions.
                Operation.REQUEST_USER_ID -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != UserIdMessage.OPERATION.code) throw IOException("Wrong operation code, expected: ${UserIdMessage.OPERATION}, found: $messageOperation")
                    val statusCode = b.uint8
                    val status = UserIdMessage.Status.map[statusCode] ?: throw IllegalArgumentException("Bad code: $statusCode")
                    var userId = ""
                    if (b.remaining() > 0) {
                        // Unlike the other string fields, the user id uses every remaining byte,
                        // e.g. 4 remaining bytes give a 4-character ASCII id.
                        val bytes = ByteArray(b.remaining()) // no trailing 0
                        b.get(bytes, 0, b.remaining())
                        userId = String(bytes, STRING_ENCODING)
                    }
                    return UserIdMessage(status, userId)
                }

                Operation.REQUEST_RIDE_ACTION -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != RideActionMessage.OPERATION.code) throw IOException("Wrong operation code, expected: ${RideActionMessage.OPERATION}, found: $messageOperation")
                    // The byte is passed straight to the generated enum's forNumber, and no check
                    // is made here on what it returns.
                    val action = Event.RideAction.forNumber(b.uint8)
                    return RideActionMessage(action)
                }

                Operation.REQUEST_PAIR_STATUS -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != PairingMessage.OPERATION.code) throw IOException("Wrong operation code, expected: ${PairingMessage.OPERATION}, found: $messageOperation")
                    val commandCode = b.uint8
                    // Pairing packets carry a command code instead of a status, looked up in its
                    // own map.
                    val command = PairingMessage.Command.map[commandCode]
                            ?: throw IllegalArgumentException("Bad code: $commandCode")
                    // The user id here drops the last byte, unlike the REQUEST_USER_ID branch.
                    val userId = if (b.remaining() > 0) String(ByteArray(b.remaining() - 1).also { b.get(it, 0, b.remaining() - 1) }, STRING_ENCODING) else ""
                    return PairingMessage(command, userId)
                }

                Operation.REQUEST_DELETE_FILE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != DeleteFileMessage.OPERATION.code) throw IOException("Wrong operation code, expected: ${DeleteFileMessage.OPERATION}, found: $messageOperation")
                    val statusCode = b.uint8
                    val status = DeleteFileMessage.Status.map[statusCode] ?: throw IllegalArgumentException("Bad code: $statusCode")
                    val targetName = if (b.remaining() > 0) String(ByteArray(b.remaining() - 1).also { b.get(it, 0, b.remaining() - 1) }, STRING_ENCODING) else ""
                    return DeleteFileMessage(status, targetName)
                }

                // A bike id response is not decoded here and throws like the other rejected
                // operations.
                Operation.GET_BIKE_ID_RESPONSE -> throw IllegalStateException()

                Operation.GET_API_VERSION_RESPONSE -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != GetApiVersionResponse.OPERATION.code) throw IOException("Wrong operation code, expected: ${GetApiVersionResponse.OPERATION}, found: $messageOperation")
                    // Major and minor are single bytes read in that order, followed by an optional
                    // name without its final byte.
                    val major = b.uint8
                    val minor = b.uint8
                    val name = if (b.remaining() > 0) String(ByteArray(b.remaining() - 1).also { b.get(it, 0, b.remaining() - 1) }, STRING_ENCODING) else ""
                    return GetApiVersionResponse(major, minor, name)
                }

                Operation.REQUEST_FILE_COPY -> {
                    val b = ByteBuffer.wrap(packet)
                    b.order(ByteOrder.LITTLE_ENDIAN)
                    val messageOperation = b.uint8
                    if (messageOperation != CopyFileMessage.OPERATION.code) throw IOException("Wrong operation code, expected: ${CopyFileMessage.OPERATION}, found: $messageOperation")
                    val statusCode = b.uint8
                    val status = CopyFileMessage.Status.map[statusCode] ?: throw IllegalArgumentException("Bad code: $statusCode")
                    if (b.remaining() > 0) {
                        // The final remaining byte is excluded before splitting, e.g. remaining
                        // bytes "a\0b\0" give array "a\0b", separator 1, source "a", target "b".
                        val length = b.remaining() - 1
                        val array = ByteArray(length)
                        b.get(array, 0, length)
                        // Source and target names are separated by a zero byte
                        val separator = array.indexOf(0.toByte())
                        val source = String(array.sliceArray(0 until separator), STRING_ENCODING)
                        val target = String(array.sliceArray(separator + 1 until length), STRING_ENCODING)
                        return CopyFileMessage(status, source, target)
                    } else return CopyFileMessage(status, "", "")
                }

                // NotImplementedError below is an Error, not an Exception, so a catch of Exception
                // around fromPacket will not stop it, whereas this IllegalArgumentException will.
                Operation.LONG_MESSAGE_END_RESPONSE -> throw IllegalArgumentException()

                Operation.BIKE_REUP_EVENT -> throw NotImplementedError()

                Operation.LONG_MESSAGE_FRAGMENT -> {
                    val buffer = ByteBuffer.wrap(packet)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    // For long messages the first byte is also resolved through Operation.valueOf
                    // and compared as an enum rather than as a raw code.
                    val messageOperation = Operation.valueOf(buffer.uint8)
                    if (messageOperation != LongMessage.OPERATION) throw IOException("Invalid operation. Expected long message found $messageOperation")
                    val fragmentNumber = buffer.uint8
                    // The second byte picks the fragment kind: 0 is the first fragment, 0xFF is
                    // the last, and any other value is a middle fragment carrying its sequence
                    // number.
                    when (fragmentNumber) {
                        0 -> {
                            // first
                            buffer.position(0)
                            val operation = buffer.uint8
                            if (operation != Operation.LONG_MESSAGE_FRAGMENT.code) throw IOException("Invalid operation. Expected long message found $operation")
                            val realFragmentNumber = buffer.get().toUByte().toInt()
                            if (realFragmentNumber != 0) throw IOException("Invalid fragment number. Expected 0, found $realFragmentNumber")
                            // The first fragment's header continues with a uint16 size and the
                            // operation of the wrapped message; every byte after them is payload.
                            val size = buffer.uint16
                            val mainOperation = Operation.valueOf(buffer.uint8)
                            val payLoad = ByteArray(buffer.remaining())
                            buffer.get(payLoad)
                            // The whole packet length is passed along with the payload for the
                            // caller's own bookkeeping.
                            return StartLongMessage(mainOperation, size, payLoad, packet.size)
                        }
                        0xFF -> {
                            // last
                            buffer.position(0)
                            val operation = buffer.uint8
                            // Header errors in the last fragment throw IllegalArgumentException,
                            // while the first and middle fragments throw IOException, so callers
                            // catching one type miss the other.
                            if (operation != Operation.LONG_MESSAGE_FRAGMENT.code) throw IllegalArgumentException("Invalid operation. Expected long message found $operation")
                            val realFragmentNumber = buffer.uint8
                            if (realFragmentNumber != 0xFF) throw IllegalArgumentException("Invalid fragment number. Expected 255, found $realFragmentNumber")
                            // Only the last fragment has this extra index byte between the
                            // fragment number and the payload.
                            val index = buffer.uint8
                            val payLoad = ByteArray(buffer.remaining())
                            buffer.get(payLoad)
                            return EndLongMessage(index, payLoad, packet.size)
                        }
                        else -> {
                            // middle
                            buffer.position(0)
                            val operation = buffer.uint8
                            if (operation != Operation.LONG_MESSAGE_FRAGMENT.code) throw IOException("Invalid operation. Expected long message found $operation")
                            val realFragmentNumber = buffer.uint8
                            // Given the switch above, this check only guards fragment numbers 1
                            // through 254 reaching MiddleLongMessage.
                            if (realFragmentNumber == 0 || realFragmentNumber == 0xFF) throw IOException("Invalid fragment number. Expected a non start/end fragment number, found $realFragmentNumber")
                            val payLoad = ByteArray(buffer.remaining())
                            buffer.get(payLoad)
                            // The fragment number itself is kept so the middle pieces can be put
                            // back in order.
                            return MiddleLongMessage(realFragmentNumber, payLoad, packet.size)
                        }
                    }
                }

                // Request codes decode to their incoming names above.
                else -> throw IllegalArgumentException("Bad code: ${packet[0]}")
            }
        }
    }
}
