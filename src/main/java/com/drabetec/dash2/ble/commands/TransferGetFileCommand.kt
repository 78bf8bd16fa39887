/*
 * Puts the given range into a TransferGetFileRequest and expects a TransferGetFileResponse;
 * data-class equality compares only the range.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.TransferGetFileRequest
import com.drabetec.dash2.ble.messages.TransferGetFileResponse
import kotlin.ranges.LongRange

data class TransferGetFileCommand(
    val range: LongRange
) : ApiWithResponseCommand<TransferGetFileResponse>(
    message = TransferGetFileRequest(range)
)
