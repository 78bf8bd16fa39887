/*
 * Sends a ConcatFileRequest for a path and expects a ConcatFileResponse; the request takes path
 * last, and crc32 and fileSize default to 0.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.ConcatFileRequest
import com.drabetec.dash2.ble.messages.ConcatFileResponse

class ConcatFileCommand(command: ConcatFileRequest.Command, path: String, crc32: Long = 0L, fileSize: Long = 0L)
    : ApiWithResponseCommand<ConcatFileResponse>(ConcatFileRequest(command, crc32, fileSize, path))
