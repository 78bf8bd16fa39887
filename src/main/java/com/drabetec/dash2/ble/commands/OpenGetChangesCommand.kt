/*
 * Sends the since value and a ChangesType in an OpenGetChangesRequest, and expects an
 * OpenGetChangesResponse in reply.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.OpenGetChangesRequest
import com.drabetec.dash2.ble.messages.OpenGetChangesResponse

class OpenGetChangesCommand(since: Long, type: OpenGetChangesRequest.ChangesType)
    : ApiWithResponseCommand<OpenGetChangesResponse>(OpenGetChangesRequest(since, type))
