/*
 * Reports the device's current default time zone to the server and returns the server's boolean
 * answer. The UTC offset in seconds goes in the request path, and a VTimezoneInfo built from the
 * same zone is sent as the body. After cancel, run returns true without making any request. It
 * returns false when the client is not ready, when the reply is not a 200 with a body, or when an
 * IOException occurs.
 */
package valderex.com.au.services.tasks.workers.cloud;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import net.valderex.services.utils.VTimezoneInfo;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.services.tasks.DeviceState;

public class UpdateUserTimezoneWorker extends AbstractCloudWorker {
    /**
     * The flag is atomic, so a cancel from another thread is seen by run.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public UpdateUserTimezoneWorker(Context context) {
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public boolean run(Context context, DeviceState deviceState) {
        if (cancelled.get()) {
            return true;
        }

        if (!TPClient.SINGLETON.ready()) {
            return false;
        }

        // getOffset includes daylight saving at the current instant and is given in milliseconds.
        // For UTC+10 that is 36000000 / 1000, giving "/rest/users/tz/36000"; zones west of UTC
        // give negative values.
        String path = String.format("/rest/users/tz/%d", TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000L);
        VTimezoneInfo timezoneInfo = new VTimezoneInfo(TimeZone.getDefault());
        // The TypeToken tells doPost to parse the reply body as a Boolean.
        Type type = new TypeToken<Boolean>() {}.getType();
        TPResponse response;
        try {
            response = TPClient.SINGLETON.doPost(type, timezoneInfo, path);
            if (response.code == 200 && response.result != null) {
                return (Boolean) response.result;
            }
        } catch (IOException e) {
            Log.e(UpdateUserTimezoneWorker.class.getSimpleName(), String.format("Failed to update user timezone"), e);
        }

        return false;
    }
}
