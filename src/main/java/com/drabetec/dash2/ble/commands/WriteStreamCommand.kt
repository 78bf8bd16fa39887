package com.drabetec.dash2.ble.commands

import com.norlenex.able.experimental.Gatt
import com.drabetec.dash2.ble.Dash2Service
import java.io.IOException
import java.io.InputStream
import java.util.zip.CRC32
import kotlin.math.min

/**
 * Writes length bytes from the stream to the file-transfer characteristic in packets of at most
 * maxPacketSize bytes.
 */
class WriteStreamCommand(
    val stream: InputStream,
    val length: Long,
    val maxPacketSize: Int,
    val onProgress: ((Float) -> Unit)? = null
) {
    /**
     * Ceiling division, e.g. length 1000 with packets of 244 gives 5 fragments.
     */
    val totalFragmentCount = ((length - 1) / maxPacketSize) + 1
    val crc32: CRC32 = CRC32()

    /**
     * The packet size is checked again here so that fragment counts and buffers match the size of
     * the connection.
     */
    suspend fun execute(gatt: Gatt, maxPacketSize: Int): Long {
        if (this.maxPacketSize != maxPacketSize)
            throw IllegalArgumentException("packet sizes don't match, ${this.maxPacketSize} != $maxPacketSize")

        val service = gatt.getService(Dash2Service.SERVICE_UUID)
            ?: throw IOException("Service not found: ${Dash2Service.SERVICE_UUID}")
        val characteristic = service.getCharacteristic(Dash2Service.FILE_TRANSFER_CHARACTERISTIC_UUID)
            ?: throw IOException("Characteristic not found: ${Dash2Service.FILE_TRANSFER_CHARACTERISTIC_UUID}")

        val reusableBuffer = ByteArray(maxPacketSize)

        var bytesRemaining = length
        var bytesWritten = 0L
        var framesWritten = 0L

        while (bytesRemaining > 0) {
            val nextPacketSize = min(maxPacketSize.toLong(), bytesRemaining).toInt()

            // Full-size packets share one buffer; only a shorter last packet gets its own
            val buffer = if (nextPacketSize == maxPacketSize) reusableBuffer else ByteArray(nextPacketSize)

            // Reads until the buffer is full, since the stream may return fewer bytes per call.
            // Past the end of the stream the rest is zeros: the last chunk of a file is sent at full
            // chunk size and the head unit cuts the joined file to its size.
            var bytesRead = 0
            while (bytesRead < buffer.size) {
                val n = stream.read(buffer, bytesRead, buffer.size - bytesRead)
                if (n < 0) {
                    buffer.fill(0, bytesRead, buffer.size)
                    break
                }
                bytesRead += n
            }
            crc32.update(buffer)
            // Write type 0x01 is write without response.
            gatt.writeCharacteristic(characteristic = characteristic, data = buffer, writeType = 0x01) // write without response
            framesWritten ++
            bytesWritten += buffer.size
            // Recomputed from length so the loop stops after exactly length bytes.
            bytesRemaining = length - bytesWritten

            onProgress?.invoke(bytesWritten.toFloat() / length * 100f)
        }
        return bytesWritten
    }
}
