package com.drabetec.smartbike.ble.messages

/**
 * Function assigned to one of the bike's buttons, sent as its value byte.
 */
enum class Button(val value: Int) {
    /**
     * UNDEFINED is the only value, so valueOf accepts 0 and throws for any other number.
     */
    UNDEFINED(0);

    companion object {
        private val map = values().associateBy(Button::value)
        /**
         * Unknown values throw IllegalArgumentException rather than returning null.
         */
        fun valueOf(value: Int) = map[value]
                ?: throw IllegalArgumentException("Bad value: $value")
    }
}
