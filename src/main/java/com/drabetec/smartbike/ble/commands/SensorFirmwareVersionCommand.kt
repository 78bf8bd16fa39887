/*
 * Sends a SensorFirmwareVersionMessage for the given command but types the reply as
 * SensorFirmwareVersionBinaryMessage, which is a different message class.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.SensorFirmwareVersionBinaryMessage
import com.drabetec.smartbike.ble.messages.SensorFirmwareVersionMessage

class SensorFirmwareVersionCommand(command: SensorFirmwareVersionMessage.Command)
    : ApiWithResponseCommand<SensorFirmwareVersionBinaryMessage>(SensorFirmwareVersionMessage(command))
