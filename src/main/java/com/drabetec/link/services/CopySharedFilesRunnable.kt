/*
 * Shows a long toast saying a shared file is scheduled for sync, formatting its name into a
 * language string from GlobalService; SharedFileService posts one of these per file.
 */
package com.drabetec.link.services

import android.content.Context
import android.text.TextUtils
import android.widget.Toast

class CopySharedFilesRunnable(private val filename: String, private val context: Context) : Runnable {
    override fun run() {
        val instance = GlobalService.instance!!
        val msg = instance.getLanguageString(GlobalService.LanguageStringKey.scheduled_for_sync)
        // No toast is shown when the language string is null or empty.
        if (!TextUtils.isEmpty(msg)) {
            val format = String.format(msg!!, filename)
            val toast = Toast.makeText(context.applicationContext, format, Toast.LENGTH_LONG)
            toast.show()
        }
    }
}
