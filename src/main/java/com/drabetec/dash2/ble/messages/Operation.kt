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
    // Incoming packets reuse the code of the request they answer. These come after the requests,
    // so valueOf (the last entry of a code wins) decodes a received code to its incoming name.
    BIKE_IRESURRECTED(0),
    MSG_ACKNOWLEDGED(1),
    OPEN_GET_FILE_RESPONSE(2),
    TRANSFER_GET_FILE_RESPONSE(3),
    OPEN_PUT_FILE_RESPONSE(4),
    CLOSE_PUT_FILE_RESPONSE(5),
    GET_SETUP_TIME_RESPONSE(6),
    GET_FILE_INFO_RESPONSE(7),
    OPEN_GET_CHANGES_RESPONSE(8),
    TRANSFER_GET_CHANGES_RESPONSE(9),
    OPEN_PUT_CHANGES_RESPONSE(10),
    CLOSE_PUT_CHANGES_RESPONSE(11),
    REQUEST_USER_ID(12),
    REQUEST_RIDE_ACTION(13),
    REQUEST_PAIR_STATUS(14),
    REQUEST_DELETE_FILE(15),
    GET_BIKE_ID_RESPONSE(16),
    GET_API_VERSION_RESPONSE(17),
    REQUEST_FILE_COPY(18),
    REQUEST_FILE_CONCATENATION_RESPONSE(19),
    LONG_MESSAGE_END_RESPONSE(253),
    BIKE_REUP_EVENT(254),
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
