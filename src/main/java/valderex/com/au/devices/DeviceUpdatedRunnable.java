/*
 * Delivers onUpdated for one device to every listener of the given manager. It runs on whatever
 * thread executes it, and a listener that throws is skipped without stopping the rest.
 */
package valderex.com.au.devices;

import java.util.Iterator;

import valderex.com.au.dao.headunit.TPDevice;

public class DeviceUpdatedRunnable implements Runnable {

    public final DeviceManager manager;
    public final TPDevice device;


    public DeviceUpdatedRunnable(DeviceManager manager, TPDevice dev) {
        this.manager = manager;
        this.device = dev;
    }

    @Override
    public void run() {
        Iterator<IDeviceManagerListener> it = manager.listeners.iterator();
        while (it.hasNext()) {
            try {
                IDeviceManagerListener listener = it.next();
                listener.onUpdated(device);
            } catch (Exception ignore) {
            }
        }
    }
}
