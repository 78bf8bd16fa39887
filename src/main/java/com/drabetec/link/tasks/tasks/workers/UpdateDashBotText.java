/*
 * Downloads a text file for the Dash bot from a configured URL and stores it in the app's files
 * directory as "dashbot", replacing any earlier copy. The URL is chosen from the signed-in user's
 * email. `runTask` returns true on success or cancellation. It returns false when the HTTP client
 * is not ready, the response is not a 200 with an existing file, or an `IOException` occurs.
 */
package com.drabetec.link.tasks.tasks.workers;

import android.content.Context;
import android.util.Log;

import com.drabetec.link.api.UserManager;
import com.drabetec.link.device.DeviceState;
import com.drabetec.link.tasks.TaskWorker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.valderex.services.users.VUser;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.utils.Config;

public class UpdateDashBotText implements TaskWorker {
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    /**
     * Emails that match the listed domain suffixes or exact addresses get the "dashbot_dev_url"
     * key; all other users, a null user or a null email get "dashbot_url". Each key is read from
     * `Config` with the literal URL passed as its default.
     */
    public final String getUrl(VUser user) {
        if (user != null && user.getEmail() != null) {
            if (user.getEmail().endsWith("company.example") || user.getEmail().endsWith("company-net.example") || user.getEmail().equals("tester1@mail.example") || user.getEmail().equals("tester2@mail.example") || user.getEmail().equals("tester3@mail.example")) {
                return Config.SINGLETON.get(String.class, "dashbot_dev_url", "https://assets.example/prod/assets/dashbot/dashbot-dev.txt");
            } else {
                return Config.SINGLETON.get(String.class, "dashbot_url", "https://assets.example/prod/assets/dashbot/dashbot.txt");
            }
        } else {
            return Config.SINGLETON.get(String.class, "dashbot_url", "https://assets.example/prod/assets/dashbot/dashbot.txt");
        }
    }

    @Override
    public boolean runTask(Context context, DeviceState state) {
        if (cancelled.get()) {
            return true;
        }

        // Returns false without downloading when the client is not ready.
        if (!TPClient.SINGLETON.ready()) {
            // Must be ready.
            return false;
        }

        File destination = new File(context.getFilesDir(), "dashbot");

        try {
            // Downloads into the files directory itself; the returned `File` is then renamed onto
            // "dashbot".
            TPResponse response = TPClient.SINGLETON.doGetDownload(destination.getParentFile(), getUrl(UserManager.get().getUser()), false);
            if (response.code == 200 && response.result != null && ((File)response.result).exists()) {
                // Replace the old file with the new download.
                if (destination.exists()) {
                    // The old copy is deleted first so the rename has a free target name.
                    destination.delete();
                }
                ((File)response.result).renameTo(destination);
                getClass().getSimpleName();
                destination.getAbsolutePath();
                return true;
            }
        } catch (IOException e) {
            // Only `IOException` is caught here; the method then falls through to return false.
            Log.e(UpdateDashBotText.class.getSimpleName(), "Failed to download Dashbot file", e);
        }
        return false;
    }
}
