package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.PowerMeterPairingMessage
import com.drabetec.smartbike.ble.messages.PowerMeterPairingRequestMessage

/**
 * Command used to get power meter pairing status
 */
class GetPowerMeterPairingStatusCommand :
  ApiWithResponseCommand<PowerMeterPairingMessage>(
    request = PowerMeterPairingRequestMessage(
          command = PowerMeterPairingMessage.Command.GET_STATUS)
  )
