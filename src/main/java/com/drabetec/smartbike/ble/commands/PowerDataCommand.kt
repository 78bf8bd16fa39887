/*
 * Sends the given PowerDataMessage command and expects a PowerDataMessage in reply.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.PowerDataMessage

class PowerDataCommand(command: PowerDataMessage.Command) :
  ApiWithResponseCommand<PowerDataMessage>(request = PowerDataMessage(command = command))
