package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.PowerMeterPairingMessage
import com.drabetec.smartbike.ble.messages.PowerMeterPairingRequestMessage

/**
 * Command used to start new power meter pairing.
 */
class PairPowerMetersCommand :
  ApiWithResponseCommand<PowerMeterPairingMessage>(
    request = PowerMeterPairingRequestMessage(command = PowerMeterPairingMessage.Command.RESTART_PAIRING)
  )
