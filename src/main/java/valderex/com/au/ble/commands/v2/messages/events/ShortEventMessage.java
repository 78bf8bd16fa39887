/*
 * Represents an event small enough for one message: a 0xFE marker byte, a topic id byte, then the
 * event body. Parsing reads the topic id, looks up its GehEvent.R_event and keeps the bytes after
 * the first two as the body. The other constructor builds the same layout through encode.
 */
package valderex.com.au.ble.commands.v2.messages.events;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import valderex.com.au.ble.commands.v2.GehEvent;
import valderex.com.au.utils.ArrayUtils;

public class ShortEventMessage extends DashV2EventMessage {
    public final int mTopicId;
    public final GehEvent.R_event mTopic;
    public final byte[] mMessageData;

    public ShortEventMessage(byte[] data) {
        super(data);
        // Both header bytes must be present; exactly two bytes give an empty body.
        if (data.length < 2) {
            throw new IllegalArgumentException("Not enough data for a short event: " + ArrayUtils.toHexString(data));
        }
        // data[1] is sign-extended, so ids of 128 and above become negative before the lookup.
        mTopicId = data[1];
        mTopic = GehEvent.R_event.fromId(mTopicId);
        mMessageData = Arrays.copyOfRange(data, 2, data.length);
    }

    @Override
    public String toString() {
        // mFragmentId holds a signed byte; compare it as unsigned
        int fragmentId = mFragmentId & 0xFF;
        return "ShortEventMessage{" +
                "Fragment=" + (fragmentId == 255 ? "Last" :
                fragmentId == 254 ? "Short" :
                        fragmentId == 0 ? "First" :
                                "#" + fragmentId) +
                mHexString +
                "}";
    }

    public ShortEventMessage(GehEvent.R_event topic, byte[] data) throws IOException {
        super(encode(topic, data));
        mTopic = topic;
        mTopicId = topic.mId;
        mMessageData = data;
    }

    private static byte[] encode(GehEvent.R_event topic, byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // OutputStream.write(int) keeps only the low eight bits, so this writes the single
            // byte 0xFE.
            out.write(0xFE);
            out.write(topic.mId);
            out.write(data);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not encode " + ArrayUtils.toHexString(data), e);
        }
    }

    /**
     * The two header bytes leave the size minus two for the body: 20 gives 18.
     */
    public static int getMaxDataLength(int eventMessageSize) {
        return eventMessageSize - 2;

    }
}
