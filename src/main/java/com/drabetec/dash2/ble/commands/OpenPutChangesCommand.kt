/*
 * Sends the total fragment count and the changes size in an OpenPutChangesRequest, and expects an
 * OpenPutChangesResponse in reply.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.OpenPutChangesRequest
import com.drabetec.dash2.ble.messages.OpenPutChangesResponse

class OpenPutChangesCommand(totalFragmentCount: Long, changesSize: Long)
    : ApiWithResponseCommand<OpenPutChangesResponse>(OpenPutChangesRequest(totalFragmentCount, changesSize))
