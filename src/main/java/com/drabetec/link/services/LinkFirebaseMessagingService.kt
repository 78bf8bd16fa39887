/*
 * Handles Firebase Cloud Messaging for the app. A config message from the expected sender makes
 * each Dash1 and Dash2 device control reschedule its tasks. A new token is saved in shared
 * preferences and registered with the TPClient server, after any previous token has been
 * deregistered. registerStoredToken re-reads the saved token, so a registration that failed can be
 * repeated later.
 */
package com.drabetec.link.services

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import com.drabetec.utils.TAG
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.drabetec.dash1.Dash1DeviceControl
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.link.device.DeviceManager

import java.lang.reflect.Type

import valderex.com.au.api.TPClient

class LinkFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if (GlobalService.instance == null) {
            return
        }
        Log.i(TAG, "Incoming message " + message.data)
        // Only data messages from this fixed sender whose message field is "config" act; all
        // others are only logged.
        if(message.from == "YOUR_FCM_SENDER_ID" && message.data["message"] == "config") {
            // Controls of any other type are skipped, and both branches pass the same six flags.
            for(control in DeviceManager.getInstance().deviceControls()) {
                if(control is Dash1DeviceControl) {
                    val device = control.device!!
                    // A device can mute pushes until an epoch time in milliseconds. With
                    // ignorePushNotificationsUntil set to now plus 60000, config pushes in the
                    // next minute are dropped for that device only.
                    val ignore = System.currentTimeMillis() < device.ignorePushNotificationsUntil
                    if(!ignore) {
                        control.dashio.taskScheduler.rescheduleAll(applicationContext, true, false, true, true, true, false)
                    }
                } else if(control is Dash2DeviceControl) {
                    val device = control.device!!
                    val ignore = System.currentTimeMillis() < device.ignorePushNotificationsUntil
                    if(!ignore) {
                        control.taskScheduler.scheduleAll(applicationContext, true, false, true, true, true, false)
                    }
                }
            }
        }
    }

    override fun onNewToken(refreshedToken: String) {
        Log.d(TAG, "Refreshed GCM token")
        val settings = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // Unregister old token
        val oldToken = settings.getString("PREF_GCM_TOKEN", null)
        // Deregistration is tried only when an earlier token exists and TPClient is ready; its
        // outcome never stops the new token from being stored.
        if(oldToken != null) {
            val type: Type = UnregisterOldPushTokenType().type
            if(TPClient.SINGLETON.ready()) {
                try {
                    val response = TPClient.SINGLETON.doGet<Boolean>(type, String.format("/rest/users/push/deregister/stages-android/%s", oldToken))
                    if (response.code == 200 && response.result != null) {
                        response.result as Boolean
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to deregister push token", e)
                }
            }
        }

        // Register new token
        val updater = settings.edit()
        updater.putString("PREF_GCM_TOKEN", refreshedToken)
        // commit writes synchronously, so the new token is saved before the network registration,
        // and registerStoredToken can retry with it if that fails.
        updater.commit()

        registerPushToken(refreshedToken)
    }

    companion object {
        /**
         * Returns the server's boolean, or false when TPClient is not ready, the reply is not 200,
         * the result is null or the call throws.
         */
        fun registerPushToken(token: String): Boolean {
            if(!TPClient.SINGLETON.ready()) {
                return false
            }
            val type: Type = RegisterPushTokenType().type
            try {
                val response = TPClient.SINGLETON.doGet<Boolean>(type, String.format("/rest/users/push/register/stages-android/%s", token))
                if (response.code == 200 && response.result != null) {
                    return response.result as Boolean
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register push token", e)
            }
            return false
        }

        fun registerStoredToken(context:Context) : Boolean {
            try {
                val settings = PreferenceManager.getDefaultSharedPreferences(context)
                val token = settings.getString("PREF_GCM_TOKEN", null)
                // The return inside also leaves registerStoredToken itself; with no stored token
                // it falls through to false.
                token?.also {
                    return registerPushToken(token)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected exception", e)
            }
            return false
        }
    }
}
