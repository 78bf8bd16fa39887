/*
 * Asks for the left power meter's firmware version with a SensorFirmwareVersionMessage and expects
 * the verbose version message type as the reply.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.SensorFirmwareVersionMessage
import com.drabetec.smartbike.ble.messages.SensorFirmwareVersionVerboseMessage

class GetLeftPowerMeterVersionCommand : ApiWithResponseCommand<SensorFirmwareVersionVerboseMessage>(
  request = SensorFirmwareVersionMessage(command = SensorFirmwareVersionMessage.Command.GET_LEFT_FIRMWARE_VERSION)
)
