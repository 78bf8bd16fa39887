/*
 * Base for wire messages: keeps the raw bytes as given plus a hex string built once at
 * construction.
 */
package valderex.com.au.ble.commands.v2.messages;

import valderex.com.au.utils.ArrayUtils;

public abstract class Message {
    public final byte[] mData;
    public final String mHexString;

    public Message(byte[] data) {
        mData = data;
        mHexString = ArrayUtils.toHexString(mData);
    }
}
