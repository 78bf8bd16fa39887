/*
 * Stores the target power setting for Erg control, tagged with ControlModeType.Erg.
 */
package com.drabetec.smartbike.settings

data class ErgControlMode(
    var targetPower: Int = 0
) : ControlMode(ControlModeType.Erg) {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it.
     */
    var name: String = "Erg"
}
