/*
 * Downloads the device's changes of one type after a given time and parses them into a
 * Model.Changes. execute opens the changes transfer, then works through it in batches of up to 100
 * fragments, reading each batch asynchronously while it requests that batch. It then waits for a
 * final open-changes response and parses the collected bytes. executeNoReturn bounds execute with
 * a timeout and passes the result or failure to getResponse through responseChannel.
 */
package com.drabetec.dash2.ble.commands

import com.norlenex.able.experimental.Gatt
import com.norlenex.able.experimental.messenger.OnCharacteristicChanged
import com.drabetec.ble.BleCommand
import com.drabetec.dash2.ble.Dash2Service
import com.drabetec.dash2.ble.messages.ExceptionMessage
import com.drabetec.dash2.ble.messages.Message
import com.drabetec.dash2.ble.messages.OpenGetChangesRequest
import com.drabetec.dash2.ble.messages.OpenGetChangesResponse
import com.drabetec.dash2.ble.messages.TransferGetChangesResponse
import com.drabetec.dash2.protobuf.Model
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.min
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withTimeout

/**
 * Retrieves the device's changes of [type] after [since] as a Model.Changes: the serialized
 * changes are opened like a file and fetched in batches of fragments from the file-transfer
 * characteristic.
 *
 * @see [executeNoReturn]
 * @see [getResponse]
 **/
class GetChangesCommand(
    val since: Long,
    val type: OpenGetChangesRequest.ChangesType,
    val onProgress: ((Float) -> Unit)? = null
) : BleCommand() {
    /**
     * The 180-second default is also the default wait in getResponse.
     */
    override val defaultTimeoutMillis = 180_000L

    /**
     * A conflated channel keeps only the latest value, so a send here never suspends.
     */
    val responseChannel: Channel<Message> = Channel(Channel.CONFLATED)

    /**
     * Retrieves the changes read by [executeNoReturn].
     */
    suspend fun getResponse(timeout: Long = defaultTimeoutMillis): Model.Changes {
        // If executeNoReturn never sends a result, this wait ends in a timeout.
        return withTimeout(timeout) {
            when (val response = responseChannel.receive()) {
                is ChangesResponse -> response.changes
                is ExceptionMessage -> throw ApiException(response)
                else -> throw IllegalStateException("Unexpected response message: $response")
            }
        }
    }

    suspend fun execute(gatt: Gatt, maxPacketSize: Int) {
        // One subscription is shared by every batch reader and the final wait, so notifications
        // are not lost between them.
        val charChangeChannel = gatt.onCharacteristicChanged.openSubscription()
        // Every batch reader appends to this one stream, so batches must finish in order.
        val outputStream = ByteArrayOutputStream()
        try {
            val openResponse = OpenGetChangesCommand(since, type).executeWithTimeout(gatt, maxPacketSize)
            if (openResponse.status != OpenGetChangesResponse.Status.SUCCESS) {
                throw IOException("Failed status: ${openResponse.status}")
            }
            // This is a running total across all batches, used only for the progress value.
            var fragmentsReceived = 0L
            // Batches of 100 fragments, as in GetFileCommand: 0..100, 100..200, ... up to the total.
            for (batchStart in 0L..openResponse.totalFragmentCount step 100) {
                val batchEnd = min(batchStart + 100, openResponse.totalFragmentCount)
                val batch = batchStart..batchEnd
                val expectedFragments = batch.count() - 1L
                if (expectedFragments <= 0) {
                    continue
                }
                // The reader starts before the transfer request, so fragments that arrive right
                // after the request are already being consumed.
                val fragments = GlobalScope.async {
                    ReadStreamCommand(
                        charChangeChannel, outputStream, expectedFragments
                    ).execute().also { fragments ->
                        fragmentsReceived += fragments
                        // Progress is a percentage: 150 of 250 fragments gives 60.
                        onProgress?.invoke((fragmentsReceived.toFloat() / openResponse.totalFragmentCount.toFloat()) * 100)
                    }
                }
                val transferResponse = TransferGetChangesCommand(batch).executeWithTimeout(gatt, maxPacketSize)
                if (transferResponse.status != TransferGetChangesResponse.Status.SUCCESS) {
                    throw IOException("Transfer command failed, status: ${transferResponse.status}")
                }
                // await rethrows any failure from the reader.
                val fragmentsReceivedCount = fragments.await()
                if (fragmentsReceivedCount != expectedFragments) {
                    throw IOException("Failed to get all fragments, expected: $expectedFragments, found:$fragmentsReceivedCount")
                }
            }
            // wait for the final open-changes response from the device
            getAllSentMessage(charChangeChannel)
        } finally {
            // The subscription is released whether the transfer succeeds or fails.
            charChangeChannel.cancel()
        }
        // A parse failure is thrown from here and then forwarded by executeNoReturn.
        responseChannel.send(ChangesResponse(Model.Changes.parseFrom(outputStream.toByteArray())))
    }

    override suspend fun executeNoReturn(gatt: Gatt, maxPacketSize: Int, timeoutMillis: Long) {
        try {
            withTimeout(timeoutMillis) {
                execute(gatt, maxPacketSize)
            }
        } catch (e: Exception) {
            // The failure is passed to getResponse before being rethrown.
            responseChannel.send(ExceptionMessage(e))
            // Rethrowing lets the caller of executeNoReturn see the failure as well as
            // getResponse.
            throw e
        }
    }

    /**
     * Notifications from other characteristics, and API messages of other types, are skipped. Tail
     * recursion keeps the stack flat while it waits, and the outer timeout bounds the wait.
     */
    tailrec suspend fun getAllSentMessage(charChangeChannel: ReceiveChannel<OnCharacteristicChanged>): OpenGetChangesResponse {
        val response = charChangeChannel.receive().run {
            if (characteristic.uuid == Dash2Service.API_CHARACTERISTIC_UUID) {
                Message.fromPacket(value) as? OpenGetChangesResponse
            } else null
        }
        return response ?: getAllSentMessage(charChangeChannel)
    }
}
