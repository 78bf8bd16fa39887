/*
 * The four kinds of control mode a ControlMode reports.
 */
package com.drabetec.smartbike.settings

enum class ControlModeType {
	Simulation,
	Erg,
	Level,
	External
}
