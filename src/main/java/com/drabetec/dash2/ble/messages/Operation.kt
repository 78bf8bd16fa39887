package com.drabetec.dash2.ble.messages

enum class Operation(val code: Int) {
    SUBSCRIBE_TO_EVENTS(0),
    SET_TIME(1),
    OPEN_GET_FILE(2),
    TRANSFER_GET_FILE(3),
    OPEN_PUT_FILE(4),
    CLOSE_PUT_FILE(5),
    GET_SETUP_TIME(6),
    GET_FILE_INFO(7),
    OPEN_GET_CHANGES(8),
    TRANSFER_GET_CHANGES(9),
    OPEN_PUT_CHANGES(10),
    CLOSE_PUT_CHANGES(11),
    USER_ID(12),
    RIDE_STATE(13),
    PAIRING(14),
    DELETE_FILE(15),
    SYNC_STATUS(16),
    API_VERSION(17),
    COPY_FILE(18),
    CONCAT_FILE(19),
    NONE(253),
    LOOPBACK(254),
    /**
     * Marks a fragment of a long message; the real operation travels inside the fragment header.
     */
    LONG_MESSAGE_FRAGMENT(255);

    companion object {
        /**
         * Decodes a received operation byte; any code not listed throws instead of mapping to
         * NONE.
         */
        fun valueOf(code: Int): Operation =
            map[code] ?: throw IllegalArgumentException("Bad code: $code")

        val map = values().associateBy(Operation::code)
    }
}
