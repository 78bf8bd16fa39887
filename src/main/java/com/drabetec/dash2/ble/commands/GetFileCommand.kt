/*
 * Downloads a file from a BLE device into a local file, in batches of up to 100 fragments. execute
 * sends an open request and checks that the device is ready. For each batch it starts a reader on
 * the characteristic-change subscription, then sends the transfer request, then waits for the
 * reader and checks the fragment count. It finishes by waiting for an open-get-file response, and
 * then reports success. executeNoReturn puts the outcome, success or the exception, into
 * responseChannel, and getResponse reads it from there.
 */
package com.drabetec.dash2.ble.commands

import com.norlenex.able.experimental.Gatt
import com.norlenex.able.experimental.messenger.OnCharacteristicChanged
import com.drabetec.ble.BleCommand
import com.drabetec.dash2.ble.Dash2Service
import com.drabetec.dash2.ble.messages.ExceptionMessage
import com.drabetec.dash2.ble.messages.Message
import com.drabetec.dash2.ble.messages.NoMessage
import com.drabetec.dash2.ble.messages.OpenGetFileRequest
import com.drabetec.dash2.ble.messages.OpenGetFileResponse
import com.drabetec.dash2.ble.messages.TransferGetFileResponse
import java.io.File
import java.io.IOException
import kotlin.io.use
import kotlin.math.min
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withTimeout

/**
 * Retrieves file from [fromPath] on the device and puts it in [toFile].
 *
 * @param onProgress if not null, called after a single batch is exchanged with the
 * progress through the file (from 0 to 100)
 *
 * @see [executeNoReturn]
 * @see [getResponse]
 **/
class GetFileCommand(
    val fromPath: String,
    val toFile: File,
    val onProgress: ((Float) -> Unit)? = null
) : BleCommand() {
    override val defaultTimeoutMillis = 180_000L

    /**
     * Conflated, so send never suspends and only the latest outcome is kept until getResponse
     * receives it.
     */
    val responseChannel: Channel<Message> = Channel(Channel.CONFLATED)

    /**
     * Retrieves response from [executeNoReturn].
     */
    suspend fun getResponse(timeout: Long = defaultTimeoutMillis): File {
        return withTimeout(timeout) {
            // Suspends until executeNoReturn sends an outcome; if none arrives within the timeout,
            // withTimeout throws.
            when (val response = responseChannel.receive()) {
                is NoMessage -> {
                    return@withTimeout toFile
                }
                is ExceptionMessage -> {
                    throw ApiException(response)
                }
                else -> {
                    throw IllegalStateException("Unexpected response message: $response")
                }
            }
        }
    }

    suspend fun execute(gatt: Gatt, maxPacketSize: Int) {
        // Opened before any request is sent, so notifications that answer the requests are
        // delivered to this subscription.
        val charChangeChannel = gatt.onCharacteristicChanged.openSubscription()
        try {
            toFile.outputStream().use { outputStream ->
                // Open
                val openResponse = OpenGetFileCommand(
                    OpenGetFileRequest.Command.GET, fromPath
                ).executeWithTimeout(gatt, maxPacketSize)
                if (openResponse.status != OpenGetFileResponse.Status.SUCCESS_READY) {
                    throw IOException("Failed status: ${openResponse.status}")
                }
                // Batched exchange (with pipelining)
                var fragmentsReceived = 0L
                // With totalFragmentCount 250, batches are 0..100, 100..200 and 200..250,
                // expecting 100, 100 and 50 fragments, 250 in all. With 200, the last batch
                // 200..200 expects 0 and is skipped. With 0, nothing is requested.
                fragmentsReceived@ for (batchStart in 0L..openResponse.totalFragmentCount step 100) {
                    val batchEnd = min(batchStart + 100, openResponse.totalFragmentCount)
                    val batch = batchStart..batchEnd
                    val expectedFragments = batch.count() - 1L
                    if (expectedFragments <= 0) {
                        continue@fragmentsReceived
                    }
                    // set up receiving of the batch's fragments
                    val fragments = GlobalScope.async {
                        ReadStreamCommand(
                            charChangeChannel, outputStream, expectedFragments
                        ).execute().also { fragments ->
                            fragmentsReceived += fragments
                            // The running total is divided by the whole count, so 100 of 250
                            // reports 40.0. This runs only when a batch expects at least one
                            // fragment, so the count is never zero here.
                            onProgress?.invoke((fragmentsReceived.toFloat() / openResponse.totalFragmentCount.toFloat()) * 100)
                        }
                    }
                    // Transfer
                    val transferResponse = TransferGetFileCommand(
                        batch
                    ).executeWithTimeout(gatt, maxPacketSize)
                    if (transferResponse.status != TransferGetFileResponse.Status.SUCCESS) {
                        throw IOException("Transfer command failed, status: ${transferResponse.status}")
                    }
                    // wait for received fragments
                    val fragmentsReceivedCount = fragments.await()
                    // A short batch aborts the download. use closes the stream and finally cancels
                    // the subscription.
                    if (fragmentsReceivedCount != expectedFragments) {
                        throw IOException("Failed to get all fragments, expected: $expectedFragments, found:$fragmentsReceivedCount")
                    }
                }
                // wait for the final open-file response from the device
                getAllSentMessage(charChangeChannel)
            }
        } finally {
            // Runs on success and on failure, so the subscription never outlives this call.
            charChangeChannel.cancel()
        }
        // success
        responseChannel.send(NoMessage())
    }

    /**
     * Any exception, including the timeout, is first passed to responseChannel for getResponse and
     * then rethrown to the caller.
     */
    override suspend fun executeNoReturn(gatt: Gatt, maxPacketSize: Int, timeoutMillis: Long) {
        try {
            withTimeout(timeoutMillis) {
                execute(gatt, maxPacketSize)
            }
        } catch (e: Exception) {
            responseChannel.send(ExceptionMessage(e))
            throw e
        }
    }

    /**
     * Skips notifications from other characteristics and packets that do not parse to an
     * OpenGetFileResponse. tailrec turns the recursion into a loop, so a long run of skipped
     * packets does not grow the stack.
     */
    tailrec suspend fun getAllSentMessage(charChangeChannel: ReceiveChannel<OnCharacteristicChanged>): OpenGetFileResponse {
        val response = charChangeChannel.receive().run {
            if (characteristic.uuid == Dash2Service.API_CHARACTERISTIC_UUID) {
                Message.fromPacket(value) as? OpenGetFileResponse
            } else null
        }
        return response ?: getAllSentMessage(charChangeChannel)
    }

    companion object
}
