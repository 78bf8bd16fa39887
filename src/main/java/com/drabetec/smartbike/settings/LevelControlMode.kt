/*
 * Stores the resistance level setting for Level control, tagged with ControlModeType.Level.
 */
package com.drabetec.smartbike.settings

data class LevelControlMode(
    var level: Int = 0
) : ControlMode(ControlModeType.Level) {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it.
     */
    var name: String = "Level"
}
