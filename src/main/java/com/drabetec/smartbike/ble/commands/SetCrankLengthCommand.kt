/*
 * Sends the crank length inside a power meter pairing request whose command is RESTART_PAIRING,
 * expecting a PowerMeterPairingMessage reply.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.PowerMeterPairingMessage
import com.drabetec.smartbike.ble.messages.PowerMeterPairingRequestMessage

class SetCrankLengthCommand(crankLength: Int)
    : ApiWithResponseCommand<PowerMeterPairingMessage>(PowerMeterPairingRequestMessage(PowerMeterPairingMessage.Command.RESTART_PAIRING, crankLength))
