/*
 * Forwards an incoming call or SMS to a connected Dash head unit as a toast. It first resolves the
 * caller against the phone's contacts, then applies the user's settings for SMS, calls, known
 * contacts and starred contacts. It sends the toast only if every filter passes.
 */
package com.drabetec.link.cloud.workers

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

import com.drabetec.dash1.Dash1DeviceControl
import com.drabetec.dash1.ble.commands.DashIO
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.device.DeviceState
import com.drabetec.link.tasks.tasks.workers.cloud.AbstractCloudWorker

import java.util.concurrent.atomic.AtomicBoolean

import com.drabetec.utils.TAG
import com.drabetec.utils.getBool

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import valderex.com.au.utils.GlobalConfig

class OnIncomingCallWorker(val deviceControl: DeviceControl?,
                           val callerId: String?,
                           val message: String?,
                           val isCall: Boolean):
        AbstractCloudWorker() {

    var cancelled = AtomicBoolean(false)

    override fun cancel() {
        cancelled.set(true)
    }
    /**
     * Returns true on every path, including when a filter suppresses the notification.
     */
    override fun run(context: Context, state: DeviceState): Boolean {
        if(isCall) TAG else TAG
        var showContact = false
        var isFavorite = false
        // Falls back to the raw callerId when no contact matches.
        var callerName = callerId
        // The contact lookup runs before any settings check, so it happens even for notifications
        // that are later suppressed.
        val cursor = context.contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callerId)),
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.STARRED), null, null, null)
        cursor?.use {
            // When several contacts match, the last row's name and starred flag win.
            while(it.moveToNext()) {
                callerName = it.getString(it.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME))
                // STARRED is read as a string and counts only when it equals "1".
                isFavorite = it.getString(it.getColumnIndexOrThrow(ContactsContract.PhoneLookup.STARRED)) == "1"
                showContact = true
            }
        }

        val showIncomingSms = context.getBool(GlobalConfig.SettingsKey.SHOW_INCOMING_SMS_BOOL)
        if(!isCall && !showIncomingSms) {
            TAG
            return true
        }

        val showIncomingCall = context.getBool(GlobalConfig.SettingsKey.SHOW_INCOMING_CALLS_BOOL)
        if(isCall && !showIncomingCall) {
            TAG
            return true
        }

        // This filter applies to SMS as well as calls, and rejects any sender with no matching
        // contact.
        val showOnlyKnownContacts = context.getBool(GlobalConfig.SettingsKey.SHOW_CALLS_ONLY_KNOWN_CONTACTS_BOOL)
        if(showOnlyKnownContacts) {
            if(!showContact) {
                TAG
                return true
            }
        }

        // isFavorite can only be true after a contact match, so this setting also drops unknown
        // senders.
        val showOnlyStarredContacts = context.getBool(GlobalConfig.SettingsKey.SHOW_CALLS_ONLY_STARRED_CONTACTS_BOOL)
        if(showOnlyStarredContacts) {
            if(!isFavorite) {
                TAG
                return true
            }
        }

        // Controls of any other type, including null, get no toast.
        if(deviceControl is Dash1DeviceControl) {
            if(isCall) {
                // On Dash1 the toast is sent on the calling thread before run returns.
                deviceControl.dashio.showToast(DashIO.DashNotificationId.INCOMING_CALL, null, callerName)
            } else {
                deviceControl.dashio.showToast(DashIO.DashNotificationId.SMS_RECEIVED, callerName, message)
            }
        } else if(deviceControl is Dash2DeviceControl) {
            // On Dash2 the toast is sent on the IO dispatcher, so run returns true before the send
            // completes.
            GlobalScope.launch(Dispatchers.IO) {
                if (isCall) {
                    deviceControl.showToast(Dash2DeviceControl.DashNotificationId.INCOMING_CALL, "", callerName)
                } else {
                    // Dash2 takes the message before the caller name, which is the reverse of the
                    // Dash1 call. A null message becomes "".
                    deviceControl.showToast(Dash2DeviceControl.DashNotificationId.SMS_RECEIVED, message ?: "", callerName)
                }
            }
        }
        return true
    }
}
