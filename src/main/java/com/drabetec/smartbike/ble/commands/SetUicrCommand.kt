/*
 * Sends a SET_UICR factory control message with both power meter ant IDs and the serial number,
 * expecting a FactoryControlResponseMessage reply.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.Command
import com.drabetec.smartbike.ble.messages.FactoryControlMessage
import com.drabetec.smartbike.ble.messages.FactoryControlResponseMessage

class SetUicrCommand(leftPowerMeterAntId: Int, rightPowerMeterAntId: Int, serialNumber: String)
    : ApiWithResponseCommand<FactoryControlResponseMessage>(FactoryControlMessage(Command.SET_UICR, leftPowerMeterAntId, rightPowerMeterAntId, serialNumber))
