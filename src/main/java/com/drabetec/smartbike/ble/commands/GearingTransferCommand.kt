/*
 * Sends the gearing map's header values in one GearingTransferMessage and waits up to ten seconds
 * for a reply. Either a GearingTransferMessage or an ErrorMessage for the same operation is
 * accepted as the reply.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.ErrorMessage
import com.drabetec.smartbike.ble.messages.GearingTransferMessage
import com.drabetec.smartbike.ble.messages.Message
import com.drabetec.smartbike.ble.messages.ModelType

class GearingTransferCommand(
  command: GearingTransferMessage.Command,
  modelType: ModelType,
  frontSprocketsCount: Int,
  rearSprocketsCount: Int,
  mapCrc8: Int,
  isDreamDrive: Boolean,
  dreamDriveBigStep: Int,
  mapSize: Int
) : ApiWithResponseCommand<GearingTransferMessage>(
    request = GearingTransferMessage(command, modelType, frontSprocketsCount, rearSprocketsCount,
        mapCrc8, isDreamDrive, dreamDriveBigStep, mapSize)
) {
  override val defaultTimeoutMillis = 10_000L

  override fun isExpectedResponse(response: Message?): Boolean {
    return when {
      response == null -> false
      // An ErrorMessage whose opCode belongs to another operation is not taken as this command's
      // reply, so an error meant for a different request cannot end this one.
      response is ErrorMessage && response.opCode != request.operation.code -> false
      // A matching ErrorMessage is accepted, so the command can fail at once.
      response is ErrorMessage -> true
      response !is GearingTransferMessage -> false
      else -> true
    }
  }
}
