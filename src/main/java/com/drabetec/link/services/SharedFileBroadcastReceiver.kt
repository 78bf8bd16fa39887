/*
 * Hands every received broadcast, unchanged, to SharedFileService's work queue so the copying runs
 * off the main thread.
 */
package com.drabetec.link.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SharedFileBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SharedFileService.enqueueWork(context, intent)
    }
}
