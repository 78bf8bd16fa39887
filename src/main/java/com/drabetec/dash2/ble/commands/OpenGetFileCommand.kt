/*
 * Sends a sub-command and a path in an OpenGetFileRequest, and expects an OpenGetFileResponse in
 * reply.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.OpenGetFileRequest
import com.drabetec.dash2.ble.messages.OpenGetFileResponse

class OpenGetFileCommand(subCommand: OpenGetFileRequest.Command, path: String)
    : ApiWithResponseCommand<OpenGetFileResponse>(OpenGetFileRequest(subCommand, path))
