/*
 * Sends the total fragment count, file size and target path in an OpenPutFileRequest, and expects
 * an OpenPutFileResponse in reply.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.OpenPutFileRequest
import com.drabetec.dash2.ble.messages.OpenPutFileResponse

class OpenPutFileCommand(totalFragmentCount: Long, fileSize: Long, path: String)
    : ApiWithResponseCommand<OpenPutFileResponse>(OpenPutFileRequest(totalFragmentCount, fileSize, path))
