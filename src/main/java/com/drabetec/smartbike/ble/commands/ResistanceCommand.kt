/*
 * Sends a resistance message with a command and a level; the level defaults to zero.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.ResistanceMessage

class ResistanceCommand(command: ResistanceMessage.Command, level: Int = 0)
    : ApiWithResponseCommand<ResistanceMessage>(ResistanceMessage(command, level))
