/*
 * Wraps a ClosePutFileRequest built from a sub-command and CRC-32, and expects a
 * ClosePutFileResponse in return.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.ClosePutFileRequest
import com.drabetec.dash2.ble.messages.ClosePutFileResponse

class ClosePutFileCommand(subCommand: ClosePutFileRequest.Command, crc32: Long)
    : ApiWithResponseCommand<ClosePutFileResponse>(ClosePutFileRequest(subCommand, crc32))
