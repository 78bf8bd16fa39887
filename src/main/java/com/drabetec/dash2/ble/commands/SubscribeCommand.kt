/*
 * Builds an ApiCommand whose SubscribeMessage carries the SUBSCRIBE command and the given event
 * topic's id.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.events.EventMessage
import com.drabetec.dash2.ble.messages.SubscribeMessage

class SubscribeCommand(topic: EventMessage.Topic) : ApiCommand(
    SubscribeMessage(
        cmd = SubscribeMessage.Command.SUBSCRIBE,
        eventId = topic.id
    )
)
