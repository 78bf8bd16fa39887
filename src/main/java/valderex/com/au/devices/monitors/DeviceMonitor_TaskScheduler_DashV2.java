/*
 * Handles events from second-generation dashes, whose command ids map to event topics with
 * protobuf payloads. Unknown ids are logged and dropped. A sync request leads to either a full
 * delayed reschedule or a ride-only one. A ride action becomes an idle or in-ride state through
 * the base class. Decode errors are logged and swallowed. Starting a ride cancels the route and
 * shared-file syncs, and the PIN need comes from the constructor.
 */
package valderex.com.au.devices.monitors;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.drabetec.dash2.protobuf.Event;
import com.drabetec.dash2.protobuf.Model;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.ble.commands.v2.GehEvent;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.SyncCalendarRoutesDashTask;
import valderex.com.au.services.tasks.SyncFavouriteRoutesDashTask;
import valderex.com.au.services.tasks.SyncSharedFilesDashTask;

/**
 * Listening for dash events.
 */
public class DeviceMonitor_TaskScheduler_DashV2 extends DeviceMonitor_TaskScheduler {

    public final DashIO_V2 dashio;
    public boolean mRequiresPinCode;

    public DeviceMonitor_TaskScheduler_DashV2(DashIO_V2 dashio, TPDevice device, boolean requiresPinCode) {
        super(device);
        this.dashio = dashio;
        this.mRequiresPinCode = requiresPinCode;
    }

    @Override
    public void onEvent(Context context, int cmd, byte[] value) {

        // fromId yields null for ids with no topic, so those events stop here before any parsing.
        GehEvent.R_event r_topic = GehEvent.R_event.fromId(cmd);
        if (r_topic == null) {
            Log.i("TaskScheduler_DashV2", "onEvent Unhandled topic: " + cmd);
            return;
        }

        // parse
        try {
            GehEvent event = new GehEvent(r_topic, value);
            Log.i("TaskScheduler_DashV2", "onEvent " + event);
            // Topics, model types and ride actions are matched by enum ordinal, so adding or
            // reordering enum constants changes which branch runs. The casts of mData assume each
            // topic's payload type, and a mismatch would throw ClassCastException, which the catch
            // does not cover.
            switch (event.mTopic.ordinal()) {
                case 106: { // sync request
                    Event.SyncRequestEvent data = (Event.SyncRequestEvent) event.mData;
                    Model.ModelType type = data.getType();
                    // Model type ordinal 0 reschedules every sync kind with a delay, and ordinal 1
                    // reschedules only rides. Any other ordinal does nothing.
                    switch (type.ordinal()) {
                        case 0:
                            rescheduleAll(context, true, true, true, true, true, false);
                            break;
                        case 1:
                            rescheduleSyncDeviceRides(context, true, false);
                            break;
                    }
                }
                break;
                case 77: { // ride action
                    final Event.RideActionEvent data = (Event.RideActionEvent) event.mData;
                    Event.RideAction action = data.getAction();
                    // Action ordinals 5 and 6 mark the ride idle. Every other action, including
                    // unknown ones, counts as in-ride.
                    switch (action.ordinal()) {
                        case 5:
                        case 6:
                            onRideStateChanged(context, TPDevice.RideState.idle);
                            break;
                        default:
                            onRideStateChanged(context, TPDevice.RideState.inride);
                            break;
                    }
                }
                break;
            }
        } catch (InvalidProtocolBufferException e) {
            Log.e("TaskScheduler_DashV2", "Event decode error", e);
        }
    }

    @Override
    public void handleForgetDevice(Context context) {
    }

    @Override
    public void handleLogout(Context context) {
    }

    @Override
    public void onRideStarted(Context context) {
        // cancel sync tasks
        GlobalService.getInstance().cancel(SyncCalendarRoutesDashTask.getId(dashio.device));
        GlobalService.getInstance().cancel(SyncFavouriteRoutesDashTask.getId(dashio.device));
        // Unlike the first-generation dash, this one cancels route and shared-file syncs, not ride
        // or workout syncs.
        GlobalService.getInstance().cancel(SyncSharedFilesDashTask.getId(dashio.device));
    }

    @Override
    public void onRideStopped(Context context) {
    }

    @Override
    public boolean requiresPinCodeToPair() {
        return mRequiresPinCode;
    }

    @Override
    public DashIO getDashIO() {
        return dashio;
    }
}
