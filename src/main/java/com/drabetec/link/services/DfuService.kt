/*
 * Nordic DFU service whose notification opens DfuNotificationActivity, with the library's debug
 * mode turned off.
 */
package com.drabetec.link.services

import android.app.Activity

import no.nordicsemi.android.dfu.DfuBaseService

class DfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> = DfuNotificationActivity::class.java
    override fun isDebug(): Boolean {
        return false
    }
}
