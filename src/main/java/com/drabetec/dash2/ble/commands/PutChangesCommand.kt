/*
 * Uploads a Model.Changes to a device over GATT as a three-step exchange: an open request, a
 * fragmented stream write, then a close request asking the device to apply the changes. The stream
 * command is built first, because the open request needs its fragment count and the close request
 * needs its crc32 value. The outcome is posted to responseChannel, where getResponse turns it into
 * a normal return or an ApiException.
 */
package com.drabetec.dash2.ble.commands

import com.norlenex.able.experimental.Gatt
import com.drabetec.ble.BleCommand
import com.drabetec.dash2.ble.messages.ClosePutChangesRequest
import com.drabetec.dash2.ble.messages.ClosePutChangesResponse
import com.drabetec.dash2.ble.messages.ExceptionMessage
import com.drabetec.dash2.ble.messages.Message
import com.drabetec.dash2.ble.messages.NoMessage
import com.drabetec.dash2.ble.messages.OpenPutChangesResponse
import com.drabetec.dash2.protobuf.Model
import java.io.ByteArrayInputStream
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

class PutChangesCommand(
    val changes: Model.Changes,
    val purgeDeletes: Boolean = false,
    val onProgress: ((Float) -> Unit)? = null,
) : BleCommand() {

    /**
     * Conflated, so send never suspends and a waiting getResponse sees only the latest outcome:
     * NoMessage on success, ExceptionMessage on failure.
     */
    val responseChannel = Channel<Message>(Channel.CONFLATED)

    suspend fun execute(gatt: Gatt, maxPacketSize: Int) {
        val bytes = changes.toByteArray()
        ByteArrayInputStream(bytes).use { inputStream ->
            val totalLength = bytes.size.toLong()
            val writeStreamCommand =
                WriteStreamCommand(inputStream, totalLength, maxPacketSize, onProgress)
            // The fragment count and byte length are sent to the device before any data is
            // written.
            val openCommand =
                OpenPutChangesCommand(writeStreamCommand.totalFragmentCount, totalLength)
            val openResponse = openCommand.executeWithTimeout(gatt, maxPacketSize)
                    as OpenPutChangesResponse
            if (openResponse.status != OpenPutChangesResponse.Status.SUCCESS) {
                throw IOException("Failed")
            }
            writeStreamCommand.execute(gatt, maxPacketSize)
            // Created after the stream write, so it carries the crc32 value as it stands once
            // every fragment is sent.
            val closeCommand = ClosePutChangesCommand(
                ClosePutChangesRequest.Command.APPLY_CHANGES,
                writeStreamCommand.crc32.value,
                purgeDeletes
            )
            val closeResponse = closeCommand.executeWithTimeout(gatt, maxPacketSize)
                    as ClosePutChangesResponse
            // Only SUCCESS_SAVE counts as success; any other status aborts before NoMessage is
            // sent.
            if (closeResponse.status != ClosePutChangesResponse.Status.SUCCESS_SAVE) {
                throw IOException("Failed")
            }
        }
        responseChannel.send(NoMessage())
    }

    override suspend fun executeNoReturn(gatt: Gatt, maxPacketSize: Int, timeoutMillis: Long) {
        try {
            // One timeout covers open, stream and close together.
            withTimeout(timeoutMillis) {
                execute(gatt, maxPacketSize)
            }
        } catch (e: Exception) {
            // Failures, including the timeout, are published for getResponse and also rethrown to
            // the caller.
            responseChannel.send(ExceptionMessage(e))
            throw e
        }
    }

    /** Suspends until this command completes. */
    suspend fun getResponse() = coroutineScope {
        when (val result = responseChannel.receive()) {
            is NoMessage -> Unit
            is ExceptionMessage -> throw ApiException(result)
            else -> error("Unexpected response message: $result")
        }
    }

}
