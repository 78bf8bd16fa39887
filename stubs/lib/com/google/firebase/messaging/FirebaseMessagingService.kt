// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which is not usable
// here; written from this project's callers. No network: messages come as intents to the service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Hands each start intent, one at a time on a background thread, to [onMessageReceived] (action
 * [ACTION_MESSAGING_EVENT]: string extra "from" is the sender, the other string extras are the data)
 * or to [onNewToken] (action [ACTION_NEW_TOKEN], string extra "token"); the service stops itself when
 * the last one is done.
 */
abstract class FirebaseMessagingService : Service() {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    open fun onMessageReceived(message: RemoteMessage) {
    }

    open fun onNewToken(token: String) {
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        executor.execute {
            try {
                dispatch(intent)
            } finally {
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    private fun dispatch(intent: Intent?) {
        val extras = intent?.extras ?: return
        when (intent.action) {
            ACTION_MESSAGING_EVENT -> {
                val data = HashMap<String, String>()
                for (key in extras.keySet()) {
                    // Every other string extra becomes data; Firebase's RemoteMessage also leaves
                    // out reserved keys such as those starting with "google.".
                    if (key != EXTRA_FROM) {
                        extras.getString(key)?.let { data[key] = it }
                    }
                }
                onMessageReceived(RemoteMessage(extras.getString(EXTRA_FROM), data))
            }
            ACTION_NEW_TOKEN -> extras.getString(EXTRA_TOKEN)?.let { onNewToken(it) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_FROM = "from"
        const val EXTRA_TOKEN = "token"
    }
}
