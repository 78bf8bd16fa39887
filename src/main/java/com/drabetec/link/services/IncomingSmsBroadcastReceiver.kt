/*
 * Forwards each received SMS to GlobalService.processIncoming with its sender and body; nothing
 * happens while GlobalService has no instance.
 */
package com.drabetec.link.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log
import com.drabetec.utils.TAG

class IncomingSmsBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (GlobalService.instance == null) {
            Log.w(TAG, "Global service not running. Ignoring sms message")
            return
        }

        Log.d(TAG, "BroadcastReceiver - event=" + intent.action)
        // Text and data SMS actions are both decoded from the intent's PDUs. Any other action
        // gives an empty array, so the loop does nothing.
        val smsMessages: Array<SmsMessage> = when (intent.action) {
            Telephony.Sms.Intents.SMS_RECEIVED_ACTION,
            Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION -> {
                Telephony.Sms.Intents.getMessagesFromIntent(intent)
            }
            else -> { arrayOf() }
        }

        // A long message can arrive as several parts, and each part is forwarded as a separate
        // notice.
        for(m in smsMessages) {
            val senderNumber = m.displayOriginatingAddress
            val messageBody = m.messageBody
            Log.d(TAG, String.format("Sender=%s Message=%s", senderNumber, messageBody))
            // Senders of three characters or fewer are skipped, the same rule the call receiver
            // uses.
            if (senderNumber != null && senderNumber.length > 3) {
                // Send incoming SMS notice
                val instance = GlobalService.instance!!
                instance.processIncoming(context, senderNumber, messageBody, false)
            }
        }
    }
}
