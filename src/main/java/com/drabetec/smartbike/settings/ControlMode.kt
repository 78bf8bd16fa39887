/*
 * Base for control modes, each tagged with a fixed ControlModeType.
 */
package com.drabetec.smartbike.settings

abstract class ControlMode(val type: ControlModeType)
