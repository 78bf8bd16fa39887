/*
 * Turns a ringing phone call into an incoming notice sent through GlobalService.processIncoming,
 * and drops broadcasts while GlobalService has no instance.
 */
package com.drabetec.link.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import com.drabetec.utils.TAG

class IncomingCallBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (GlobalService.instance == null) {
            return
        }
        val action = intent.action
        Log.d(TAG, String.format("BroadcastReceiver - event=%s", action))

        // Only phone-state broadcasts are handled; any other action is logged and ignored.
        if(action == "android.intent.action.PHONE_STATE") {
            val callState = if(intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                intent.getStringExtra(TelephonyManager.EXTRA_STATE)
            } else {
                null
            }
            val b = intent.extras
            if(b != null) {
                if(callState != null) {
                    if(callState == TelephonyManager.EXTRA_STATE_RINGING) {
                        // The number extra may be missing, and then no notice is sent.
                        val senderNumber: String? = b.getString("incoming_number")
                        // Numbers of three characters or fewer are skipped, so "123" is dropped
                        // and "1234" passes.
                        if(senderNumber != null && senderNumber.length > 3) {
                            // Send incoming call notice
                            val instance = GlobalService.instance!!
                            // A call has no message body, so an empty string is passed, and the
                            // last argument is true where the SMS receiver passes false.
                            instance.processIncoming(context, senderNumber, "", true)
                        }
                    }
                }
            }
        }
    }
}
