/*
 * Builds an ApiCommand from a SyncStatusMessage that pairs the given sync action with the sync
 * type.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.SyncStatusMessage

class SyncStatusCommand(action: SyncStatusMessage.SyncAction, type: SyncStatusMessage.SyncType) : ApiCommand(
    SyncStatusMessage(
        syncAction = action,
        syncType = type
    )
)
