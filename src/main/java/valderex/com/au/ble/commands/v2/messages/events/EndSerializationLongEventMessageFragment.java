/*
 * Represents the closing fragment of a long event, laid out as a 0xFF marker, a one-byte fragment
 * count, then payload bytes. One constructor parses received bytes and checks the marker. The
 * other builds the bytes from a count and a payload through encode. getMaxFragmentDataSize tells a
 * sender how much payload fits, and getFragmentData returns the payload array itself.
 */
package valderex.com.au.ble.commands.v2.messages.events;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valderex.com.au.utils.ArrayUtils;

public class EndSerializationLongEventMessageFragment extends LongEventMessageFragment {
    public final int mTotalFragments;
    public final byte[] mFragmentData;

    public EndSerializationLongEventMessageFragment(byte[] data) {
        super(data);
        // Both header bytes are required; an input of exactly two bytes gives an empty payload.
        if (data.length < 2) {
            throw new IllegalArgumentException("Not enough data for an end fragment: " + ArrayUtils.toHexString(data));
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        int fragmentId = in.read();
        if (fragmentId != 0xFF) {
            throw new IllegalArgumentException("Not an end fragment: " + ArrayUtils.toHexString(data));
        }
        mTotalFragments = in.read();
        // The payload is everything after the two header bytes, so 10 bytes of input give 8.
        int length = data.length - 2;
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
        return "EndSerializationLongEventMessageFragment{" +
                "TotalFragments=" + mTotalFragments +
                ", FragmentData=" + ArrayUtils.toHexString(mFragmentData) +
                '}';
    }

    public EndSerializationLongEventMessageFragment(int totalFragments, byte[] fragmentData) throws IOException {
        super(encode(totalFragments, fragmentData));
        // This check runs only after encode has built the bytes, because the super call must come
        // first.
        if (totalFragments <= 0) {
            throw new IllegalArgumentException("Invalid total fragments " + totalFragments);
        }
        mTotalFragments = totalFragments;
        mFragmentData = fragmentData;
    }

    private static byte[] encode(int totalFragments, byte[] fragment) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(2 + fragment.length);
            out.write(ArrayUtils.uint8(0xFF));
            out.write(ArrayUtils.uint8(totalFragments));
            out.write(fragment);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not encode " + ArrayUtils.toHexString(fragment), e);
        }
    }

    /**
     * The room left is the message size minus the two header bytes: a 20-byte message carries 18.
     */
    public static int getMaxFragmentDataSize(int eventMessageSize) {
        return eventMessageSize - 2;
    }
}
