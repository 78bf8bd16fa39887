/*
 * Command wrapping a resistance level message for ControlPointCommand.
 */
package com.drabetec.ble.services.ftms

class FtmsSetResistanceLevelCommand(target: Int) :
    ControlPointCommand(FtmsSetResistanceLevelMessage(target))
