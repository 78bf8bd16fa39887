/*
 * Carries a crank length reply; the value is 0.0 when the request failed.
 */
package com.drabetec.ble.services.cps

data class CpsGetCrankLengthMessage(
    val crankLength: Double = 0.0
) : Message(OPERATION) {

    companion object {
        val OPERATION = Operation.GET_CRANK_LENGTH
    }
}
