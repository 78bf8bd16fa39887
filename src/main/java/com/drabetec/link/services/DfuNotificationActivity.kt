/*
 * Target of the DFU notification: when it is the task root, with no other activity of the app
 * below it, it relaunches the app through SplashPageActivity and passes on the same extras. In
 * both cases it finishes itself at once.
 */
package com.drabetec.link.services

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.drabetec.link.ui.hybrid.SplashPageActivity

class DfuNotificationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(isTaskRoot) {
            // Start the loader activity
            val intent = Intent(this, SplashPageActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val extras = this.intent.extras
            if (extras != null) {
                intent.putExtras(extras)
            }
            startActivity(intent)
        }
        finish()
    }
}
