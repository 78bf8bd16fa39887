/*
 * Represents the opening fragment of a long event, laid out as a 0 marker byte, a two-byte total
 * length of the whole event body, a topic id byte, then the first part of the body. The parsing
 * constructor checks the marker and reads the fields in that order. The building constructor and
 * encode each cut the same leading slice of the body, sized by getMaxFragmentDataSize, so the
 * stored payload matches the encoded one.
 */
package valderex.com.au.ble.commands.v2.messages.events;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import valderex.com.au.ble.commands.v2.GehEvent;
import valderex.com.au.utils.ArrayUtils;

public class StartSerializationLongEventMessageFragment extends LongEventMessageFragment {
    public final int mTotalBytes;
    public final int mTopicId;
    public final byte[] mFragmentData;

    public StartSerializationLongEventMessageFragment(byte[] data) {
        super(data);
        // Four header bytes are needed; exactly four leave an empty payload.
        if (data.length < 4) {
            throw new IllegalArgumentException("Not enough data for the first fragment: " + ArrayUtils.toHexString(data));
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data, 0, data.length);
        int fragmentId = in.read();
        if (fragmentId != 0) {
            throw new IllegalArgumentException("Not the first fragment: " + ArrayUtils.toHexString(data));
        }
        byte[] two = new byte[2];
        for (int offset = 0; offset < two.length; offset += in.read(two, offset, two.length - offset)) {
        }
        // mTotalBytes counts the whole event body across all fragments, since encode writes
        // allData.length here, not the slice length.
        mTotalBytes = ArrayUtils.uint16(two, 0);
        mTopicId = in.read();
        // The payload is what follows the four header bytes: 24 bytes in give 20.
        int length = data.length - 4;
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
        return "StartSerializationLongEventMessageFragment{" +
                "TotalBytes=" + mTotalBytes +
                ", TopicId=" + mTopicId +
                ", FragmentData=" + ArrayUtils.toHexString(mFragmentData) +
                '}';
    }

    public StartSerializationLongEventMessageFragment(GehEvent.R_event topic, byte[] allData, int eventMessageSize) throws IOException {
        super(encode(topic, allData, eventMessageSize));
        int totalBytes = allData.length;
        // Example: a 50-byte body with a 20-byte message size keeps bytes 0 to 15. A body shorter
        // than the slice is padded with zeros by Arrays.copyOfRange.
        byte[] fragmentData = Arrays.copyOfRange(allData, 0, getMaxFragmentDataSize(eventMessageSize));
        // An empty body is refused, but only after encode has already run.
        if (totalBytes <= 0) {
            throw new IllegalArgumentException("Invalid total bytes " + totalBytes);
        }
        mTotalBytes = totalBytes;
        mTopicId = topic.mId;
        mFragmentData = fragmentData;
    }

    private static byte[] encode(GehEvent.R_event topic, byte[] data, int eventMessageSize) {
        byte[] fragmentData = Arrays.copyOfRange(data, 0, getMaxFragmentDataSize(eventMessageSize));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(ArrayUtils.uint8(0));
            out.write(ArrayUtils.uint16(data.length));
            out.write(ArrayUtils.uint8(topic.mId));
            out.write(fragmentData);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not encode " + ArrayUtils.toHexString(fragmentData), e);
        }
    }

    public static int getMaxFragmentDataSize(int eventMessageSize) {
        return eventMessageSize - 4;
    }
}
