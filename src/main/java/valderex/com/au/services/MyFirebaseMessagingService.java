/*
 * Reacts to incoming push data messages. When one comes from the expected sender and carries
 * message=config, each device known to DeviceManager that has a control object and is past its
 * push-ignore time has its scheduled tasks rescheduled. Messages that arrive before GlobalService
 * has an instance are dropped, not queued.
 */
package valderex.com.au.services;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.devices.DeviceManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) return;
        if (GlobalService.getInstance() == null) return;

        Log.i(MyFirebaseMessagingService.class.getSimpleName(), "Incoming message " + message.getData());
        // Only data messages from this exact sender with at least one key go on; any other message
        // is logged and then ignored.
        if (message.getFrom().equals("YOUR_FCM_SENDER_ID") && message.getData() != null && message.getData().size() > 0) {
            String action = message.getData().get("message");
            if (action != null && action.equals("config")) {
                DeviceManager deviceManager = DeviceManager.SINGLETON;
                if (deviceManager != null) {
                    for(TPDevice device : deviceManager.list()) {
                        DashIO control = deviceManager.getControl(device);
                        if (control != null) {
                            // The ignore time is compared as epoch milliseconds, so a value still
                            // in the future skips this push for that device, while 0 lets every
                            // push through.
                            if (System.currentTimeMillis() > device.getIgnorePushNotificationsUntil())
                                control.getDeviceTaskScheduler().rescheduleAll(getApplicationContext(),
                                    true, false, true,
                                    true, true, false);
                        }
                    }
                }
            }
        }
    }
}
