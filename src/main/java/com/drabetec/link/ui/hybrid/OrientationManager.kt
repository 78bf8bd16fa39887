/*
 * Turns raw sensor angles into portrait/landscape switches with hysteresis and tells one listener
 * when the tracked orientation flips. A single shared instance is kept in the companion.
 */
package com.drabetec.link.ui.hybrid

import android.content.Context
import android.content.res.Configuration
import android.view.OrientationEventListener

class OrientationManager(
        val context: Context): OrientationEventListener(context) {

    companion object {
        var instance: OrientationManager? = null
    }

    /**
     * Last valid reading in degrees (0–359), compared with each new reading to detect a threshold
     * crossing.
     */
    private var previousAngle: Int = 0
    private var orientation: Int = 0

    var orientationChangeListener: OrientationChangeListener? = null

    override fun onOrientationChanged(orientation: Int) {
        // Flat-device readings are dropped without updating previousAngle.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return

        // orientation starts at 0, which is ORIENTATION_UNDEFINED. The first valid reading
        // therefore seeds it from the configuration and notifies the listener once.
        if (this.orientation == Configuration.ORIENTATION_UNDEFINED) {
            this.orientation = context.resources.configuration.orientation
            if (null != orientationChangeListener) orientationChangeListener!!.onOrientationChanged(this.orientation)
        }

        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Switches back to portrait when the angle crosses down through 10, or up through 350
            // from 271–349. For example, previous 20 and now 8 switches.
            if ( (this.previousAngle > 10 && orientation <= 10) ||
                (this.previousAngle < 350 && this.previousAngle > 270 && orientation >= 350)) {
                if (null != orientationChangeListener) orientationChangeListener!!.onOrientationChanged(Configuration.ORIENTATION_PORTRAIT)
                this.orientation = Configuration.ORIENTATION_PORTRAIT
            }
        }

        if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Switches to landscape when the angle crosses up through 90 while staying below 270,
            // or down through 280 while staying above 180. For example, 85 to 95 switches, but 95
            // back to 85 does not revert.
            if ( (this.previousAngle < 90 && orientation >= 90 && orientation < 270 ) ||
                (this.previousAngle > 280 && orientation <= 280 && orientation > 180 )) {
                if (null != orientationChangeListener) orientationChangeListener!!.onOrientationChanged(Configuration.ORIENTATION_LANDSCAPE)
                this.orientation = Configuration.ORIENTATION_LANDSCAPE
            }
        }

        this.previousAngle = orientation
    }

    // ---------------------------------------------------------
    // Interfaces
    // ---------------------------------------------------------

    interface OrientationChangeListener {
        fun onOrientationChanged(newOrientation: Int)
    }
}
