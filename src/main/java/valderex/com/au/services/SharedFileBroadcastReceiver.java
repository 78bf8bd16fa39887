package valderex.com.au.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

/**
 * Handles the events when a file is shared to this app.
 */
public class SharedFileBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Job id 1000 is shared with handleSharedFileIntent, so both paths feed the same work
        // queue.
        JobIntentService.enqueueWork(context, SharedFileService.class, 1000, intent);
    }
}
