/*
 * Sends a GearingSubscriptionMessage carrying the given command and expects a reply of the same
 * type.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.GearingSubscriptionMessage

class GearingSubscriptionCommand(command: GearingSubscriptionMessage.Command) :
  ApiWithResponseCommand<GearingSubscriptionMessage>(
    request = GearingSubscriptionMessage(command)
  )
