/*
 * Sends a PairingMessage built from a command and an optional name, and expects a PairingMessage
 * reply.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.PairingMessage

class PairingCommand(command: PairingMessage.Command, name: String = "")
    : ApiWithResponseCommand<PairingMessage>(PairingMessage(command, name))
