/*
 * Carries the outcome of an enhanced offset compensation request, with left and right offsets that
 * default to 0.
 */
package com.drabetec.ble.services.cps

data class CpsEnhancedOffsetMessage(
    val result: ControlPointResponse = ControlPointResponse.SUCCESS,
    val leftOffset: Int = 0,
    val rightOffset: Int = 0,
) : Message(OPERATION) {

    companion object {
        val OPERATION = Operation.START_ENHANCED_OFFSET_COMPENSATION
    }
}
