/*
 * Uploads a drivetrain's gearing to the device in three exchanges: a transfer request that
 * describes the data, the byte payload itself, then a store or an apply command. The byte array
 * from drivetrain.toByteArray supplies the payload and also the CRC-8 and length sent in the
 * request and final commands, so all three describe the same data. A step runs only if the one
 * before it succeeded. A non-success status raises IOException; otherwise the final response is
 * returned and also sent to responseChannel.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.utils.crc8
import com.norlenex.able.experimental.Gatt
import com.drabetec.smartbike.ble.messages.GearingTransferMessage
import com.drabetec.smartbike.ble.messages.Message
import com.drabetec.smartbike.ble.messages.ModelType
import com.drabetec.smartbike.settings.Drivetrain
import java.io.IOException

class PutGearingCommand(
        val drivetrain: Drivetrain,
        val dreamDriveBigStep: Int = 0,
        val store: Boolean = false
) : ApiWithResponseCommand<GearingTransferMessage>(GearingTransferMessage()) {

    /**
     * Replaces the inherited timeout with 10,000 ms for this multi-step exchange.
     */
    override val defaultTimeoutMillis = 10_000L

    override suspend fun execute(gatt: Gatt, maxPacketSize: Int): Message {
        val ratios = drivetrain.toByteArray()
        val crc8 = crc8(ratios)
        val isRatios = drivetrain.isRatios
        // Ratio drivetrains are sent as COEFFICIENTS and sprocket drivetrains as FRONT_REAR_U8.
        // The same model type goes into every command of the exchange.
        val modelType = if (isRatios) ModelType.COEFFICIENTS else ModelType.FRONT_REAR_U8
        val frontCount = drivetrain.frontSprockets.size
        val rearCount = drivetrain.rearSprockets.size

        // The request announces the model type, sprocket counts, CRC and payload size before any
        // payload bytes are sent. Any reply other than REQUEST_TRANSFER_SUCCESS stops the upload
        // here.
        val requestResponse = GearingTransferCommand(GearingTransferMessage.Command.REQUEST_TRANSFER, modelType, frontCount, rearCount, crc8, isRatios, dreamDriveBigStep, ratios.size)
                .executeWithTimeout(gatt, maxPacketSize) as GearingTransferMessage
        if ( requestResponse.command != GearingTransferMessage.Command.REQUEST_TRANSFER_SUCCESS)
            throw IOException("Gear transfer request failed, status=${requestResponse.command}")

        // Sends the raw bytes. An exception thrown here stops the sequence before store or apply.
        GearingMapTransferCommand(ratios)
                .executeWithTimeout(gatt, maxPacketSize)

        // When store is true, STORE is sent in place of APPLY. Each branch checks its own success
        // status first, so a response reaches responseChannel only after that check has passed.
        if (store) {
            return (GearingTransferCommand(GearingTransferMessage.Command.STORE, modelType, frontCount, rearCount, crc8, isRatios, dreamDriveBigStep, ratios.size)
                    .executeWithTimeout(gatt, maxPacketSize) as GearingTransferMessage)
                    .also { message ->
                        if ( message.command != GearingTransferMessage.Command.STORE_SUCCESS)
                            throw IOException("Gear transfer store failed, status=${message.command}")
                    }
                    .also { responseChannel.send(it) }
        } else {
            return (GearingTransferCommand(GearingTransferMessage.Command.APPLY, modelType, frontCount, rearCount, crc8, isRatios, dreamDriveBigStep, ratios.size)
                    .executeWithTimeout(gatt, maxPacketSize) as GearingTransferMessage)
                    .also { message ->
                        if ( message.command != GearingTransferMessage.Command.APPLY_SUCCESS)
                            throw IOException("Gear transfer apply failed, status=${message.command}")
                    }
                    .also { responseChannel.send(it) }
        }
    }
}
