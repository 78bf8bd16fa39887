/*
 * Base for Dash commands written to one service and control characteristic. Each subclass builds a
 * byte payload and keeps the op code it expects back in a status reply. Long payloads are split
 * with frame. Replies are matched with isStatusMessage, and StatusCode maps status numbers to
 * text.
 */
package com.drabetec.dash1.ble.commands.v1;

import com.drabetec.dash1.ble.BleDeviceControl;
import com.drabetec.dash1.ble.BleDeviceControlDashV1;
import com.drabetec.dash1.ble.commands.AbstractBleCommand_Dash;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valderex.com.au.utils.ArrayUtils;

public abstract class AbstractBleCommand_Dash_V1<T> extends AbstractBleCommand_Dash<T> {
    /**
     * Op code expected in byte 3 of a status reply; subclasses compare it with a signed byte, so
     * only codes 0 to 127 can match.
     */
    public final int opCode;


    /**
     * Passes a size of 20 to ArrayUtils.frame; callers give element 0 to the constructor and queue
     * the later elements as data blobs.
     */
    public static final byte[][] frame(byte[] payload) {
        return ArrayUtils.frame(payload, 20);
    }

    /**
     * Matches a static field of this class whose name contains DASH_BLE_OP and whose value equals
     * i boxed as an Integer, giving "i:NAME"; with no match, e.g. 7, it gives "7", and fields
     * whose read throws are skipped.
     */
    public static String getOpByName(int i) {
        for (Field f : AbstractBleCommand_Dash_V1.class.getDeclaredFields()) {
            try {
                if (f.getName().contains("DASH_BLE_OP") && Modifier.isStatic(f.getModifiers())
                        && f.get(null).equals(i)) {
                    return i + ":" + f.getName();
                }
            } catch (Exception e) {
            }
        }
        return i + "";
    }

    public AbstractBleCommand_Dash_V1(byte[] payload, int opCode) {
        super(BleDeviceControl.DASH_1_SERVICE_UUID, BleDeviceControlDashV1.DASH_1_CONTROL_CHARACTERISTIC_UUID, payload, false, true);
        this.opCode = opCode;
    }


    public enum StatusCode {
        SUCCESS(0, "Success"),
        SVC_HANDLER_MISSING(1, "SVC handler is missing."),
        SOFT_DEVICE_NOT_ENABLED(2, "SoftDevice has not been enabled."),
        INTERNAL_ERROR(3, "Internal error....very bad."),
        NO_MEMORY(4, "No memory for operation."),
        NOT_FOUND(5, "Not found."),
        NOT_SUPPORTED(6, "Operation not supported."),
        INVALID_PARAMETER(7, "Invalid parameter."),
        INVALID_STATE(8, "Invalid state, operation disallowed in this state"),
        INVALID_LENGTH(9, "Invalid length."),
        INVALID_FLAGS(10, "Invalid flags."),
        INVALID_DATA(11, "Invalid data."),
        INVALID_DATA_SIZE(12, "Invalid data size."),
        TIMEOUT(13, "Operation timed out."),
        NULL(14, "Null pointer."),
        FORBIDDEN(15, "Forbidden operation."),
        INVALID_ADDRESS(16, "Bad memory Address."),
        BUSY(17, "Busy"),
        CONNECTION_COUNT(18, "Maximum connection count exceeded."),
        RESOURCES(19, "Not enough resources for operation."),
        INVALID_LICENSE_KEY(64, "Invalid license key");

        public final int mCode;
        public final String mDebugMessage;

        private StatusCode(final int code, final String debugMessage) {
            mCode = code;
            mDebugMessage = debugMessage;
        }

        /**
         * Linear search; a code with no constant, such as 20, yields null, so check before calling
         * getDebugMessage.
         */
        public static StatusCode fromCode(int code) {
            for (StatusCode s : StatusCode.values()) {
                if (s.getCode() == code)
                    return s;
            }
            return null;
        }

        public int getCode() {
            return mCode;
        }

        public String getDebugMessage() {
            return mDebugMessage;
        }
    }

    public static boolean isStatusMessage(byte[] message) {
        // The length test runs first, so shorter frames are rejected before any index is read;
        // callers then treat byte 3 as the op code and byte 4 as the status.
        return (message.length == 5 && ((message[0] == 1) && (message[1] == 3) && (message[2] == 6)));
    }

}
