package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.GearingSubscriptionMessage

/**
 * Command used to receive gearing information from the bike.
 */
class GetGearingCommand : ApiWithResponseCommand<GearingSubscriptionMessage>(
    request = GearingSubscriptionMessage(command = GearingSubscriptionMessage.Command.GET)
)
