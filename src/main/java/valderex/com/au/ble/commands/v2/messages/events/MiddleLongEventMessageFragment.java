/*
 * Represents a numbered fragment of a long event, laid out as one fragment-number byte followed by
 * payload. Parsing rejects the numbers 0, 254 and 255, which the start fragment, short events and
 * the end fragment write as their first byte. Building goes through encode, which writes the
 * number first.
 */
package valderex.com.au.ble.commands.v2.messages.events;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valderex.com.au.utils.ArrayUtils;

public class MiddleLongEventMessageFragment extends LongEventMessageFragment {
    public final int mFragmentNumber;
    public final byte[] mFragmentData;

    public MiddleLongEventMessageFragment(byte[] data) {
        super(data);
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        // in.read returns the byte unsigned, so 0xFF compares as 255 here, unlike the
        // sign-extended mFragmentId.
        mFragmentNumber = in.read();
        if (mFragmentNumber == 0 || mFragmentNumber == 255 || mFragmentNumber == 254) {
            throw new IllegalArgumentException("Not a middle fragment: " + ArrayUtils.toHexString(data));
        }
        // Everything after the number byte is payload: a 6-byte message yields 5 payload bytes.
        int length = data.length - 1;
        mFragmentData = new byte[length];
        // read the remaining bytes into the fragment buffer
        for (int offset = 0; offset < length; offset += in.read(mFragmentData, offset, length - offset)) {
        }
    }

    @Override
    public byte[] getFragmentData() {
        return mFragmentData;
    }

    @Override
    public String toString() {
        return "MiddleLongEventMessageFragment{" +
                "FragmentNumber=" + mFragmentNumber +
                ", FragmentData=" + ArrayUtils.toHexString(mFragmentData) +
                '}';
    }

    public MiddleLongEventMessageFragment(int fragmentNumber, byte[] fragmentData) throws IOException {
        super(encode(fragmentNumber, fragmentData));
        // Zero and negative numbers are refused, but only after encode has run, since super must
        // be called first.
        if (fragmentNumber <= 0) {
            throw new IllegalArgumentException("Invalid middle fragment number  " + fragmentNumber);
        }
        mFragmentNumber = fragmentNumber;
        mFragmentData = fragmentData;
    }

    private static byte[] encode(int fragmentNumber, byte[] fragment) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(ArrayUtils.uint8(fragmentNumber));
            out.write(fragment);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not encode " + ArrayUtils.toHexString(fragment), e);
        }
    }

    /**
     * There is one header byte, so a 20-byte message holds 19 payload bytes.
     */
    public static int getMaxFragmentDataSize(int eventMessageSize) {
        return eventMessageSize - 1;
    }
}
