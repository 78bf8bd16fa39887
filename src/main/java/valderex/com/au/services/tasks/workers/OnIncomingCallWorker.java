/*
 * Shows an incoming call or SMS on the dash after looking up the sender in the phone's contacts
 * and applying the user's notification settings. The contact lookup runs first and yields a
 * display name plus known and starred flags. Four settings are then checked in turn, and any
 * failing filter ends the run without a toast. Every path returns true.
 */
package valderex.com.au.services.tasks.workers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.utils.GlobalConfig;

/*
* Shows an incoming call or SMS on the dash, depending on the notification settings.
* A null message means the notification is for a call.
*/
public class OnIncomingCallWorker extends AbstractDashWorker {
    public final DashIO dashio;
    public final String callerId;
    public final String message;
    /**
     * True when no message was given; this picks both the setting that applies and the toast that
     * is used.
     */
    public final boolean isCall;

    public OnIncomingCallWorker(DashIO dashio, String callerId, String message) {
        this.isCall = (message == null);
        this.dashio = dashio;
        this.callerId = callerId;
        this.message = message;
    }

    @Override
    public DashIO getDashIO() {
        return dashio;
    }

    @Override
    public boolean run(Context context, DeviceState state) {
        boolean isKnownContact = false;
        boolean isStarredContact = false;
        // Falls back to the raw caller id when no contact matches.
        String name = callerId;

        ContentResolver resolver = context.getContentResolver();
        Uri uri1 = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(callerId));
        String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.STARRED};
        // A null cursor keeps the defaults: unknown, unstarred, and the name equal to callerId.
        Cursor cursor = resolver.query(uri1, projection, null, null, null);
        if (cursor != null) {
            try {
                // If several contacts match, the last row's name and starred flag win. Starred is
                // true only when the column reads the string 1.
                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor.getColumnIndexOrThrow(
                            ContactsContract.PhoneLookup.DISPLAY_NAME));
                    isStarredContact = cursor.getString(cursor.getColumnIndexOrThrow(
                            ContactsContract.PhoneLookup.STARRED)).equals("1");
                    isKnownContact = true;
                }
            } finally {
                cursor.close();
            }
        }

        // Check the notification settings
        boolean showSms = GlobalConfig.SettingsKey.SHOW_INCOMING_SMS_BOOL.getBool(context);
        if (!isCall && !showSms) {
            return true;
        }

        boolean showCall = GlobalConfig.SettingsKey.SHOW_INCOMING_CALLS_BOOL.getBool(context);
        if (isCall && !showCall) {
            return true;
        }

        boolean showOnlyKnownContacts = GlobalConfig.SettingsKey.SHOW_CALLS_ONLY_KNOWN_CONTACTS_BOOL.getBool(context);
        // The known and starred filters apply to SMS as well as calls.
        if (showOnlyKnownContacts && !isKnownContact) {
            return true;
        }

        boolean showOnlyStarredContacts = GlobalConfig.SettingsKey.SHOW_CALLS_ONLY_STARRED_CONTACTS_BOOL.getBool(context);
        if (showOnlyStarredContacts && !isStarredContact) {
            return true;
        }

        if (isCall) {
            // Calls pass only the name, while SMS pass the name together with the message text.
            dashio.showToast(DashIO.DashNotificationId.INCOMING_CALL, null, name);
        } else {
            dashio.showToast(DashIO.DashNotificationId.SMS_RECEIVED, name, message);
        }

        return true;
    }
}
