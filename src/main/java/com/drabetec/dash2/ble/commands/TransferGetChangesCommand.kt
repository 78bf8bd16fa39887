/*
 * Puts the given range into a TransferGetChangesRequest and expects a TransferGetChangesResponse;
 * as a data class, two commands are equal when their ranges are equal.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.TransferGetChangesRequest
import com.drabetec.dash2.ble.messages.TransferGetChangesResponse
import kotlin.ranges.LongRange

data class TransferGetChangesCommand(
    val range: LongRange
) : ApiWithResponseCommand<TransferGetChangesResponse>(
    message = TransferGetChangesRequest(range)
)
