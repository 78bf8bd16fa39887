package com.drabetec.dash2.ble.commands

import com.norlenex.able.experimental.Gatt
import com.drabetec.ble.BleCommand
import com.drabetec.dash2.ble.messages.ClosePutFileRequest
import com.drabetec.dash2.ble.messages.ClosePutFileResponse
import com.drabetec.dash2.ble.messages.ExceptionMessage
import com.drabetec.dash2.ble.messages.Message
import com.drabetec.dash2.ble.messages.NoMessage
import com.drabetec.dash2.ble.messages.OpenPutFileResponse
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/** Write a file to the given [toPath] on the device, reading the local file at [fromFile]  */
class PutFileCommand(
  val fromFile: File,
  val toPath: String,
  val offset: Long = 0L,
  val chunkSize: Long = fromFile.length(),
  val isTempSave: Boolean = false,
  val onProgress: ((Float) -> Unit)? = null
) : BleCommand() {

  override val defaultTimeoutMillis: Long = (3 * 60 * 1000).toLong()

  /**
   * Conflated, so send never suspends and only the latest outcome is kept for getResponse.
   */
  val responseChannel = Channel<Message>(Channel.CONFLATED)

  /** Execute the command and send any response to the [responseChannel]  */
  suspend fun execute(gatt: Gatt, maxPacketSize: Int) {

    FileInputStream(fromFile).use { stream ->
      // skip to requested offset in the stream
      stream.skip(offset)

      // Built before the open request because the device must be told the fragment count up front.
      val writeCommand = WriteStreamCommand(stream, chunkSize, maxPacketSize, onProgress)

      // 1. open file for writing
      val open = OpenPutFileCommand(
        totalFragmentCount = writeCommand.totalFragmentCount,
        fileSize = chunkSize,
        path = toPath
      )
      val opened = open.executeWithTimeout(gatt, maxPacketSize)
      // Stop before sending any file data if the device refused the open.
      if (opened.status != OpenPutFileResponse.Status.SUCCESS) {
        throw IOException("Failed to open `$toPath`, status: ${opened.status}")
      }

      // 2. write file contents
      writeCommand.execute(gatt, maxPacketSize)

      // 3. close the file to save to the device file system
      val close = ClosePutFileCommand(
        subCommand = if (isTempSave) ClosePutFileRequest.Command.SAVE_AS_TEMP else ClosePutFileRequest.Command.SAVE,
        crc32 = writeCommand.crc32.value
      )
      // The CRC over the written bytes lets the device check the transfer; only SUCCESS_SAVE
      // counts as saved.
      val closed = close.executeWithTimeout(gatt, maxPacketSize)
      if (closed.status != ClosePutFileResponse.Status.SUCCESS_SAVE) {
        throw IOException("Failed to save file $toPath , status=$closed")
      }
    }

    // Reached only after the stream is closed and both open and save reported success.
    responseChannel.send(NoMessage())
  }

  override suspend fun executeNoReturn(gatt: Gatt, maxPacketSize: Int, timeoutMillis: Long) {
    try {
      // 3 * 60 * 1000 = 180000 ms covers the whole open, write and close sequence.
      withTimeout(defaultTimeoutMillis) {
        execute(gatt, maxPacketSize)
      }
    } catch (error: Exception) {
      // Forward the failure so a caller blocked in getResponse wakes with it, then rethrow to this
      // caller too.
      responseChannel.send(ExceptionMessage(error))
      throw error
    }
  }

  /** Wait for the outcome of [execute], rethrowing any failure it reported  */
  suspend fun getResponse() = coroutineScope {
    // Suspends until execute or executeNoReturn posts an outcome.
    val response = responseChannel.receive()
    when (response) {
      is NoMessage -> Unit
      is ExceptionMessage -> throw ApiException(response)
      else -> throw IllegalStateException("Unexpected response message: $response")
    }
  }

}
