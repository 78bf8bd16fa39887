package valderex.com.au.devices;

import valderex.com.au.dao.headunit.TPDevice;

public interface IDeviceManagerListener {
    /**
     * Device was added. There still may be no connection.
     */
    void onAdded(TPDevice tpDevice);

    /**
     * Sent to listeners on the main thread by DeviceManager.
     */
    void onConnected(TPDevice tpDevice);

    void onDisconnected(TPDevice tpDevice);

    /**
     * Sent after the device is closed, cancelled and removed from the saved list.
     */
    void onRemove(TPDevice tpDevice);

    void onUpdated(TPDevice tpDevice);
}
