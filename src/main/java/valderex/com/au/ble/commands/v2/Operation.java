/*
 * Maps each operation to its one-byte wire code, with fromCode providing the reverse lookup. Some
 * constants pass a second flag, but the constructor discards it, so every constant keeps only its
 * code.
 */
package valderex.com.au.ble.commands.v2;

public enum Operation {
    SUBSCRIBE_TO_GEH_DATA(0x00, false),
    SET_TIME(0x01, false),
    OPEN_GET_FILE(0x02),
    TRANSFER_GET_FILE(0x03),
    OPEN_PUT_FILE(0x04),
    CLOSE_PUT_FILE(0x05),
    GET_SETUP_TIME(0x06),
    GET_CRC(0x07),
    OPEN_GET_CHANGES(0x08),
    TRANSFER_GET_CHANGES(0x09),
    OPEN_PUT_CHANGES(0x0A),
    CLOSE_PUT_CHANGES(0x0B),
    USER_INFO(0x0C),
    CURRENT_RIDE_STATE(0x0D),
    DEVICE_PAIRING(0x0E),
    DELETE_FILE(0x0F),
    SYNC_STATUS(0x10, false),
    DASH_API_VERSION(0x11),
    LOOPBACK(0xFE),
    LONG_MESSAGE_FRAGMENT(0xFF, false);

    /**
     * This is the numeric code compared against incoming operation codes in fromCode.
     */
    public final int mCode;

    private Operation(int code) {
        mCode = code;
    }

    // The flag is accepted but not kept
    private Operation(int code, boolean hasResponse) {
        mCode = code;
    }

    /**
     * Linear scan over all constants; a code with no match, such as 0x12, returns null, so callers
     * must handle null.
     */
    public static Operation fromCode(int code) {
        for (Operation op : Operation.values()) {
            if (op.mCode == code) {
                return op;
            }
        }

        return null;
    }
}
