package com.drabetec.dash1.ble;

import android.content.Context;

/**
 * Interface for reacting to asynchronous updates from a Bluetooth Le device
 * such as disconnect & connect
 */
public interface IBleDeviceListener {

    /**
     * When the connection to the bluetooth device was successful.
     */
    void onConnect(Context context);

    /**
     * When the connection to the bluetooth device was termined.
     *
     * @param context
     */
    void onDisconnect(Context context);

}
