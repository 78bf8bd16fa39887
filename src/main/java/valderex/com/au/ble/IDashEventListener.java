package valderex.com.au.ble;

import android.content.Context;

/**
 * Listens for an event arriving from the device.
 * Implement {@link #onEvent(Context, int, byte[])} to be called back when that event arrives.
 */
public interface IDashEventListener {
    /**
     * topic is the numeric topic ID, and data is the event's whole payload.
     */
    public void onEvent(Context context, int topic, byte[] data);
}
