/*
 * Represents the closing fragment of a long operation message, laid out as the long-fragment
 * opcode, a 0xFF marker, a one-byte fragment count, then payload. Parsing skips the opcode, which
 * DashV2Message has already matched, checks the marker and takes all remaining bytes as payload.
 * Building writes the same layout through encode.
 */
package valderex.com.au.ble.commands.v2.messages.operations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valderex.com.au.utils.ArrayUtils;

public class EndSerializationLongMessageFragment extends LongMessageFragment {
    public final int mTotalFragments;
    public final byte[] mFragmentData;

    public EndSerializationLongMessageFragment(byte[] data) {
        super(data);
        // Offset 1 skips the opcode; the stream clips the data.length argument to the end of the
        // array.
        ByteArrayInputStream in = new ByteArrayInputStream(data, 1, data.length);
        int fragmentId = in.read();
        if (fragmentId != 0xFF) {
            throw new IllegalArgumentException("Not an end fragment: " + ArrayUtils.toHexString(data));
        }
        mTotalFragments = in.read();
        // After the three header bytes are read, available is the payload size: a 10-byte message
        // gives 7.
        int available = in.available();
        mFragmentData = new byte[available];
        // read the remaining bytes into the fragment buffer
        for (int offset = 0; offset < available; offset += in.read(mFragmentData, offset, available - offset)) {
        }
    }

    @Override
    public byte[] getFragmentData() {
        return mFragmentData;
    }

    @Override
    public String toString() {
        return "EndSerializationLongMessageFragment{" +
                "TotalFragments=" + mTotalFragments +
                ", FragmentData=" + ArrayUtils.toHexString(mFragmentData) +
                '}';
    }

    public EndSerializationLongMessageFragment(int totalFragments, byte[] fragmentData) throws IOException {
        super(encode(totalFragments, fragmentData));
        // This is checked only after encode has built the bytes, since super must be called first.
        if (totalFragments <= 0) {
            throw new IllegalArgumentException("Invalid total fragments " + totalFragments);
        }
        mTotalFragments = totalFragments;
        mFragmentData = fragmentData;
    }

    private static byte[] encode(int totalFragments, byte[] fragment) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(3 + fragment.length);
            out.write(MY_OPERATION.mCode);
            out.write(ArrayUtils.uint8(0xFF));
            out.write(ArrayUtils.uint8(totalFragments));
            out.write(fragment);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not encode " + ArrayUtils.toHexString(fragment), e);
        }
    }

    /**
     * Three header bytes come off the message size, so 20 leaves 17.
     */
    public static int getMaxFragmentDataSize(int eventMessageSize) {
        return eventMessageSize - 3;
    }
}
