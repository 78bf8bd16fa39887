/*
 * Represents a numbered middle fragment of a long operation message, laid out as the long-fragment
 * opcode, one fragment-number byte, then payload. Parsing rejects the numbers 0 and 255, where 255
 * is the end fragment's marker, and requires the payload read to fill the whole buffer. Building
 * writes the same layout through encode.
 */
package valderex.com.au.ble.commands.v2.messages.operations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valderex.com.au.utils.ArrayUtils;

public class MiddleLongMessageFragment extends LongMessageFragment {
    public final int mFragmentNumber;
    public final byte[] mFragmentData;

    public MiddleLongMessageFragment(byte[] data) {
        super(data);
        // Starting at offset 1 skips the opcode that DashV2Message has already matched.
        ByteArrayInputStream in = new ByteArrayInputStream(data, 1, data.length);
        try {
            // read returns the byte unsigned, in the range 0 to 255.
            mFragmentNumber = in.read();
            if (mFragmentNumber == 0 || mFragmentNumber == 255) {
                throw new IllegalArgumentException("Not a middle fragment: " + ArrayUtils.toHexString(data));
            }
            // The payload size is what remains after the opcode and the number, so 8 bytes of
            // input give 6.
            mFragmentData = new byte[in.available()];
            int nRead = in.read(mFragmentData);
            if (nRead != mFragmentData.length) {
                throw new IllegalArgumentException("Not enough bytes: " + ArrayUtils.toHexString(data));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not decode " + ArrayUtils.toHexString(data), e);
        }
    }

    @Override
    public byte[] getFragmentData() {
        return mFragmentData;
    }

    @Override
    public String toString() {
        return "MiddleLongMessageFragment{" +
                "FragmentNumber=" + mFragmentNumber +
                ", FragmentData=" + ArrayUtils.toHexString(mFragmentData) +
                '}';
    }

    public MiddleLongMessageFragment(int fragmentNumber, byte[] fragmentData) throws IOException {
        super(encode(fragmentNumber, fragmentData));
        if (fragmentNumber <= 0) {
            throw new IllegalArgumentException("Invalid middle fragment number  " + fragmentNumber);
        }
        mFragmentNumber = fragmentNumber;
        mFragmentData = fragmentData;
    }

    private static byte[] encode(int fragmentNumber, byte[] fragment) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(2 + fragment.length);
            out.write(MY_OPERATION.mCode);
            out.write(ArrayUtils.uint8(fragmentNumber));
            out.write(fragment);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not encode " + ArrayUtils.toHexString(fragment), e);
        }
    }

    /**
     * There are two header bytes, so a 20-byte message leaves 18 for payload.
     */
    public static int getMaxFragmentDataSize(int eventMessageSize) {
        return eventMessageSize - 2;
    }
}
