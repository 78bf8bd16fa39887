/*
 * Receives phone-state broadcasts and, when a call starts ringing, passes the caller's number to
 * GlobalService.onIncomingCall, which forwards it to connected devices. Events are dropped while
 * the service is not running.
 */
package valderex.com.au.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class IncomingCallManager extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GlobalService globalService = GlobalService.getInstance();
        // Checked first so broadcasts arriving before the service starts or after it stops are
        // ignored.
        if (globalService == null) return;

        String intentAction = intent.getAction();
        String.format("BroadcastReceiver - event=%s", intentAction);

        if (intentAction.equals("android.intent.action.PHONE_STATE")) {
            String state = null;
            if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            } else {
                // no call state supplied
                return;
            }

            // found call state info!
            Bundle b = intent.getExtras();
            // Only the ringing state forwards anything; off-hook and idle are ignored.
            if (b != null && state != null && state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                String msg = b.getString("incoming_number");

                // Fetched again because the service may have stopped since the first check.
                globalService = GlobalService.getInstance();
                // Numbers of three characters or fewer are skipped: "123" is ignored while "1234"
                // is sent.
                if (globalService != null && msg != null && msg.length() > 3) {
                    globalService.onIncomingCall(context, msg);
                }
            }
        }
    }
}
