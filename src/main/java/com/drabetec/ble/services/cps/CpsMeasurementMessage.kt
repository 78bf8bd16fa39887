package com.drabetec.ble.services.cps

data class CpsMeasurementMessage(
    val command: Command,
    val flags: MeasurementFlags,
    val instantPower: Int,
    val balance: Double,
    val accumTorque: Double,
    val accumCrankRevs: Int,
    val lastCrankEventTime: Double
) : Message(CpsGetCrankLengthMessage.OPERATION) {

    enum class Command(val code: Int) {
        SUBSCRIBE(0x0),
        UNSUBSCRIBE(0x1),
        EVENT(0x2);

        companion object {
            private val map = values().associateBy(Command::code)
        }
    }

    /**
     * Decodes the low six bits of flags; each property is true only when its bit is set.
     */
    data class MeasurementFlags(
        val flags: Int
    ) {
        /**
         * Example: flags 0x21 sets balance (bit 0) and crankRev (bit 5); every other property is
         * false.
         */
        val balance = (flags and 1) > 0
        private val balanceRef = ((flags shr 1) and 1) > 0
        /**
         * Bit 2; bit 3, read just below, is kept private.
         */
        val accumTorque = ((flags shr 2) and 1) > 0
        private val accumTorqueSource = ((flags shr 3) and 1) > 0
        private val wheelRev = ((flags shr 4) and 1) > 0
        val crankRev = ((flags shr 5) and 1) > 0
    }

    companion object
}
