/*
 * Requests deletion of a path through a DeleteFileMessage with DELETE_FILE status, and expects the
 * same message type back.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.DeleteFileMessage

class DeleteFileCommand(path: String)
    : ApiWithResponseCommand<DeleteFileMessage>(DeleteFileMessage(DeleteFileMessage.Status.DELETE_FILE, path))
