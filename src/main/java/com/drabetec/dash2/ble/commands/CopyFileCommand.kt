/*
 * Asks for a copy from one file name to another through a CopyFileMessage with COPY status.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.CopyFileMessage

class CopyFileCommand(fromFileName: String, toFileName: String)
    : ApiWithResponseCommand<CopyFileMessage>(CopyFileMessage(CopyFileMessage.Status.COPY, fromFileName, toFileName)) {
    /**
     * Raises the wait for a reply to 60000 ms, which is 60 seconds.
     */
    override val defaultTimeoutMillis: Long = 60000L
}
