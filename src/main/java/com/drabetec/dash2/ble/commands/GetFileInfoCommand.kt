/*
 * Pairs a sub-command with a path in a GetFileInfoRequest and expects a GetFileInfoResponse back.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.GetFileInfoRequest
import com.drabetec.dash2.ble.messages.GetFileInfoResponse

class GetFileInfoCommand(command: GetFileInfoRequest.Command, path: String)
    : ApiWithResponseCommand<GetFileInfoResponse>(GetFileInfoRequest(command, path))
