package com.drabetec.smartbike.settings

data class SimulationControlMode(
    var grade: Float = 0.0f,
    var windSpeed: Float = 0.0f,
) : ControlMode(ControlModeType.Simulation) {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it.
     */
    var name: String = "Simulation"
}
