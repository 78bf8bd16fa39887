/*
 * Base for event messages: rejects an empty array and keeps the first byte as the fragment id that
 * subclasses interpret.
 */
package valderex.com.au.ble.commands.v2.messages.events;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import valderex.com.au.ble.commands.v2.messages.Message;

public abstract class DashV2EventMessage extends Message {
    public final int mFragmentId;

    static {
        Charset charset = StandardCharsets.UTF_8;
    }

    public DashV2EventMessage(byte[] data) {
        super(data);
        if (data.length < 1) {
            throw new IllegalArgumentException("Empty event message");
        }
        // The byte is sign-extended into the int, so 0xFF arrives as -1 and 0xFE as -2.
        mFragmentId = data[0];
    }
}
