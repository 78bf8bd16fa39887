/*
 * Builds a ClosePutChangesRequest from the sub-command, CRC-32 and purge flag, which defaults to
 * false, and expects a ClosePutChangesResponse.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.ClosePutChangesRequest
import com.drabetec.dash2.ble.messages.ClosePutChangesResponse

class ClosePutChangesCommand(subCommand: ClosePutChangesRequest.Command, crc32: Long, purgeDeletes: Boolean = false)
    : ApiWithResponseCommand<ClosePutChangesResponse>(ClosePutChangesRequest(subCommand, crc32, purgeDeletes))
