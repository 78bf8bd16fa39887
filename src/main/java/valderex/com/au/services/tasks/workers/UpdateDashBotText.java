/*
 * Downloads the Dashbot text file into the app's files directory, choosing one of two remote files
 * from the signed-in user's email. runTask checks cancellation and client readiness, downloads the
 * file, then replaces any existing dashbot file with the download. cancel only sets a flag that
 * runTask reads at its start.
 */
package valderex.com.au.services.tasks.workers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.valderex.services.users.VUser;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.api.UserManager;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.TaskWorker;

public class UpdateDashBotText implements TaskWorker {
    /**
     * Read once at the start of runTask, so a cancel during a download does not stop that
     * download.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    /**
     * A null user or email, or an address that matches none of the listed suffixes or exact
     * addresses, gets the default file. A matching address gets the dev file.
     */
    public final String getUrl(VUser user) {
        if (user == null || user.getEmail() == null) {
            return "https://s3-us-west-2.amazonaws.com/example-assets/prod/assets/dashbot/dashbot.txt";
        } else if (user.getEmail().endsWith("company.example") ||
                user.getEmail().endsWith("corp.example") ||
                user.getEmail().equals("tester.one@mail.example") ||
                user.getEmail().equals("tester.two@mail.example") ||
                user.getEmail().equals("tester.three@mail.example")
              ) {
            return "https://s3-us-west-2.amazonaws.com/example-assets/prod/assets/dashbot/dashbot-dev.txt";
        } else {
            return "https://s3-us-west-2.amazonaws.com/example-assets/prod/assets/dashbot/dashbot.txt";
        }
    }

    @Override
    public boolean runTask(Context context, DeviceState state) {
        if (cancelled.get()) {
            // A cancelled task returns true without downloading.
            return true;
        }

        if (!TPClient.SINGLETON.ready()) {
            // Returns false when the client is not ready, the same result as a failed download.
            return false;
        }

        File destination = new File(context.getFilesDir(), "dashbot");
        // The parent of destination is the files directory itself, so the download lands beside
        // the final file before it is renamed.
        File destinationTmpDir = destination.getParentFile();
        TPResponse response;
        try {
            response = TPClient.SINGLETON.doGetDownload(
                    destinationTmpDir, getUrl(UserManager.SINGLETON.mUser), false);
            // Success needs status 200 and a downloaded file that exists; any other response falls
            // through to false.
            if (response.code == 200 && response.result != null && ((File) response.result).exists()) {
                // The old file is deleted first so that the rename can take its name.
                if (destination.exists()) {
                    destination.delete();
                }
                ((File) response.result).renameTo(destination);

                String msg = "Dashbot file has been updated - " + destination.getAbsolutePath();

                return true;
            }
        } catch (IOException ex) {
            Log.e(UpdateDashBotText.class.getSimpleName(), String.format("Failed to download Dashbot file"), ex);
        }
        return false;
    }
}
