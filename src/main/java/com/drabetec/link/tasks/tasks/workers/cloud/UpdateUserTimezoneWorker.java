/*
 * Sends the phone's current timezone to the user's cloud account. run puts the present UTC offset
 * in seconds into the request path and posts a VTimezoneInfo built from the default TimeZone as
 * the body. The run reports success only when the server answers 200 with a true result.
 */
package com.drabetec.link.tasks.tasks.workers.cloud;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.drabetec.link.device.DeviceState;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import net.valderex.services.utils.VTimezoneInfo;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;

public class UpdateUserTimezoneWorker extends AbstractCloudWorker {

    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Takes a context like the other workers but stores nothing; run receives its own context.
     */
    public UpdateUserTimezoneWorker(Context context) {
    }

    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public boolean run(Context context, DeviceState state) {

        // Cancellation is honoured only before the request starts; once the post is sent it runs
        // to completion.
        if (cancelled.get()) {
            return true;
        }

        // Make sure we are authorized first
        if (!TPClient.SINGLETON.ready()) {
            return false;
        }

        // getOffset at the current instant includes daylight saving; for example UTC+10 gives
        // 36000000 ms, which the division by 1000 turns into "/rest/users/tz/36000".
        String url = String.format("/rest/users/tz/%d", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L);
        VTimezoneInfo info = new VTimezoneInfo(TimeZone.getDefault());

        final Type UPLOAD_RESPONSE_TYPE = new TypeToken<Boolean>() {
        }.getType();
        boolean uploaded = false;
        try {
            TPResponse<Boolean> response = TPClient.SINGLETON.doPost(UPLOAD_RESPONSE_TYPE, info, url);
            // A missing or false body counts as failure, just like a non-200 code or an IO error.
            uploaded = response.code == 200 && response.result != null && response.result;
        } catch (IOException e) {
            Log.e(UpdateUserTimezoneWorker.class.getSimpleName(), String.format("Failed to update user timezone"), e);
        }

        return uploaded;
    }

}
