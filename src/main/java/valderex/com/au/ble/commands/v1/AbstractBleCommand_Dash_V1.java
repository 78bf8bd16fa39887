/*
 * Base for the version-1 dash commands: each subclass passes its first request frame and its op
 * code here, so every command targets the same service and control characteristic. Static helpers
 * split a payload into frames, name an op by reflection, and recognise the five-byte status reply.
 * Subclasses then match that reply against their own op code. StatusCode pairs numeric codes with
 * debug text.
 */
package valderex.com.au.ble.commands.v1;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valderex.com.au.ble.BleDeviceControl;
import valderex.com.au.ble.BleDeviceControlDashV1;
import valderex.com.au.ble.commands.AbstractBleCommand_Dash;
import valderex.com.au.utils.ArrayUtils;

public abstract class AbstractBleCommand_Dash_V1<T> extends AbstractBleCommand_Dash<T> {
    /**
     * The op this command sends; status replies carry the op they answer in byte 3, and subclasses
     * compare that byte with this value.
     */
    public final int opCode;

    public AbstractBleCommand_Dash_V1(byte[] data, int opCode) {
        super(BleDeviceControl.DASH_1_SERVICE_UUID, BleDeviceControlDashV1.DASH_1_CONTROL_CHARACTERISTIC_UUID, data, false, true);
        this.opCode = opCode;
    }

    public enum StatusCode {
        SUCCESS(0x00, "Success"),
        SVC_HANDLER_MISSING(0x01, "SVC handler is missing."),
        SOFT_DEVICE_NOT_ENABLED(0x02, "SoftDevice has not been enabled."),
        INTERNAL_ERROR(0x03, "Internal error....very bad."),
        NO_MEMORY(0x04, "No memory for operation."),
        NOT_FOUND(0x05, "Not found."),
        NOT_SUPPORTED(0x06, "Operation not supported."),
        INVALID_PARAMETER(0x07, "Invalid parameter."),
        INVALID_STATE(0x08, "Invalid state, operation disallowed in this state"),
        INVALID_LENGTH(0x09, "Invalid length."),
        INVALID_FLAGS(0x0A, "Invalid flags."),
        INVALID_DATA(0x0B, "Invalid data."),
        INVALID_DATA_SIZE(0x0C, "Invalid data size."),
        TIMEOUT(0x0D, "Operation timed out."),
        NULL(0x0E, "Null pointer."),
        FORBIDDEN(0x0F, "Forbidden operation."),
        INVALID_ADDRESS(0x10, "Bad memory Address."),
        BUSY(0x11, "Busy"),
        CONNECTION_COUNT(0x12, "Maximum connection count exceeded."),
        RESOURCES(0x13, "Not enough resources for operation."),
        INVALID_LICENSE_KEY(0x40, "Invalid license key");

        public final int mCode;
        public final String mDebugMessage;

        StatusCode(int code, String debugMessage) {
            mCode = code;
            mDebugMessage = debugMessage;
        }
    }

    /**
     * Passes 20 as the frame size to ArrayUtils.frame; callers send element 0 as the command and
     * queue the remaining frames as data blobs.
     */
    public static byte[][] frame(byte[] data) {
        return ArrayUtils.frame(data, 20);
    }

    /**
     * Scans this class's declared static fields whose names contain DASH_BLE_OP and returns
     * "op:NAME" for the first whose Integer value equals op. Fields that fail the cast or read are
     * skipped, and with no match the bare number is returned, so 2 gives "2".
     */
    public static String getOpByName(int op) {
        for (Field f : AbstractBleCommand_Dash_V1.class.getDeclaredFields()) {
            try {
                if (f.getName().contains("DASH_BLE_OP") && Modifier.isStatic(f.getModifiers())) {
                    if ((Integer)f.get(null) == op) {
                        return op + ":" + f.getName();
                    }
                }
            } catch (Exception ignored) {}
        }
        return "" + op;
    }


    /**
     * A status reply is exactly 01 03 06, then the op it answers, then the status byte.
     */
    public static boolean isStatusMessage(byte[] value) {
        // 6 is the status op code
        return value.length == 5 && value[0] == 1 && value[1] == 3 && value[2] == 6;
    }
}
