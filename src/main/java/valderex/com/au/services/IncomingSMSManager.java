/*
 * Receives SMS broadcasts, decodes them into SmsMessage objects and passes each sender and body to
 * GlobalService.onIncomingSMS, which relays them to connected devices. Nothing is sent while the
 * service is not running.
 */
package valderex.com.au.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class IncomingSMSManager extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GlobalService globalService = GlobalService.getInstance();
        if (globalService == null) return;

        String intentAction = intent.getAction();

        String.format("BroadcastReceiver - event=%s", intentAction);

        final SmsMessage[] messages;

        String action = intent.getAction();

        // Both text and data SMS are decoded. Any other action yields an empty array, so the loop
        // below does nothing.
        if (action != null
                && (action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                || action.equals(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION))) {
            {
                // received SMS from telephony provider
                messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            }
        } else {
            messages = new SmsMessage[0];
        }

        // The intent can carry several messages, one per PDU, so each one is forwarded separately.
        for (SmsMessage smsMessage : messages) {
            String sender = smsMessage.getDisplayOriginatingAddress();
            String msg = smsMessage.getMessageBody();
            String.format("Sender=%s Message=%s", sender, msg);

            // Re-read for each message because the service can stop while the loop runs.
            globalService = GlobalService.getInstance();
            // Senders of three characters or fewer are skipped, for example "123".
            if (globalService != null && sender != null && sender.length() > 3) {
                globalService.onIncomingSMS(context, sender, msg);
            }
        }
    }
}
