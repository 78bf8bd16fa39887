/*
 * Builds the three-byte outgoing sync status message: the operation code, then a status code, then
 * a sync type code, one byte each. The constructor encodes the bytes from its arguments and then
 * keeps the same two enums as fields, so the payload and the fields always agree.
 * Type.fromSyncType turns a SyncType into the wire type for callers.
 */
package valderex.com.au.ble.commands.v2.messages.operations.request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.ble.commands.v2.SyncType;
import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;

public class SyncStatusRequest extends DashV2Message implements DashV2Request {
    public static final Operation MY_OPERATION = Operation.SYNC_STATUS;
    public final Status mStatus;
    public final Type mType;

    public SyncStatusRequest(Status status, Type type) {
        super(MY_OPERATION, buildBytes(status, type));
        this.mStatus = status;
        this.mType = type;
    }

    private static byte[] buildBytes(Status status, Type type) {
        // One byte each for operation, status and type; since no value spans several bytes, the
        // little-endian order set below does not change the output. Example: STARTED with WORKOUTS
        // gives the operation byte, then 0, then 1.
        final int capacity = Byte.BYTES + Byte.BYTES + Byte.BYTES;
        ByteBuffer buf = ByteBuffer.allocate(capacity);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Each code is cast to byte, so only its low eight bits reach the wire.
        buf.put((byte) MY_OPERATION.mCode);
        buf.put((byte) status.mCode);
        buf.put((byte) type.mCode);
        return buf.array();
    }

    @Override
    public String toString() {
        return "SyncStatusRequest{" +
                "Status=" + mStatus +
                ", Type=" + mType +
                '}';
    }

    public enum Status {
        STARTED(0),
        FINISHED(1);

        public final int mCode;

        Status(int code) {
            this.mCode = code;
        }
    }

    public enum Type {
        ACTIVITIES(0),
        WORKOUTS(1),
        ROUTES(2),
        CONFIG(3),
        FILES(4),
        SHARED(5);

        public final int mCode;

        Type(int code) {
            this.mCode = code;
        }

        // maps by the position of the sync type within SyncType
        public static Type fromSyncType(SyncType syncType) {
            Type result = null;
            // Because the match is on ordinal and not on name, reordering SyncType's constants
            // changes which Type each one maps to.
            switch (syncType.ordinal()) {
                case 0:
                    result = ACTIVITIES;
                    break;
                case 1:
                    result = WORKOUTS;
                    break;
                case 2:
                    result = ROUTES;
                    break;
                case 3:
                    result = CONFIG;
                    break;
                case 4:
                    result = FILES;
                    break;
                case 5:
                    result = SHARED;
                    break;
            }
            // An ordinal outside 0 to 5 leaves result null, and the caller gets
            // IllegalArgumentException instead of a null Type.
            if (result != null) {
                return result;
            } else {
                throw new IllegalArgumentException("Unhandled type: " + syncType);
            }
        }
    }
}
