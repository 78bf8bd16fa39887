/*
 * Uploads pending ride recordings and then refreshes each dash's ride list. run walks the uploads
 * directory tree through the recursive uploadRideFiles, which sends each .rde or .fit file to the
 * files endpoint. It deletes a file once it is accepted and posts a success toast on the main
 * thread. Progress is split across directory entries, so each level hands its children a narrower
 * start/end range. The path helpers lay out pending files as uploads/<mac>/<name>.
 */
package com.drabetec.link.tasks.tasks.workers.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.drabetec.link.device.Dash;
import com.drabetec.link.device.Device;
import com.drabetec.link.device.DeviceManager;
import com.drabetec.link.device.DeviceState;
import com.drabetec.link.services.GlobalService;
import com.drabetec.link.tasks.tasks.workers.v1.UpdateRideListsV1Worker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;

public class SyncRideFilesCloudWorker extends AbstractCloudWorker {

    private static final String TAG = SyncRideFilesCloudWorker.class.getSimpleName();

    public final Context context;
    public final File dir;
    /**
     * Assigned in run before uploadRideFiles is called, and uploadRideFiles reports progress
     * through it, so it must be set before that method is used.
     */
    public DeviceState state = null;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public SyncRideFilesCloudWorker(final Context context) {
        this.context = context;
        this.dir = getPendingFileDir(context);
    }

    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public boolean run(Context context, DeviceState state) {
        // Make sure we are authorized first
        if (!TPClient.SINGLETON.ready()) {
            return false;
        }
        // With no uploads directory the run ends early and the per-dash ride-list refresh below is
        // skipped too.
        if (!dir.exists()) {
            // nothing to do
            return true;
        }
        this.state = state;
        this.state.update(
                this.state.getMac(),
                DeviceState.TaskType.rides,
                null,
                DeviceState.TaskState.uploading,
                null,
                0);
        boolean success = uploadRideFiles(dir, 0, 100);

        //------------------------------------------------
        // Refresh the ride file-lists for each dash registered on the phone.
        for (final Device device : DeviceManager.getInstance().devices()) {
            if (device == null) {
                continue;
            }
            if (device instanceof Dash) {
                UpdateRideListsV1Worker.setRidesOnPhone(context, (Dash) device); // update the file-list
                device.notifyDeviceUpdated(); // update the UI
            }
        }
        return success;
    }

    public static File getPendingFileDir(Context context, Device device) {
        File dir = SyncRideFilesCloudWorker.getPendingFileDir(context);
        return new File(String.format("%s/%s", dir.getAbsolutePath(), device.getMac()));
    }

    public static boolean isRideFile(File file) {
        // Accepts visible .rde and .fit files only; for example "ride.fit" passes, while
        // ".ride.fit" and "ride.txt" are skipped.
        return (file.getName().endsWith(".rde") || file.getName().endsWith(".fit")) && !file.getName().startsWith(".");
    }

    public static File getPendingFileDir(Context context) {
        return new File(context.getFilesDir(), "uploads");
    }

    /*
     * Return File object for a pending ride file of the given device
     */
    public static File getAndroidFile(Context context, Device device, String fileName) {
        final File folder = getPendingFileDir(context, device);
        return new File(String.format("%s/%s", folder.getAbsolutePath(), fileName));
    }

    /**
     * Works recursively: a directory splits its progress range among its entries, and a ride file
     * is uploaded and deleted on success. Returns false if any ride file under the path failed.
     * Missing paths, unreadable directories, non-ride files and cancellation all count as success.
     */
    public final boolean uploadRideFiles(File file, int progressStart, int progressEnd) {

        boolean success = true;

        boolean uploaded;
        if (!file.exists()) {
            return true;
        }

        if (file.isDirectory()) {
            File files[] = file.listFiles();
            if (files == null) {
                return true;
            }
            int idx = 0;
            int numFiles = files.length;
            for (File it : files) {
                if (cancelled.get()) {
                    return true;
                }
                // Entry idx is given the slice between DeviceState.percent(idx, ...) and
                // percent(idx + 1, ...) of the parent range, so nested directories share the
                // parent's span instead of restarting at 0.
                int subProgressStart = DeviceState.percent(idx, numFiles, progressStart, progressEnd);
                int subProgressEnd = DeviceState.percent(idx + 1, numFiles, progressStart, progressEnd);
                state.updateStateProgress(DeviceState.TaskState.uploading, subProgressStart);
                // The recursive call comes first in the expression so short-circuiting never skips
                // the remaining entries after one failure.
                success = uploadRideFiles(it, subProgressStart, subProgressEnd) && success;
                state.updateStateProgress(DeviceState.TaskState.uploading, subProgressEnd);
                idx++;
            }
        } else {
            if (isRideFile(file)) {
                this.state.updateStateProgress(DeviceState.TaskState.uploading, progressStart);
                if (cancelled.get()) {
                    return true;
                }
                Log.i(TAG, String.format("Trying to upload - %s", file.getAbsolutePath()));
                final Type UPLOAD_RESPONSE_TYPE = new TypeToken<Map>() {
                }.getType();
                // Readiness is checked again per file, so losing authorization mid-run marks each
                // remaining file as failed instead of attempting it.
                if (TPClient.SINGLETON.ready()) {
                    try {
                        TPResponse<Map> response = TPClient.SINGLETON.doUpload(UPLOAD_RESPONSE_TYPE, file, "/rest/files/upload");
                        uploaded = response.code == 200;
                    } catch (IOException e) {
                        uploaded = false;
                    }
                } else {
                    uploaded = false;
                }
                // Only a 200 response removes the local copy; a failed file stays in place and is
                // retried on the next run.
                if (uploaded) {
                    file.delete();
                    final String message = String.format(
                            GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.upload_file_success), file.getName());
                    // A Toast must be shown from the main looper, and uploads run off it, so the
                    // message is posted there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    success = false;
                }
                this.state.updateStateProgress(DeviceState.TaskState.uploading, progressEnd);
            }
        }

        return success;
    }
}
