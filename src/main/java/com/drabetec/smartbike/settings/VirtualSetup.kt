/*
 * Describes one virtual bike setup: drivetrain, buttons, shifting options and equipment weight.
 * Only equipmentWeight is mutable, so any other change needs copy().
 */
package com.drabetec.smartbike.settings

data class VirtualSetup(
    val id: Long,
    val name: String,
    val drivetrain: Drivetrain,
    val buttons: Buttons,
    val dreamDriveBigStep: Int = 4,
    val gradeScalingFactor: Int = 100,
    val shiftFeedback: Boolean = true,
    var equipmentWeight: Float = 0.0f
)
