package com.drabetec.smartbike.settings

/**
 * Resistance is set from outside the app, so nothing is sent to the bike for this mode. name sits
 * in the body, like the other modes.
 */
class ExternalControlMode : ControlMode(ControlModeType.External) {
    /**
     * Every new instance starts as "External", and the name can be changed later.
     */
    var name: String = "External"
}
