/*
 * Wraps the given timestamp in a SetTimeMessage sent as an ApiCommand.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.SetTimeMessage

class SetTimeCommand(timestamp: Long) : ApiCommand(
    SetTimeMessage(
        timestamp = timestamp
    )
)
