/*
 * Lists kinds of device data that can change, each with a one-byte code; ALL has code 0x00 while
 * the rest run 0x01 to 0x15 in declaration order.
 */
package valderex.com.au.ble.commands.v2;

public enum ChangesType {
    ACTIVITY(0x01),
    ANT_SENSOR(0x02),
    BLE_SENSOR(0x03),
    COURSE(0x04),
    COURSE_USB(0x05),
    COURSE_CALENDAR(0x06),
    COURSE_FAVOURITE(0x07),
    DEVICE_SETTING(0x08),
    MAP_SETTING(0x09),
    NOTIFICATION_SETTING(0x0a),
    PROFILE(0x0b),
    TITLE_SET(0x0c),
    UNIT_SETTING(0x0d),
    USER(0x0e),
    USER_THRESHOLD_HEART_RATE(0x0f),
    USER_THRESHOLD_POWER_SETTING(0x10),
    WORKOUT(0x11),
    WORKOUT_USB(0x12),
    WORKOUT_CALENDAR(0x13),
    WORKOUT_FAVOURITE(0x14),
    WORKOUT_PRESET(0x15),
    ALL(0x00);

    /**
     * Use mCode, not ordinal(): ALL is declared last, so its ordinal is 21 though its code is 0.
     */
    public final int mCode;
    ChangesType(final int code) {
        mCode = code;
    }
}
