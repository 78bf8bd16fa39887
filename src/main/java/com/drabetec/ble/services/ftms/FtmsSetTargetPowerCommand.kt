/*
 * Command wrapping a target power message for ControlPointCommand.
 */
package com.drabetec.ble.services.ftms

class FtmsSetTargetPowerCommand(target: Int) :
    ControlPointCommand(FtmsSetTargetPowerMessage(target))
