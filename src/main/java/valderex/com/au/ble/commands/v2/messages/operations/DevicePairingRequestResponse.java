/*
 * Represents a device-pairing operation message laid out as the pairing opcode, one op-type byte,
 * the phone name in UTF-8, and a terminating zero byte. The parsing constructor walks these in
 * order and fails on a short name read or a missing terminator. The building constructor writes
 * the same layout through encode. OpType maps the op-type byte to named pairing and unpairing
 * states.
 */
package valderex.com.au.ble.commands.v2.messages.operations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valderex.com.au.ble.commands.v2.Operation;
import valderex.com.au.utils.ArrayUtils;

public abstract class DevicePairingRequestResponse extends DashV2Message {
    public static final Operation MY_OPERATION = Operation.DEVICE_PAIRING;

    public OpType mOpType;
    public int mOpTypeCode;
    public String mPhoneName;

    public DevicePairingRequestResponse(byte[] data) {
        super(MY_OPERATION, data);
        // The opcode, op-type and terminator make three bytes, so three is the minimum and gives
        // an empty name.
        if (data.length < 3) {
            throw new IllegalArgumentException("Not enough data for pairing message: " + ArrayUtils.toHexString(data));
        }
        // The stream starts at index 1, past the opcode that DashV2Message has already checked.
        ByteArrayInputStream in = new ByteArrayInputStream(data, 1, data.length);
        try {
            mOpTypeCode = in.read();
            OpType opType = null;
            for (OpType o : OpType.values()) {
                if (o.mCode == mOpTypeCode) {
                    opType = o;
                    break;
                }
            }
            // An op-type code with no matching OpType leaves mOpType null; toString then prints
            // the raw code instead.
            mOpType = opType;
            // Every byte but the final one is the name: for [op, 0x00, 'A', 'B', 0x00], available
            // is 3 after the op-type read, so the name is the 2 bytes "AB".
            byte[] nameBytes = new byte[in.available() - 1];
            int nRead = in.read(nameBytes);
            // The name is decoded before the length check, so the error below can include it.
            mPhoneName = new String(nameBytes, STRING_ENCODING);
            if (nRead != nameBytes.length) {
                throw new IllegalArgumentException("Not enough data for phone name: " + ArrayUtils.toHexString(data)
                        + ":" + mPhoneName);
            }
            int nullTermination = in.read();
            if (nullTermination != 0) {
                throw new IllegalArgumentException("Phone name string is not null terminated: " + nullTermination);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not decode " + ArrayUtils.toHexString(data), e);
        }
    }

    @Override
    public String toString() {
        String op = mOpType == null ? "Unknown:" + mOpTypeCode : mOpType.toString();
        return "DevicePairingRequestResponse{" +
                "OpType=" + op +
                ", PhoneName='" + mPhoneName + '\'' +
                '}';
    }

    public DevicePairingRequestResponse(OpType opType, String phoneName) throws IOException {
        super(MY_OPERATION, encode(opType, phoneName));
        mOpTypeCode = opType.mCode;
        mOpType = opType;
        mPhoneName = phoneName;
    }

    private static byte[] encode(OpType opType, String name) {
        byte[] nameBytes = name.getBytes(STRING_ENCODING);
        try {
            // The capacity counts the opcode, the op-type byte and the terminator plus the name
            // bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream(2 + 1 + nameBytes.length);
            out.write(MY_OPERATION.mCode);
            out.write(opType.mCode);
            out.write(nameBytes);
            out.write(0);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not encode '" + name + "': " + ArrayUtils.toHexString(nameBytes), e);
        }
    }

    public enum OpType {
        PERFORM_PAIRING(0),
        PAIRING_INITIATED(1),
        PAIRING_FAILED_DEVICE_LIST_FULL(2),
        PAIRING_FAILED_INTERNAL_ERROR(3),
        PERFORM_UNPAIRING_FORGET_PHONE(4),
        UNBONDING_INITIATED(5),
        NOT_BONDED_TO_THIS_DEVICE(6),
        ;

        public final int mCode;

        OpType(int code) {
            this.mCode = code;
        }
    }
}
