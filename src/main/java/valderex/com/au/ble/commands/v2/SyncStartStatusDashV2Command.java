/*
 * Reports that a sync of the given type has started by fixing the sync-status command's status
 * argument to STARTED.
 */
package valderex.com.au.ble.commands.v2;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.request.SyncStatusRequest;

public class SyncStartStatusDashV2Command extends SyncStatusDashV2Command {

    public SyncStartStatusDashV2Command(SyncType syncType, int transferCount) throws IOException {
        super(SyncStatusRequest.Status.STARTED, syncType, transferCount);
    }
}
