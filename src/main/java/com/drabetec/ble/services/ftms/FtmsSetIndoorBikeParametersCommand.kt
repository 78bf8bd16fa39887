/*
 * Command that builds an indoor bike parameters message and passes it to ControlPointCommand.
 */
package com.drabetec.ble.services.ftms

class FtmsSetIndoorBikeParametersCommand(
    windSpeed: Int = 0,
    grade: Float = 0f,
    crr: Int = 0,
    cw: Int = 0
) : ControlPointCommand(
    FtmsSetIndoorBikeParametersMessage(
        windSpeed, grade, crr, cw
    )
)
